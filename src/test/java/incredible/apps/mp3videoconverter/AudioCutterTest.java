/*
 * Drives the audio cutter and the audio player under Robolectric, on files that TestSupport makes
 * in external storage. The cut helper opens the editor with a file and a duration, sets both
 * markers on their 0 to 1000 scale and saves. Each test then waits for the outcome it checks:
 * either the player opened on the trimmed file, or an alert and no file when the range holds no
 * audio. The player test catches the MediaPlayer the activity creates and checks the buttons, the
 * arc touches and the finish on completion.
 */
package incredible.apps.mp3videoconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import incredible.apps.mp3videoconverter.pro.R;

/**
 * Audio cutter (AudioCutterActivity on the editor stand-in, TrimAudioTask) and the audio player
 * (AudioPlayer, MusicPlayerView, MediaPlayerWrapper).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCutterTest {

    /**
     * Shared root for the inputs and for the Video2MP3Converter/TrimMp3 outputs that the tests
     * expect.
     */
    private final File root = Environment.getExternalStorageDirectory();

    /** Opens the editor as the picker does, moves the markers (of 1000) and saves. */
    private AudioCutterActivity cut(File mp3, long duration, int start, int end) {
        // Granted before setup, so the activity starts with storage access already in place.
        TestSupport.grantStorage();
        AudioCutterActivity activity = Robolectric.buildActivity(AudioCutterActivity.class,
                new Intent().putExtra("result_file", mp3.getPath()).putExtra("duration", duration))
                .setup().get();
        ((SeekBar) activity.findViewById(R.id.ringdroid_start_marker)).setProgress(start);
        ((SeekBar) activity.findViewById(R.id.ringdroid_end_marker)).setProgress(end);
        // Save queues the trim; the helper returns right after starting it, so each caller waits
        // for the result itself.
        activity.findViewById(R.id.action_save).performClick();
        TestSupport.startQueuedTask();
        return activity;
    }

    @Test
    public void cutsTheChosenRangeAndOpensThePlayer() throws Exception {
        File mp3 = TestSupport.makeAudio(new File(root, "Music/tone.mp3"), 8, "Tone", "Me", "A");
        TestSupport.decode(mp3);
        // Markers 250 and 750 of 1000 over 8000 ms pick 2000 to 6000 ms, so the output should last
        // 4 s, with 0.3 s allowed either way.
        AudioCutterActivity activity = cut(mp3, 8000, 250, 750);
        Intent started = TestSupport.waitForStartedActivity(activity);
        assertEquals(AudioPlayer.class.getName(), started.getComponent().getClassName());
        File out = new File(started.getStringExtra("result_file"));
        // The output name is the input's base name plus _trim, under the app's TrimMp3 folder.
        assertEquals(new File(root, "Video2MP3Converter/TrimMp3/tone_trim.mp3"), out);
        assertEquals(4.0, TestSupport.durationSeconds(out), 0.3);
    }

    @Test
    public void anEmptyResultIsDeletedWithAnAlert() throws Exception {
        // The caller's duration (20 s) is longer than the file (8 s): the range past its end
        // gives an MP3 without frames.
        File mp3 = TestSupport.makeAudio(new File(root, "Music/short.mp3"), 8, "S", "Me", "A");
        // Markers 500 and 600 of 1000 over 20000 ms pick 10000 to 12000 ms, all of it past the 8 s
        // of audio.
        final AudioCutterActivity activity = cut(mp3, 20000, 500, 600);
        // The save button becoming enabled again is taken as the sign that the task has ended.
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.action_save).isEnabled();
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.too_small_error),
                shadowOf(dialog).getMessage().toString());
        // The empty result must have been removed, and no player may have been started.
        assertFalse(new File(root, "Video2MP3Converter/TrimMp3/short_trim.mp3").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void playerButtonsSeekAndCompletion() throws Exception {
        File mp3 = TestSupport.makeAudio(new File(root, "Video2MP3Converter/TrimMp3/t.mp3"), 8,
                "Tone", "Me", "A");
        TestSupport.decode(mp3);
        TestSupport.grantStorage();
        // A one-element array, so the anonymous listener can hand out the player that the activity
        // creates.
        final MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer mp, ShadowMediaPlayer shadow) {
                player[0] = mp;
            }
        });
        AudioPlayer activity = Robolectric.buildActivity(AudioPlayer.class,
                new Intent().putExtra("result_file", mp3.getPath())).setup().get();
        // Runs pending main-thread work before the title and artist texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tone", ((TextView) activity.findViewById(R.id.txt_current_music)).getText().toString());
        assertEquals("Me", ((TextView) activity.findViewById(R.id.txt_current_artist)).getText().toString());

        View play = activity.findViewById(R.id.btn_play);
        play.performClick();
        assertTrue(player[0].isPlaying());
        play.performClick();
        assertFalse(player[0].isPlaying());
        // From position 0, next moves playback to 5000 ms; prev then returns it to 0.
        activity.findViewById(R.id.btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, player[0].getCurrentPosition());
        activity.findViewById(R.id.btn_prev).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, player[0].getCurrentPosition());

        // A drag on the top of the arc, halfway along it.
        View arc = activity.findViewById(R.id.progress);
        // Only a down and an up are sent, so a tap at x = width/2, 4 px from the top, must seek to
        // exactly half the duration.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            arc.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                    arc.getWidth() / 2f, 4, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(player[0].getDuration() / 2, player[0].getCurrentPosition());

        // A drag to the left end of the arc's middle that a parent cancels seeks there; a tap in
        // the middle afterwards plays.
        int mid = arc.getWidth() / 2;
        // Each row of touches pairs with the action at the same index. The seek is checked only
        // right after the cancel, against a sixth of the duration, with 1 ms allowed for rounding.
        float[][] touches = {{mid, 4}, {4, mid}, {4, mid}, {mid, mid}, {mid, mid}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            arc.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), actions[i],
                    touches[i][0], touches[i][1], 0));
            if (actions[i] == MotionEvent.ACTION_CANCEL) {
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(player[0].getDuration() / 6, player[0].getCurrentPosition(), 1);
            }
        }
        assertTrue(player[0].isPlaying());

        // Eight seconds covers the whole 8 s file, so playback completes and the activity must be
        // finishing.
        shadowOf(Looper.getMainLooper()).idleFor(8, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
    }
}
