/*
 * Saves a chosen stretch of an audio file as a new file. It extends the waveform editor activity
 * and hands the work to a TrimAudioTask queued through Groundy. onSave sizes and shows the
 * progress dialog, disables the save action and queues the task with the cut bounds in
 * milliseconds. The callbacks object then updates the dialog, and on success or failure closes it
 * and turns saving back on. A successful output larger than 512 bytes opens in AudioPlayer.
 * taskHandler is shared by onSave, the dialog's button and onDestroy.
 */
package incredible.apps.mp3videoconverter;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.ringdroid.RingdroidEditActivity;
import com.telly.groundy.Groundy;
import com.telly.groundy.TaskHandler;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnProgress;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

import incredible.apps.mp3videoconverter.conversion.MediaUtils;
import incredible.apps.mp3videoconverter.conversion.ThemeHelper;
import incredible.apps.mp3videoconverter.pro.R;
import incredible.apps.mp3videoconverter.task.TrimAudioTask;

import java.io.File;

public class AudioCutterActivity extends RingdroidEditActivity {
    /**
     * Handle of the most recently queued trim task; it stays null until the first onSave.
     */
    private TaskHandler taskHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * An output of 512 bytes or less counts as a failed cut: the file is deleted and an error
     * dialog is shown instead of opening the player, while a 513-byte file goes on to the player.
     */
    private void openResult(CharSequence title, String outPath, File outFile, int duration) {
        if (outFile.length() <= 512) {
            outFile.delete();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_failure)
                    .setMessage(R.string.too_small_error)
                    .setPositiveButton(android.R.string.ok, null)
                    .setCancelable(false)
                    .show();
            return;
        }

        // Passing result_file both names the file to play and makes AudioPlayer request an
        // interstitial and skip the MainActivity return on back.
        startActivity(new Intent(this, AudioPlayer.class).putExtra("is_video", false).putExtra("result_file", outPath));
    }

    @Override
    protected void onDestroy() {
        // Still null when the editor is closed before any save was started, so the check skips the
        // call.
        if (taskHandler != null)
            taskHandler.clearCallbacks();
        super.onDestroy();
    }

    @Override
    protected void onSave(String outPath, long fileSize, double startTime, double endTime) {
        // When conversion is not allowed, nothing changes: no dialog, no task, and the save action
        // stays enabled.
        if (!MediaUtils.checkConversionAllowed(this))
            return;
        // The dialog's button hides the dialog and calls pushtoBackground on the current handler
        // with the application context, rather than cancelling the task.
        mProgressDialog.setOnButtonClickListener(new ProgressDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick() {
                if (mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
                if (taskHandler != null)
                    taskHandler.pushtoBackground(getApplicationContext(), true);
            }
        });

        // Estimate the output size from the selected share of the whole file
        long expectedSize = (long) (1d * mFile.length() * (fileSize / mWaveformView.pixelsToSeconds(mMaxPos)));
        // Max is counted in thousands of expected bytes. For example, 4,000,000 bytes of input and
        // a quotient of 0.25 give an expectedSize of 1,000,000 and a max of 1000.
        mProgressDialog.setMax((int) (expectedSize / 1000));
        // Only estimates of 2000 bytes or more switch to a determinate bar with style 1; smaller
        // ones keep whatever style the dialog already had.
        if (expectedSize >= 2000) {
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setProgressStyle(1);
        }
        mProgressDialog.setProgressQuietly(0);
        mProgressDialog.show();

        // Disabled so a second save cannot be queued while one runs; onSuccess and onFailure both
        // enable it again.
        findViewById(R.id.action_save).setEnabled(false);

        String title = new File(outPath).getName();
        title = MediaUtils.removeExtension(title);

        // The task gets the same max as the dialog so its progress values fit the bar; start and
        // end are cut to whole milliseconds, e.g. 12.3456 s becomes 12345.
        taskHandler = Groundy.create(TrimAudioTask.class)
                .callback(callbacks)
                .arg("title", title)
                .arg("max", mProgressDialog.getMax())
                .arg("input", mFilename)
                .arg("start", (int) (startTime * 1000d))
                .arg("end", (int) (endTime * 1000d))
                .arg("expectedSize", expectedSize)
                .arg("output", outPath)
                .queueUsing(this);
    }

    private final Object callbacks = new Object() {

        @OnProgress(TrimAudioTask.class)
        public void onProgress(@Param("com.telly.groundy.key.PROGRESS") int progress
                , @Param("_message") String message) {
            // A progress of -1 updates only the message text and leaves the bar where it was.
            if (progress == -1)
                mProgressDialog.setMessage(message);
            else
                mProgressDialog.setProgressWithText(progress, message);
        }

        @OnSuccess(TrimAudioTask.class)
        public void onSuccess(@Param("resultCode") int resultCode, @Param("title") String title,
                              @Param("output") String outPath, @Param("duration") int duration) {
            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();

            // resultCode 0 is the only success value; any other code shows the write-error dialog.
            if (resultCode == 0)
                openResult(title, outPath, new File(outPath), duration);
            else {

                AlertDialog dlg = new AlertDialog.Builder(AudioCutterActivity.this)
                        .setTitle(getResources().getText(R.string.alert_title_failure))
                        .setMessage(AudioCutterActivity.this.getResources().getText(R.string.write_error))
                        .setPositiveButton(android.R.string.ok, null)
                        .create();

                // The dialog window takes ThemeHelper's background colour instead of the default.
                dlg.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeHelper.getBackgroundColor()));
                dlg.show();

            }
            // Runs after both branches, so the user can save again whether the write worked or
            // not.
            findViewById(R.id.action_save).setEnabled(true);
        }

        @OnFailure(TrimAudioTask.class)
        public void onFailure(@Param("com.telly.groundy.key.ERROR") String error) {
            // Shows the same write-error dialog as a non-zero result code; the error string passed
            // in is not displayed.
            findViewById(R.id.action_save).setEnabled(true);
            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();
            AlertDialog dlg = new AlertDialog.Builder(AudioCutterActivity.this)
                    .setTitle(getResources().getText(R.string.alert_title_failure))
                    .setMessage(AudioCutterActivity.this.getResources().getText(R.string.write_error))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();

            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeHelper.getBackgroundColor()));
            dlg.show();
        }
    };
}
