/*
 * Stand-in for the Ringdroid editor's WaveformView (com.ringdroid), written for this app from its
 * callers: AudioCutterActivity reads pixelsToSeconds(mMaxPos) as the track length. No waveform is
 * decoded; the view draws a plain track bar with the selected range.
 */
package com.ringdroid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A track of a fixed number of pixel units (RESOLUTION), independent of the layout, so positions
 * and times work before the view is measured. Pixel 0 is the start, maxPos() the end of the file.
 */
public class WaveformView extends View {
    private static final int RESOLUTION = 1000;

    private long mDurationMs;
    private int mSelectionStart;
    private int mSelectionEnd = RESOLUTION;
    private final Paint mTrackPaint = new Paint();
    private final Paint mSelectedPaint = new Paint();

    public WaveformView(Context context) {
        this(context, null);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTrackPaint.setColor(Color.GRAY);
        mSelectedPaint.setColor(0xFF33B5E5);
    }

    /** Sets the length of the track in milliseconds. */
    public void setDuration(long durationMs) {
        mDurationMs = durationMs;
        invalidate();
    }

    /** The last pixel unit: pixelsToSeconds(maxPos()) is the track length. */
    public int maxPos() {
        return RESOLUTION;
    }

    /** For example, with a 120 s track, pixel 250 is 30 s. */
    public double pixelsToSeconds(int pixels) {
        return pixels * (mDurationMs / 1000d) / RESOLUTION;
    }

    /** The highlighted range, in pixel units. */
    public void setSelection(int start, int end) {
        mSelectionStart = start;
        mSelectionEnd = end;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // A thin bar for the whole track, a thick one for the selection.
        canvas.drawRect(0, height * 0.4f, width, height * 0.6f, mTrackPaint);
        float left = width * mSelectionStart / (float) RESOLUTION;
        float right = width * mSelectionEnd / (float) RESOLUTION;
        canvas.drawRect(left, height * 0.2f, right, height * 0.8f, mSelectedPaint);
    }
}
