package incredible.apps.mp3videoconverter.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A palette swatch of the theme sheet: a filled circle in the palette's colour, shrunk inside a
 * ring of the same colour when it is the current palette.
 */
public class ThemeView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ThemeView(Context context) {
        super(context);
    }

    public ThemeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A square, as wide as given (a grid cell gives no height).
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * 0.8f;
        if (isSelected()) {
            float ring = radius * 0.12f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ring);
            canvas.drawCircle(cx, cy, radius - ring / 2, paint);
            radius -= ring * 2.5f;
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, radius, paint);
    }
}
