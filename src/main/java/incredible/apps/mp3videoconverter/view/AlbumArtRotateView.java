/*
 * Shows an image clipped to a circle with faint concentric rings drawn over it, and spins the
 * whole view through an endless ObjectAnimator on the ROTATION property. Size changes recompute
 * the circle radius and rebuild the clip and ring paths, which onDraw then uses to clip the image
 * and stroke the rings. spinFast speeds the spin up and restartSpin returns it to normal speed.
 * Stopping cancels the animator, and its end listener shifts the range so the next start resumes
 * from the current angle. Track color and whether the view was spinning survive instance-state
 * save and restore.
 */
package incredible.apps.mp3videoconverter.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Animatable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.support.v4.view.AbsSavedState;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

public class AlbumArtRotateView extends ImageView implements Animatable {

    /**
     * Semi-transparent white; its alpha is also forced onto any color passed to setTrackColor.
     */
    private static final int DEFAULT_TRACK_COLOR = Color.parseColor("#56FFFFFF");


    private final Path clipPath  = new Path();
    private final Path boundsPath = new Path();
    private final Path ringPath = new Path();

    /**
     * Gap between neighbouring rings, 10dp in pixels; rebuildPaths divides the view's shorter side
     * by it to get the ring count.
     */
    private final float ringSpacing;

    private int trackAlpha;
    private boolean running;
    /**
     * Radius of the circular clip, half the shorter side, set by updateRadius before each path
     * rebuild.
     */
    private float radius = 0f;
    /**
     * Starts at 0 so the constructor's setShape(1) counts as a change and runs its setup.
     */
    private int shape = 0;

    private final Paint trackPaint;
    private final ValueAnimator rotateAnimator;

    public AlbumArtRotateView(Context context) {
        this(context, null, 0);
    }

    public AlbumArtRotateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlbumArtRotateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }

        float density = getResources().getDisplayMetrics().density;

        ringSpacing = 10f * density;

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(density * 1f);

        rotateAnimator = ObjectAnimator
                .ofFloat(this, ROTATION, 0, 360);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setDuration(2500);
        // cancel() also ends the animator, so after stop() the range is moved to start at the
        // current angle; without this the next start() would jump back to 0 degrees. Example:
        // stopped at 200 degrees, the next run animates from 200 to 560.
        rotateAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                float rotation = getRotation();
                rotateAnimator.setFloatValues(rotation, rotation + 360f);
            }
        });

        setShape(1);

        // A new Paint is black, so this differs from the current color and the default is applied.
        setTrackColor(DEFAULT_TRACK_COLOR);

        applyScaleType();
    }




    private void updateRadius() {
            radius = getMinRadius();

    }


    private void applyScaleType() {

            setScaleType(ScaleType.CENTER_INSIDE);

    }


    /**
     * Ring count div is the shorter side over ringSpacing, and ring i has radius i/div of the
     * shorter side, for i from 3 up to div-1. Example: a 300px shorter side at density 2 gives
     * ringSpacing 20, div 15 and radii 60, 80, ..., 280; since onDraw clips to radius 150, only 60
     * to 140 show. When div is 3 or less no rings are added.
     */
    private void rebuildPaths() {
        int w = getWidth();
        int h = getHeight();

        float cx = w / 2f;
        float cy = h / 2f;


            clipPath.reset();
            clipPath.addCircle(cx, cy, radius, Path.Direction.CW);

        float min = Math.min(w, h);
        int div = (int) (min / ringSpacing);

        ringPath.reset();
        for(int i = 3; i < div; i++) {
            ringPath.addCircle(cx, cy, (i / (float) div) * min, Path.Direction.CW);
        }

        boundsPath.reset();
        boundsPath.addRect(0, 0, w, h, Path.Direction.CW);
    }


    /**
     * Reapplies the scale type and, when no layout is pending, refreshes radius and paths at once;
     * otherwise the refresh is left to onSizeChanged.
     */
    private void setShape(int shape) {
        if (shape != this.shape) {
            this.shape = shape;
            applyScaleType();
            if (!ViewCompat.isInLayout(this) && !isLayoutRequested()) {
                updateRadius();
                rebuildPaths();
            }
        }
    }

    /**
     * Restarts the spin at a quarter of the normal period, 625 ms per turn. Stopping first matters
     * because start() does nothing while the animator is running.
     */
    public void spinFast() {
        if (isRunning()) {
            stop();
        }

        rotateAnimator.setDuration(625);
        start();
    }

    /**
     * Returns to the normal 2500 ms period, resuming the spin only when play is true.
     */
    public void restartSpin(boolean play) {
        if (isRunning()) {
            stop();
        }
        rotateAnimator.setDuration(2500);

        if (play) {
            start();
        }


    }

    float getMaxRadius() {
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;

        return (float) Math.hypot(x, y);
    }

    float getMinRadius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    public int getTrackColor() {
        return trackPaint.getColor();
    }

    @Override
    public boolean isRunning() {
        return rotateAnimator.isRunning() || running;
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        return insets;
    }

    /**
     * Clipping before super draws the image keeps both the image and the rings stroked afterwards
     * inside the circle.
     */
    protected void onDraw(Canvas canvas) {


            canvas.clipPath(clipPath);

        super.onDraw(canvas);



        canvas.drawPath(ringPath, trackPaint);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast is unconditional, so state must be the SavedState built by onSaveInstanceState.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setTrackColor(savedState.trackColor);

        if (savedState.isRotating) {
            start();
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.trackColor = getTrackColor();
        savedState.isRotating = rotateAnimator.isRunning();
        return savedState;
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        updateRadius();
        rebuildPaths();
    }

    /**
     * The change check compares against the paint's color, which already carries the default
     * alpha. The requested color's own alpha is always replaced by that alpha before the view is
     * redrawn.
     */
    public void setTrackColor(int color) {
        if (color != getTrackColor()) {
            trackPaint.setColor(color);
            trackAlpha = Color.alpha(DEFAULT_TRACK_COLOR);
            trackPaint.setAlpha(trackAlpha);
            invalidate();
        }
    }

    @Override
    public void start() {
        if (!isRunning()) {
            rotateAnimator.start();
        }
    }

    @Override
    public void stop() {
        // cancel() fires the end listener set in the constructor, which re-anchors the range at
        // the current angle.
        if (rotateAnimator.isRunning()) {
            rotateAnimator.cancel();
        }
    }

    public static class SavedState extends AbsSavedState {

        public static final Parcelable.Creator<SavedState> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new SavedState(in, loader);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        });

        private int trackColor;
        private boolean isRotating;

        /**
         * Reads in the order writeToParcel writes: superclass state, the color int, then the boxed
         * boolean.
         */
        private SavedState(Parcel in, ClassLoader loader) {
            super(in, loader);
            trackColor = in.readInt();
            isRotating = (Boolean) in.readValue(Boolean.class.getClassLoader());
        }

        private SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public String toString() {
            return AlbumArtRotateView.class.getSimpleName()
                    + '.' + SavedState.class.getSimpleName()
                    + '{' + Integer.toHexString(System.identityHashCode(this)) + ','
                    + " trackColor=" + trackColor + ','
                    + " isRotating=" + isRotating
                    + '}';
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(trackColor);
            dest.writeValue(isRotating);
        }
    }
}
