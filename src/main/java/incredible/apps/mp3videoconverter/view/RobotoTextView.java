package incredible.apps.mp3videoconverter.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in Roboto. Android's own sans-serif is Roboto, so the default font already is, and
 * no font file is needed.
 */
public class RobotoTextView extends TextView {

    public RobotoTextView(Context context) {
        super(context);
    }

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static Typeface getRobotoTypeface() {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }
}
