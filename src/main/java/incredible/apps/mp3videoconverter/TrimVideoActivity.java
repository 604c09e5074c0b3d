/*
 * Lets the user pick a time range of a video and save it as a new file through a background
 * Groundy TrimVideoTask. onCreate prepares a non-cancelable progress dialog and checks storage
 * permission. permissionGranted resolves the path and duration and configures the trimmer. A save
 * goes through onTrim, which queues the task with its arguments and keeps its TaskHandler. The
 * callbacks object receives progress, success and failure. On success, ResultActivity opens on the
 * new file. onDestroy detaches the callbacks and releases the trimmer.
 */
package incredible.apps.mp3videoconverter;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telly.groundy.Groundy;
import com.telly.groundy.TaskHandler;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnProgress;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

import incredible.apps.mp3videoconverter.conversion.FilePathUtils;
import incredible.apps.mp3videoconverter.conversion.MediaUtils;
import incredible.apps.mp3videoconverter.conversion.ThemeHelper;
import incredible.apps.mp3videoconverter.pro.R;
import incredible.apps.mp3videoconverter.task.TrimVideoTask;
import incredible.apps.mp3videoconverter.vtrim.HgLVideoTrimmer;

import java.io.File;

public class TrimVideoActivity extends BaseLicensedActivity {

    private HgLVideoTrimmer trimmer;
    private ProgressDialog progressDialog;
    /**
     * Null until the first onTrim, and replaced on each later one. The dialog button and onDestroy
     * both use it.
     */
    private TaskHandler taskHandler;
    /**
     * The duration is in milliseconds, and 0 means it is still unknown. permissionGranted fills it
     * from the extra or the file, and gives up while it stays 0.
     */
    private long duration = 0;

    private final Object callbacks = new Object() {

        @OnProgress(TrimVideoTask.class)
        public void onProgress(@Param("com.telly.groundy.key.PROGRESS") int percentage,
                               @Param("_message") String msg) {
            // A percentage of -1 only replaces the message text. Any other value moves the bar and
            // sets the text together.
            if (percentage == -1)
                progressDialog.setMessage(msg);
            else
                progressDialog.setProgressWithText(percentage, msg);
        }

        @OnSuccess(TrimVideoTask.class)
        public void onSuccess(@Param("resultCode") int resultCode,
                              @Param("output") String outputPath,
                              @Param("startTime") long startTime) {
            // Save is re-enabled only after the result has been handled, on success as well as on
            // failure.
            handleSaveResult(resultCode, outputPath, startTime);
            findViewById(R.id.action_save).setEnabled(true);
        }

        @OnFailure(TrimVideoTask.class)
        public void onFailure(@Param("com.telly.groundy.key.ERROR") String error) {
            // A failure shows the same dialog as a non-zero resultCode in handleSaveResult.
            findViewById(R.id.action_save).setEnabled(true);
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            AlertDialog dialog = new AlertDialog.Builder(TrimVideoActivity.this)
                    .setTitle(R.string.alert_title_failure)
                    .setMessage(getString(R.string.save_error_convert))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();

            // The dialog is created first, so that its window exists when the theme background
            // color is set on it.
            dialog.getWindow()
                    .setBackgroundDrawable(new ColorDrawable(ThemeHelper.getBackgroundColor()));
            dialog.show();
        }
    };

    private void handleSaveResult(int resultCode, String outputPath, long startTime) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // resultCode 0 means success. The elapsed time is logged from the task's startTime.
        // ResultActivity then opens with result_file, which gives it the saved title and an
        // interstitial, using request code 34.
        if (resultCode == 0) {
            Log.e("Time Taken", System.currentTimeMillis() - startTime + " ms");
            startActivityForResult(
                    new Intent(TrimVideoActivity.this, ResultActivity.class)
                            .setData(Uri.fromFile(new File(outputPath)))
                            .putExtra("is_video", true)
                            .putExtra("result_file", outputPath),
                    34);

        } else {
            AlertDialog dialog = new AlertDialog.Builder(TrimVideoActivity.this)
                    .setTitle(R.string.alert_title_failure)
                    .setMessage(getString(R.string.save_error_convert))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();

            dialog.getWindow()
                    .setBackgroundDrawable(new ColorDrawable(ThemeHelper.getBackgroundColor()));
            dialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // As in ResultActivity, a screen without result_file brings MainActivity to the front
        // before finishing.
        if (!getIntent().hasExtra("result_file"))
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_trim);
        trimmer = (HgLVideoTrimmer) findViewById(R.id.timeLine);
        progressDialog = new ProgressDialog(this);
        // Style 1 is only the default, and onTrim sets the style again for each export.
        progressDialog.setProgressStyle(1);
        progressDialog.setMessage(getString(R.string.progress_dialog_saving));

