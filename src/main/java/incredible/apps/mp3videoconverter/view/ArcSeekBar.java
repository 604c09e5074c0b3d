package incredible.apps.mp3videoconverter.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Circular seek bar. A 270-degree arc runs clockwise from 135 degrees (lower left) to 405 (lower
 * right). A thumb marks the progress, which is kept in [0, max].
 */
public class ArcSeekBar extends View {

	
	
	private float strokeWidth;
	private float thumbRadius;

	private final RectF arcBounds = new RectF();
	private float radius;
	private final Paint trackPaint = new Paint();
	private final Paint progressPaint = new Paint();

	private OnSeekBarChangeListener seekListener;

	private GestureDetector gestureDetector;

	boolean dragging = false;

	private final int progressColor;

	private final int backgroundColor;

	private int max;

	private int progress;

	public int getMax() {
		return max;
	}

	public int getProgress() {
		return progress;
	}

	public interface OnSeekBarChangeListener {
		public void onProgressChanged(ArcSeekBar seekBar, int progress,
				boolean fromUser);

		public void onStartTrackingTouch(ArcSeekBar seekBar);

		public void onSingleTap();
	}

	public ArcSeekBar(Context context) {
		this(context, null, 0);
	}

	public ArcSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ArcSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		trackPaint.setAntiAlias(true);
		trackPaint.setStyle(Paint.Style.STROKE);
		
		final float density = getResources().getDisplayMetrics().density;

		// The thickness of the stroke being used for painting the track
		strokeWidth = 4 * density;
		// The thumb radius is twice the stroke, e.g. a 4 dp stroke gives an 8 dp thumb.
		thumbRadius = strokeWidth * 2;
		trackPaint.setStrokeWidth(strokeWidth);
		trackPaint.setStrokeCap(Paint.Cap.ROUND);
		
		progressPaint.setAntiAlias(true);
		progressPaint.setStyle(Paint.Style.FILL);

		progressColor = 0xFF22E5AC;
		backgroundColor = Color.BLACK;
		progress = 0;
		max = 100;

		// the thumb is drawn in the progress color
		progressPaint.setColor(progressColor);

