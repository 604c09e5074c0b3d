/*
 * Drives VideoMp3ConvertActivity end to end under Robolectric. Each test makes a short sample clip
 * through TestSupport and opens the screen with the result_file and duration extras. It then
 * clicks the screen's buttons and dialogs and probes the audio file written to the output folder.
 * The helpers share one pattern: a click posts work, the main looper is idled so the resulting
 * dialog exists, and a save waits for its queued task before reading the latest dialog.
 * VideoApp.isPro is static and shared by all tests.
 */
package incredible.apps.mp3videoconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.soundcloud.android.crop.CropImageActivity;

import incredible.apps.mp3videoconverter.pro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

/** Video to MP3/AAC through the screen: advanced options, tags, cover, the result dialogs. */
@RunWith(RobolectricTestRunner.class)
public class VideoMp3ConvertActivityTest {

    /**
     * Expected output folder. Without a typed title the name is the clip's base name plus
     * _convert, e.g. clip.mp4 becomes clip_convert.mp3 or clip_convert.m4a.
     */
    private final File out = new File(Environment.getExternalStorageDirectory(),
            "Video2MP3Converter/ConveredMp3");

    @After
    public void tearDown() {
        // isPro is static, so a test that turns it on would otherwise leave pro mode on for the
        // tests after it.
        VideoApp.isPro = false;
    }