        progressDialog.setCancelable(false);
        // The dialog cannot be cancelled, so this button is the only way out. It dismisses the
        // dialog and pushes the running task to the background rather than stopping it.
        progressDialog.setOnButtonClickListener(new ProgressDialog.OnButtonClickListener() {

            @Override
            public void onButtonClick() {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                if (taskHandler != null)
                    taskHandler.pushtoBackground(getApplicationContext(), true);
            }
        });

        ((TextView) findViewById(R.id.title_audio_cutter)).setText(R.string.label_video_cutter);
        findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                onBackPressed();
            }
        });
        // The check runs after every view is bound and the dialog is built, and permissionGranted
        // relies on both.
        checkStoragePermission();
    }

    @Override
    protected void onDestroy() {
        // Clearing the callbacks stops later task results from reaching this destroyed activity's
        // dialogs and views.
        if (taskHandler != null)
            taskHandler.clearCallbacks();

        if (trimmer != null) {
            // The trimmer is released and cleared only if it was bound.
            trimmer.release();
            trimmer.clear();
        }

        super.onDestroy();
    }

    @Override
    protected void permissionDenied() {
        onBackPressed();
    }

    @Override
    protected void permissionGranted() {

        // save action
        findViewById(R.id.action_save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                trimmer.save();
            }
        });

        final String path = FilePathUtils.resolveIntentPath(this);
        if (path == null) {
            onBackPressed();
            return;
        }
        // A duration extra is used as given. A missing extra, or one that is 0, falls through to
        // reading the file.
        if (getIntent().hasExtra("duration"))
            duration = getIntent().getExtras().getLong("duration");

        if (duration == 0) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                // A null or non-numeric metadata value throws here. The catch then tries
                // MediaPlayer.create, and a failure there, such as a null player, is caught and
                // only printed, so the duration stays 0.
                duration = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever
                        .METADATA_KEY_DURATION));
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    MediaPlayer mediaPlayer = MediaPlayer
                            .create(getApplicationContext(), Uri.fromFile(new File(path)));
                    duration = mediaPlayer.getDuration();
                    mediaPlayer.release();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } finally {
                // The retriever is released on every path; from API 29 release() may throw.
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // If neither source gave a length, the user sees a toast and the screen goes back.
        if (duration == 0) {
            Toast.makeText(
                    getApplicationContext(),
                    R.string.error_load_video,
                    Toast.LENGTH_SHORT).show();
            onBackPressed();
            return;
        }

        // The duration is cast to int milliseconds, which covers up to about 24 days.
        trimmer.setMaxDuration((int) duration);
        trimmer.setVideoURI(Uri.fromFile(new File(path)));
        trimmer.setVideoInformationVisibility(true);

        trimmer.setOnTrimVideoListener(new HgLVideoTrimmer.OnTrimVideoListener() {
            @Override
            public void onTrimStarted() {
            }

            @Override
            public void onTrim(final int start, final int end, long exportSize, String target) {
                // The task's title is the target's file name without its extension; for example,
                // clip.mp4 becomes clip.
                String name = MediaUtils.removeExtension(new File(target).getName());

                // check conversion and return if necessary
                if (!MediaUtils.checkConversionAllowed(TrimVideoActivity.this))
                    return;

                // The max is exportSize / 1000 in integer division. For example, 2,500,000 gives
                // 2500, but anything under 1000 gives 0, so those exports switch to style 0 and
                // larger ones back to 1.
                progressDialog.setProgressStyle(exportSize < 1000 ? 0 : 1);
                // The progress is reset before the new max is set, so an earlier save's value does
                // not show.
                progressDialog.setProgressQuietly(0);
                progressDialog.setMax((int) (exportSize / 1000));

                progressDialog.show();
                // Save stays disabled until onSuccess or onFailure enables it again.
                findViewById(R.id.action_save).setEnabled(false);

                // The task receives the dialog's max, so its progress counts in the same units.
                // start and end come straight from the trimmer's range.
                taskHandler = Groundy.create(TrimVideoTask.class)
                        .callback(callbacks)
                        .arg("title", name)
                        .arg("max", progressDialog.getMax())
                        .arg("input", path)
                        .arg("start", start)
                        .arg("end", end)
                        .arg("expectedSize", exportSize)
                        .arg("output", target)
                        .queueUsing(TrimVideoActivity.this);
            }

            @Override
            public void onError(String message) {
                Log.e("OnTrim", "onError");
                progressDialog.dismiss();
                // The failure dialog is posted with runOnUiThread, so it is built on the main
                // thread whichever thread calls onError.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(TrimVideoActivity.this)
                                .setTitle(R.string.alert_title_failure)
                                .setMessage(getString(R.string.save_error_convert))
                                .setPositiveButton("OK", null)
                                .create().show();
                    }
                });
            }
        });
    }
}