		gestureDetector = new GestureDetector(context,
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onSingleTapUp(MotionEvent event) {
						if (seekListener != null) {
							seekListener.onSingleTap();
						}
						return true;
					}
				});
	}

	protected void onDraw(Canvas canvas) {
		float progressSweep = 0;
		// Guards against dividing by zero when max is 0. progressSweep is a fraction from 0 to 1.
		if (max > 0)
			progressSweep = ((float) progress / max);

		// Draw Background... that mean draw an arc.

		// The sweep angle of the background arc is always 270
		// and it is drawn from offset 135
		trackPaint.setColor(backgroundColor);
		canvas.drawArc(arcBounds, 135, 270, false, trackPaint);

		// Draw progress, if progress is 0, nothing will be drawn
		trackPaint.setColor(progressColor);
		canvas.drawArc(arcBounds, 135, 270 * progressSweep, false, trackPaint);
		
		// The thumb center uses the width for both x and y, so the thumb sits on the arc only in a
		// square view.
		float circleCenterX = getWidth() / 2;
		// Adding 90 turns the canvas angle (0 at 3 o'clock, clockwise) into one measured from 12
		// o'clock, for x = c + r sin and y = c - r cos. Progress 0 gives 225 degrees: sin and cos
		// are both about -0.71, which puts the thumb at the lower left where the arc starts.
		float progressAngle = (float) Math.toRadians(135 + progressSweep * 270 + 90);
		float indicatorPointX = (float) (circleCenterX + radius * Math.sin(progressAngle));
		float indicatorPointY = (float) (circleCenterX - radius * Math.cos(progressAngle));
		
		canvas.drawCircle(indicatorPointX, indicatorPointY, thumbRadius, progressPaint);
	
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// At least the stroke width plus padding. resolveSizeAndState lets an exact size from the
		// parent win.
		int desiredWidth = Math.max(getSuggestedMinimumWidth(), (int) strokeWidth);
		int desiredHeight = Math.max(getSuggestedMinimumHeight(), (int) strokeWidth);

		int measuredWidth = desiredWidth + (getPaddingLeft() + getPaddingRight());
		int measuredHeight = desiredHeight + (getPaddingTop() + getPaddingBottom());

		setMeasuredDimension(resolveSizeAndState(measuredWidth, widthMeasureSpec, 0),
				resolveSizeAndState(measuredHeight, heightMeasureSpec, 0));
	}

	public void onRestoreInstanceState(Parcelable state) {
		ArcSeekBarState arcSeekBarState = (ArcSeekBarState) state;
		super.onRestoreInstanceState(arcSeekBarState.getSuperState());
		this.setProgress(arcSeekBarState.savedProgress);
	}

	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		ArcSeekBarState state = new ArcSeekBarState(superState);
		state.savedProgress = this.progress;

		return state;
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Inset by half the stroke so the stroke isn't cut off at the view edges.
		arcBounds.top = (strokeWidth / 2f) + getPaddingTop();
		arcBounds.bottom = h - (strokeWidth / 2f) - getPaddingBottom();
		arcBounds.left = (strokeWidth / 2f) + getPaddingLeft();
		arcBounds.right = w - (strokeWidth / 2f) - getPaddingRight();

		// Half the arc width. onTouchEvent uses it as the radius of the touch ring, and onDraw as
		// the radius the thumb moves on.
		radius = (arcBounds.right - arcBounds.left) / 2;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a listener, touches get the default View handling.
		if (seekListener == null) {
			return super.onTouchEvent(event);
		}

		// all these refer to the center of the whole view!!! not the center of
		// the arc!!
		int midx = getWidth() / 2;
		int midy = getWidth() / 2;

		float x = event.getX() - midx;
		float y = midy - event.getY();

		// distance of the touchevent from center
		double distance = Math.sqrt(x * x + y * y);

		// counterclockwise angle between Vector(1, 0) and Vector(x, y)
		double angle = Math.atan2(y, x) * 180 / Math.PI;
		// E.g. a touch straight below the center gives atan2 = -90, so the clockwise angle is 90,
		// the same direction the canvas uses.
		if (angle < 0) {
			// convert to a clockwise angle in [0, 360)
			angle = -1 * angle;
		} else {
			// convert to a clockwise angle in [0, 360)
			angle = 360 - angle;
		}

		if (angle < 90) {
			// shift so that the arc from 135 to 405 is continuous
			angle = angle + 360;
		}

		// check if the gesture intends to start tracking touch
		boolean gestureStartTracking = event.getAction() == MotionEvent.ACTION_DOWN;

		// A seek reaches the listener only at the end of a drag. Otherwise the UP goes to the
		// detector so a tap can fire onSingleTap. UP, or a CANCEL from a parent that takes the
		// gesture over, always ends the drag.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (dragging) {
				seekListener.onProgressChanged(this, progress, true);
			} else if (gestureDetector != null) {
				gestureDetector.onTouchEvent(event);
			}
			dragging = false;

			return true;
		}

		// After the shift, angles run over [90, 450). The gap below the center (90 to 135 and 405
		// to 450) is outside the arc, so unless a drag is under way these touches only feed the
		// tap detector.
		if (!dragging && (angle < 135 || angle > 405)) {
			// we don't know whether they are trying to track or single tap
			// so pass the event to the gestureDetector
			if (gestureDetector != null)
				gestureDetector.onTouchEvent(event);

			return true;
		}

		// touch tolerance around the arc, in pixels
		float delta = 45f;
		float outerDistance = radius + delta;
		float innerDistance = radius - delta;

		// Once dragging, distance is ignored, so the finger may drift off the arc.
		if (!dragging) {
			if (!(distance > innerDistance && distance < outerDistance)) {
				// we don't know whether they are trying to track or single tap
				// so pass the event to the gestureDetector
				if (gestureDetector != null)
					gestureDetector.onTouchEvent(event);

				return true;
			}
		}

		// Start the remapping of the angle
		// do remapping only if on the draw arc

		// angle - 135 gives starting angle as 0
		// that is first will be 0 and last will 270
		double sweepAngle = angle - 135;
		// E.g. a touch at the top gives angle 270 and sweep 135, which is half, so 50 when max is
		// 100. The branches below 135 and above 405 are reached only while dragging.
		if (angle < 135)
			progress = 0;
		else {
			if (angle > 405)
				progress = max;
			else
				progress = (int) ((float) (sweepAngle / 270) * max);
		}

		// progress changes here without a listener callback until ACTION_UP.
		dragging = true;

		// Fires only when the DOWN itself lands on the arc.
		if (gestureStartTracking) {
			seekListener.onStartTrackingTouch(this);
		}

		invalidate();

		return true;
	}

	public boolean performClick() {

		return super.performClick();
	}

	/**
	 * A negative max becomes 0, and progress is cut back to fit the new max.
	 */
	public void setMax(int max) {
		if (max < 0) {
			max = 0;
		}

		if (max != this.max) {
			this.max = max;
			if (progress > max) {
				progress = max;
			}

			invalidate();
		}
	}
	
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		this.seekListener = listener;
	}

	/**
	 * Clamped to [0, max]. No listener callback fires, so updates from code never trigger a seek.
	 */
	public void setProgress(int progress) {
		if (progress < 0) {
			progress = 0;
		}

		if (progress > max) {
			progress = max;
		}

		if (progress != this.progress) {
			this.progress = progress;

			invalidate();
		}
	}

	private static class ArcSeekBarState extends BaseSavedState {
		int savedProgress;

		/**
		 * Reads and writes savedProgress after the super state, in the same order.
		 */
		public static final Creator<ArcSeekBarState> CREATOR = new Creator<ArcSeekBarState>() {
			public ArcSeekBarState createFromParcel(Parcel in) {
				return new ArcSeekBarState(in);
			}

			public ArcSeekBarState[] newArray(int size) {
				return new ArcSeekBarState[size];
			}

		};

		private ArcSeekBarState(Parcel in) {
			super(in);
			savedProgress = in.readInt();
		}

		ArcSeekBarState(Parcelable superState) {
			super(superState);
		}

		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(savedProgress);
		}
	}
}
