/*
 * Runs TrimAudioTask through Groundy, with an object whose annotated methods receive its progress,
 * success and failure. It also runs the task through AudioCutterActivity after the user sends it
 * to the background. trim clears the shared events and result, queues the task with a fixed start
 * of 500 ms and end of 1500 ms, starts it, and polls until a callback sets result. The first test
 * covers a good cut, an FFmpeg failure and a thrown error; the second checks the notification that
 * replaces the dialog.
 */
package incredible.apps.mp3videoconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.telly.groundy.Groundy;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnProgress;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import incredible.apps.mp3videoconverter.pro.R;
import incredible.apps.mp3videoconverter.task.TrimAudioTask;

/** TrimAudioTask queued through Groundy as AudioCutterActivity does, in front and in background. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {

    /**
     * Progress lines in arrival order; each trim call clears them.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * Set by whichever of onSuccess or onFailure runs; null means no result yet, which is what
     * trim waits on.
     */
    private String result;

    /** Shaped like AudioCutterActivity's callbacks. */
    private final Object callbacks = new Object() {
        @OnProgress(TrimAudioTask.class)
        public void onProgress(@Param("com.telly.groundy.key.PROGRESS") int progress,
                               @Param("_message") String message) {
            events.add("progress " + progress + " " + message);
        }

        @OnSuccess(TrimAudioTask.class)
        public void onSuccess(@Param("resultCode") int resultCode, @Param("title") String title,
                              @Param("output") String out, @Param("duration") int duration) {
            // resultCode 0 is printed as true and any other code as false.
            result = "success " + (resultCode == 0) + " " + title + " " + out + " " + duration;
        }

        @OnFailure(TrimAudioTask.class)
        public void onFailure(@Param("com.telly.groundy.key.ERROR") String error,
                              @Param("resultCode") int resultCode, @Param("output") String out) {
            // Only the code and the output are recorded; the error text is not checked.
            result = "failure " + resultCode + " " + out;
        }
    };

    /** Queues and starts the task, and returns the callback's line once a result arrived. */
    private String trim(String input, String output) throws Exception {
        events.clear();
        result = null;
        // The keys and types mirror what AudioCutterActivity passes; max 0 and expectedSize 0 take
        // no part in the checks here.
        Groundy.create(TrimAudioTask.class).callback(callbacks)
                .arg("title", "cut").arg("max", 0).arg("input", input)
                .arg("start", 500).arg("end", 1500).arg("expectedSize", 0L)
                .arg("output", output).queueUsing(RuntimeEnvironment.getApplication());
        TestSupport.startQueuedTask();
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result != null;
            }
        });
        return result;
    }

    @Test
    public void resultsReachTheirCallbacks() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File in = TestSupport.makeAudio(new File(root, "Music/in.mp3"), 3, "t", "a", "b");
        File out = new File(root, "out.mp3");

        // Cutting 500 to 1500 ms from a 3 s file gives 1000 ms, which is reported as the duration
        // and measured as about 1 s.
        assertEquals("success true cut " + out + " 1000", trim(in.getPath(), out.getPath()));
        // A progress of -1 arrives together with the saving message.
        assertTrue(events.contains("progress -1 Saving..."));
        assertEquals(1.0, TestSupport.durationSeconds(out), 0.1);

        // FFmpeg's own failure still succeeds, with a non-zero resultCode
        assertEquals("success false cut " + out + " 1000",
                trim(new File(root, "missing.mp3").getPath(), out.getPath()));
        // a Throwable (no output path) reaches @OnFailure; absent keys give 0/null. The default
        // handler, which ends the process on a device, is not handed it.
        final List<Throwable> uncaught = new ArrayList<Throwable>();
        // The previous handler is kept and put back in finally, so a failed assertion cannot leave
        // the replacement in place for later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable t) {
                uncaught.add(t);
            }
        });
        try {
            assertEquals("failure 0 null", trim(in.getPath(), (String) null));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // No Throwable may have escaped to the default handler.
        assertEquals(0, uncaught.size());
    }

    @Test
    public void backgroundRunNotifiesAndOpensResult() throws Exception {
        TestSupport.grantStorage();
        File root = Environment.getExternalStorageDirectory();
        File in = TestSupport.makeAudio(new File(root, "Music/song.mp3"), 3, "t", "a", "b");
        Intent start = new Intent().putExtra("result_file", in.getPath()).putExtra("duration", 3000L);
        AudioCutterActivity cutter = Robolectric.buildActivity(AudioCutterActivity.class, start)
                .setup().get();
        cutter.findViewById(R.id.action_save).performClick();
        // Save shows the app's ProgressDialog, and its background button closes the dialog while
        // the task goes on.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_background).performClick();
        assertFalse(dialog.isShowing());

        TestSupport.startQueuedTask();
        final NotificationManager manager = (NotificationManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The test waits until the first notification carries a content intent and then
                // treats it as the finished one.
                return shadowOf(manager).getAllNotifications().get(0).contentIntent != null;
            }
        });
        Notification done = shadowOf(manager).getAllNotifications().get(0);
        // a blocked channel would show nothing on a device
        assertTrue(manager.getNotificationChannel(done.getChannelId()).getImportance()
                > NotificationManager.IMPORTANCE_NONE);
        // The finished notification must not be ongoing, so the user can dismiss it.
        assertEquals(0, done.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals("Done. Tap to open.", done.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(AudioPlayer.class.getName(), open.getComponent().getClassName());
        File out = new File(root, "Video2MP3Converter/TrimMp3/song_trim.mp3");
        assertEquals(out.getPath(), open.getStringExtra("result_file"));
        // A size over 512 bytes is the check that real output was written.
        assertTrue(out.length() > 512);
    }
}
