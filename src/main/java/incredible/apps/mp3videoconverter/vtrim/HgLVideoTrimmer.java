/*
 * Lays out a video preview above an optional row of start, length and end times and two seek bars,
 * and turns the chosen span into a trim request. Both bars share one scale in milliseconds, which
 * setMaxDuration sets. Their listeners keep the start at or before the end by moving the other
 * bar. Only the start bar seeks the preview. save reads the file behind the URI from setVideoURI
 * and reports to the listener, so setVideoURI, setMaxDuration with a positive length and
 * setOnTrimVideoListener must all run before it.
 */
package incredible.apps.mp3videoconverter.vtrim;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import incredible.apps.mp3videoconverter.conversion.MediaUtils;

import java.io.File;

/**
 * Video cutter view: a preview of the video above a start/end range picked with two seek bars
 * (start first, then end) over the video's duration in ms. save() hands the range to the
 * listener.
 */
public class HgLVideoTrimmer extends FrameLayout {

    /**
     * Told of a save. target is where the cut video should be written.
     */
    public interface OnTrimVideoListener {
        void onTrimStarted();

        void onTrim(int startMs, int endMs, long exportSize, String target);

        void onError(String message);
    }

    private VideoView videoView;
    private SeekBar startBar;
    private SeekBar endBar;
    private LinearLayout infoLayout;
    private TextView startText;
    private TextView endText;
    private TextView lengthText;

    private Uri videoUri;
    /**
     * Length in ms from setMaxDuration; save divides by it, so it must be positive by then.
     */
    private int maxDuration;
    private OnTrimVideoListener listener;

    public HgLVideoTrimmer(Context context) {
        super(context);
        init(context);
    }

    public HgLVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        videoView = new VideoView(context);
        // A tap on the preview plays or pauses it.
        videoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (videoView.isPlaying())
                    videoView.pause();
                else
                    videoView.start();
            }
        });
        // Height 0 with weight 1 lets the preview take all the height that the info row and the
        // two bars leave.
        layout.addView(videoView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        infoLayout = new LinearLayout(context);
        infoLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Hidden until setVideoInformationVisibility(true), though updateInfo still fills the
        // texts while it is hidden.
        infoLayout.setVisibility(View.GONE);
        // infoLayout must exist before these calls, since addInfoText adds into it; the equal
        // weights split the row into thirds.
        startText = addInfoText(context, Gravity.START);
        lengthText = addInfoText(context, Gravity.CENTER);
        endText = addInfoText(context, Gravity.END);
        layout.addView(infoLayout);

        startBar = new SeekBar(context);
        startBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // The end never goes before the start.
                if (progress > endBar.getProgress())
                    endBar.setProgress(progress);
                // Only the start bar moves the preview, so it shows the first frame of the range.
                // Setting the end bar above fires that bar's listener, which finds no conflict and
                // only refreshes the texts.
                videoView.seekTo(progress);
                updateInfo();
            }

            public void onStartTrackingTouch(SeekBar bar) {
            }

            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        layout.addView(startBar);

        endBar = new SeekBar(context);
        endBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Mirror of the start bar's rule: dragging the end below the start pulls the start
                // down with it, which also seeks the preview there. Once both are equal, neither
                // listener's check is true, so the two listeners stop calling each other.
                if (progress < startBar.getProgress())
                    startBar.setProgress(progress);
                updateInfo();
            }

            public void onStartTrackingTouch(SeekBar bar) {
            }

            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        layout.addView(endBar);

        addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private TextView addInfoText(Context context, int gravity) {
        TextView text = new TextView(context);
        text.setGravity(gravity);
        infoLayout.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return text;
    }

    private void updateInfo() {
        int start = startBar.getProgress();
        int end = endBar.getProgress();
        startText.setText(MediaUtils.formatDuration(start));
        endText.setText(MediaUtils.formatDuration(end));
        // The length is end minus start and is not negative while the listeners hold start <= end;
        // for example, 2000 and 5000 show a length of 3000 ms, formatted.
        lengthText.setText(MediaUtils.formatDuration(end - start));
    }

    /**
     * Sets the video's length in ms. The range becomes the whole video.
     */
    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
        // Both maxima are set before the progress values, because a SeekBar clamps progress to its
        // current max and the end would otherwise stop at the old one. Setting start to 0 first
        // and then end to the max means neither listener has to drag the other bar.
        endBar.setMax(maxDuration);
        startBar.setMax(maxDuration);
        startBar.setProgress(0);
        endBar.setProgress(maxDuration);
        updateInfo();
    }

    public void setVideoURI(Uri uri) {
        videoUri = uri;
        videoView.setVideoURI(uri);
    }

    public void setVideoInformationVisibility(boolean visible) {
        infoLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        this.listener = listener;
    }

    /**
     * Hands the range to the listener, with the output path and the expected size: the source's
     * bytes in proportion to the range.
     */
    public void save() {
        File source = new File(videoUri.getPath());
        // Covers URI paths that do not name a readable file; onTrimStarted is not called in that
        // case.
        if (!source.isFile() || !source.canRead()) {
            listener.onError("Cannot read " + source.getAbsolutePath());
            return;
        }

        int start = startBar.getProgress();
        int end = endBar.getProgress();
        listener.onTrimStarted();
        // The long file length is multiplied before the division, which keeps precision: a
        // 10,000,000-byte file of 10000 ms cut from 2000 to 5000 gives 10,000,000 * 3000 / 10000 =
        // 3,000,000 bytes.
        long exportSize = source.length() * (end - start) / maxDuration;
        // The target path comes from MediaUtils.trimVideoFile for the source; this view writes no
        // file itself.
        listener.onTrim(start, end, exportSize, MediaUtils.trimVideoFile(source).getAbsolutePath());
    }

    /**
     * Stops the preview.
     */
    public void release() {
        videoView.stopPlayback();
    }

    /**
     * Drops the listener.
     */
    public void clear() {
        // After this, save has no listener to call, so setOnTrimVideoListener must run again
        // before the next save.
        listener = null;
    }
}