    /** Opens the screen on a new sample video as FileListActivity does. */
    private VideoMp3ConvertActivity open(boolean withAudio) throws Exception {
        File video = TestSupport.makeVideo(new File(Environment.getExternalStorageDirectory(),
                "Movies/clip.mp4"), 3, withAudio);
        TestSupport.grantStorage();
        TestSupport.decode(video);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                VideoMp3ConvertActivity.class).putExtra("result_file", video.getPath())
                .putExtra("duration", (long) (TestSupport.durationSeconds(video) * 1000));
        // setup() takes the activity through create, start and resume, so its views exist before
        // the test clicks them.
        return Robolectric.buildActivity(VideoMp3ConvertActivity.class, intent).setup().get();
    }

    private static AlertDialog latest() {
        // Dialogs posted to the main looper only appear after idling; without it the latest dialog
        // could be an older one.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles after the click so whatever the positive button posted has run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks save, runs the queued task and returns the success dialog. */
    private static AlertDialog save(Activity activity) throws Exception {
        activity.findViewById(R.id.action_save).performClick();
        return saved(activity);
    }

    /** Runs the task that save queued and returns the success dialog. */
    private static AlertDialog saved(final Activity activity) throws Exception {
        TestSupport.startQueuedTask();
        // The save button is disabled while the conversion runs; the wait ends once it is enabled
        // again.
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.action_save).isEnabled();
            }
        });
        AlertDialog dialog = latest();
        // Checking the message here makes every save fail at once if the latest dialog is not the
        // success one.
        assertEquals(activity.getString(R.string.save_success_convert), message(dialog));
        return dialog;
    }

    /** Opens the tag editor and fills it; returns the dialog (not yet confirmed). */
    private static AlertDialog editTags(Activity activity, String title) {
        activity.findViewById(R.id.action_edit).performClick();
        AlertDialog dialog = latest();
        ((EditText) dialog.findViewById(R.id.et_title)).setText(title);
        ((EditText) dialog.findViewById(R.id.et_artist)).setText("Ann");
        ((EditText) dialog.findViewById(R.id.et_album)).setText("Best");
        return dialog;
    }

    @Test
    public void mp3WithAdvancedOptionsOpensPlayer() throws Exception {
        VideoMp3ConvertActivity activity = open(true);
        ((EditText) activity.findViewById(R.id.title_audio_cutter)).setText("song");
        activity.findViewById(R.id.action_advance).performClick();
        AlertDialog advanced = latest();
        ((Spinner) advanced.findViewById(R.id.sp_bitrate)).setSelection(0); // 64k
        ((Spinner) advanced.findViewById(R.id.sp_frequency)).setSelection(4); // 48000 Hz
        ((Spinner) advanced.findViewById(R.id.sp_channel)).setSelection(1); // mono
        ok(advanced);

        AlertDialog done = save(activity);
        File mp3 = new File(out, "song.mp3");
        // Probe prints one value per line in the requested field order: codec, sample rate and
        // channel count of the single stream.
        assertEquals("mp3\n48000\n1", TestSupport.probe(mp3,
                "stream=codec_name,sample_rate,channels"));
        int bitrate = Integer.parseInt(TestSupport.probe(mp3, "format=bit_rate"));
        // An encoded MP3 bitrate is not exact, so anything from 56001 to 71999 passes; the message
        // shows the measured value.
        assertTrue("" + bitrate, Math.abs(bitrate - 64000) < 8000);

        ok(done);
        // Confirming the success dialog starts AudioPlayer with the new file's path.
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals(mp3.getPath(), player.getStringExtra("result_file"));
    }

    @Test
    public void aacCopiesTheAudioStream() throws Exception {
        VideoMp3ConvertActivity activity = open(true);
        ((Spinner) activity.findViewById(R.id.sp_format)).setSelection(1);
        save(activity);
        // No title was typed, so the name falls back to the clip's name with _convert and the .m4a
        // extension.
        File m4a = new File(out, "clip_convert.m4a");
        assertEquals("aac", TestSupport.probe(m4a, "stream=codec_name"));
    }

    @Test
    public void videoWithoutSoundShowsNoAudioDialog() throws Exception {
        VideoMp3ConvertActivity activity = open(false);
        // A clip without an audio stream brings up the error dialog on opening, with no click.
        assertEquals(activity.getString(R.string.no_audio_error_message), message(latest()));
    }

    @Test
    public void tagsNeedPro() throws Exception {
        VideoMp3ConvertActivity activity = open(true);
        ok(editTags(activity, "Tune"));
        // Without pro, confirming the tags brings up the pro notice instead of storing them.
        assertEquals(activity.getString(R.string.core_pro_tags), message(latest()));
        save(activity);
        // No artist tag was written, so probe prints nothing.
        assertEquals("", TestSupport.probe(new File(out, "clip_convert.mp3"),
                "format_tags=artist"));

        VideoApp.isPro = true;
        ok(editTags(activity, "Tune"));
        ((EditText) activity.findViewById(R.id.title_audio_cutter)).setText("tagged");
        save(activity);
        assertEquals("Tune\nAnn\nBest", TestSupport.probe(new File(out, "tagged.mp3"),
                "format_tags=title,artist,album"));
    }

    @Test
    public void squaredCoverReachesTheMp3() throws Exception {
        VideoMp3ConvertActivity activity = open(true);
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.action_edit).performClick();
        AlertDialog tags = latest();
        // Added, then changed to a smaller one.
        int[] buttons = {R.id.ib_add_cover, R.id.ib_edit_cover};
        String[] pictures = {"rgbtestsrc=size=200x100", "smptebars=size=60x40"};
        for (int i = 0; i < 2; i++) {
            tags.findViewById(buttons[i]).performClick();
            // Each cover button first asks another app for an image with ACTION_GET_CONTENT.
            Intent pick = shadow.getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            File picture = new File(activity.getCacheDir(), i + ".png");
            // ffmpeg's lavfi source renders one frame into a PNG that serves as the picked image.
            TestSupport.run("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "lavfi",
                    "-i", pictures[i], "-frames:v", "1", picture.getPath());
            shadow.receiveResult(pick, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(picture)));

            ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
            // After the pick, the screen starts the crop activity with REQUEST_CROP.
            assertEquals(6709, crop.requestCode);
            // Robolectric does not run a started activity on its own, so the test builds it from
            // the captured intent and hands its result back.
            CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class,
                    crop.intent).setup().get();
            shadow.receiveResult(crop.intent, shadowOf(cropper).getResultCode(),
                    shadowOf(cropper).getResultIntent());
        }
        assertEquals(View.VISIBLE, tags.findViewById(R.id.im_cover).getVisibility());
        ok(tags);

        // Sent to the background: the notification opens the muxed file.
        activity.findViewById(R.id.action_save).performClick();
        // The background button lets the conversion continue with a notification instead of the
        // dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_background).performClick();
        saved(activity);
        File mp3 = new File(out, "clip_convert.mp3");
        // The second picture, 60x40 cropped to a centred square, gives a 40x40 cover stream beside
        // the audio. The first picture would have given 100x100, so these numbers show the cover
        // was replaced.
        assertEquals("audio\nvideo\n40\n40", TestSupport.probe(mp3,
                "stream=codec_type,width,height"));
        NotificationManager manager = (NotificationManager) activity
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification done = shadowOf(manager).getAllNotifications().get(0);
        // The first notification's content intent carries the path of the muxed file.
        assertEquals(mp3.getPath(),
                shadowOf(done.contentIntent).getSavedIntent().getStringExtra("result_file"));
    }
}
