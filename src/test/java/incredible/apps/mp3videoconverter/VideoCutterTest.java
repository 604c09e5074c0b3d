package incredible.apps.mp3videoconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import incredible.apps.mp3videoconverter.pro.R;
import incredible.apps.mp3videoconverter.video.ResizeVideoView;

/**
 * Video cutter (TrimVideoActivity, HgLVideoTrimmer, TrimVideoTask) and the video player
 * (ResultActivity with VideoController).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCutterTest {

    private final File root = Environment.getExternalStorageDirectory();

    /** The views of a class under root, in layout order. */
    private static <T extends View> List<T> find(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                find(((ViewGroup) root).getChildAt(i), type, found);
        return found;
    }

    @Test
    public void cutsTheChosenRangeAndOpensTheResult() throws Exception {
        // A key frame every half second, so that a stream copy can start near 1 s.
        File video = new File(root, "Movies/clip.mp4");
        video.getParentFile().mkdirs();
        TestSupport.run("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "lavfi",
                "-i", "testsrc=duration=6:size=160x120:rate=10", "-f", "lavfi", "-i",
                "sine=duration=6", "-c:a", "aac", "-c:v", "libx264", "-g", "5",
                "-pix_fmt", "yuv420p", "-shortest", video.getPath());
        TestSupport.grantStorage();
        TestSupport.decode(video);

        TrimVideoActivity activity = Robolectric.buildActivity(TrimVideoActivity.class,
                new Intent().putExtra("result_file", video.getPath()).putExtra("duration", 6000L))
                .setup().get();
        List<SeekBar> bars = find(activity.findViewById(R.id.timeLine), SeekBar.class,
                new ArrayList<SeekBar>());
        bars.get(1).setProgress(4000);
        bars.get(0).setProgress(1000);
        activity.findViewById(R.id.action_save).performClick();
        TestSupport.startQueuedTask();

        Intent started = TestSupport.waitForStartedActivity(activity);
        assertEquals(ResultActivity.class.getName(), started.getComponent().getClassName());
        File out = new File(started.getStringExtra("result_file"));
        assertEquals(new File(root, "Video2MP3Converter/TrimVideo"), out.getParentFile());
        assertEquals(3.0, TestSupport.durationSeconds(out), 0.6);
    }

    @Test
    public void playsPausesSeeksRotatesAndShares() throws Exception {
        // Opened from another app, outside Video2MP3Converter/.
        File video = TestSupport.makeVideo(new File(root, "Movies/c.mp4"), 3, true);
        TestSupport.grantStorage();
        ResultActivity activity = Robolectric.buildActivity(ResultActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(video), "video/mp4"))
                .setup().get();
        assertEquals(activity.getString(R.string.ui_video_player),
                ((TextView) activity.findViewById(R.id.title_audio_cutter)).getText().toString());

        ResizeVideoView videoView = (ResizeVideoView) activity.findViewById(R.id.videoSurface);
        ShadowVideoView shadow = shadowOf(videoView);
        assertEquals(Uri.fromFile(video).toString(), shadow.getVideoURIString());
        shadow.setDuration(3000);
        shadow.getOnPreparedListener().onPrepared(null);
        assertTrue(videoView.isPlaying());
        View container = activity.findViewById(R.id.videoSurfaceContainer);
        SeekBar seekBar = find(container, SeekBar.class, new ArrayList<SeekBar>()).get(0);
        View bar = (View) seekBar.getParent();

        // In portrait the bar stays; a tap pauses, another resumes.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        for (boolean playing : new boolean[]{false, true}) {
            videoView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_DOWN, 10, 10, 0));
            assertEquals(playing, videoView.isPlaying());
            assertEquals(View.VISIBLE, bar.getVisibility());
        }

        seekBar.setProgress(1500);
        assertEquals(1500, videoView.getCurrentPosition());
        List<ImageButton> buttons = find(container, ImageButton.class,
                new ArrayList<ImageButton>());
        buttons.get(0).performClick();
        assertFalse(videoView.isPlaying());
        buttons.get(1).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // In landscape the bar hides by itself while playing.
        buttons.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        assertEquals(View.GONE, bar.getVisibility());
        buttons.get(1).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        activity.findViewById(R.id.action_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        InputStream in = activity.getContentResolver().openInputStream(shared);
        assertEquals(video.length(), TestSupport.readAll(in).length);
        in.close();
    }
}
