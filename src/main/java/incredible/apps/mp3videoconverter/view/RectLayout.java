/*
 * Vertical, clickable LinearLayout that inflates a button layout with an icon and a text label,
 * fills them from the rectLabel and rectIcon attributes, and keeps its height at 67% of its
 * measured width. Every constructor runs the same setup, and with no attribute set the inflated
 * children keep their layout defaults.
 */
package incredible.apps.mp3videoconverter.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import incredible.apps.mp3videoconverter.pro.R;

public class RectLayout extends LinearLayout {

    private String labelText;
    private Drawable icon;

    public RectLayout(Context context) {
        super(context);

        applyAttributes(null);
    }

    public RectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyAttributes(attrs);
    }

    @SuppressLint("NewApi")
    public RectLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        applyAttributes(attrs);
    }

    @SuppressLint("NewApi")
    public RectLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        applyAttributes(attrs);
    }

    /**
     * Inflating before reading attributes means the children exist even when attrs is null and the
     * method returns early. The TypedArray is recycled in finally, so it is released even if
     * reading fails.
     */
    private void applyAttributes(AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        setClickable(true);


        LayoutInflater.from(getContext()).inflate(R.layout.item_button,
                this);

        TextView txtButton = (TextView) findViewById(R.id.text);
        ImageView img = (ImageView) findViewById(R.id.icon);

        if (attrs == null) {
            return;
        }

        TypedArray ta = getContext().getTheme().obtainStyledAttributes(
                attrs, R.styleable.RectLayout, 0, 0);

        try {
            labelText = ta
                    .getString(R.styleable.RectLayout_rectLabel);

            icon = ta
                    .getDrawable(R.styleable.RectLayout_rectIcon);


        } finally {
            ta.recycle();
        }

        img.setImageDrawable(icon);

        txtButton.setText(labelText);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the width from super's measurement and forces height to 0.67 of it; for example,
        // 300px wide gives 201px tall. Children were measured against super's height, not this
        // one.
        setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredWidth() * 0.67F));
    }
}
