/*
 * Previews a video and converts its audio track into an audio file, using a background Groundy
 * task. Setup waits for the storage permission: permissionGranted resolves the input path and
 * reads the duration, the audio-track flag, the title and the source audio bitrate, then binds the
 * VideoView preview. The save button runs startSave, which sizes the progress dialog from an
 * estimated output size, and then queueConvertTask, which hands the task its arguments.
 * groundyCallback receives the task's progress, success and failure events. Tag, cover and
 * encoding choices live in shared state: the tags map, coverFile/hasCover, and the static index
 * fields of FfmpegArgs, which onCreate resets to defaults.
 */
package incredible.apps.mp3videoconverter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;
import com.telly.groundy.Groundy;
import com.telly.groundy.TaskHandler;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnProgress;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

import incredible.apps.mp3videoconverter.conversion.AdSettings;
import incredible.apps.mp3videoconverter.conversion.FfmpegArgs;
import incredible.apps.mp3videoconverter.conversion.FilePathUtils;
import incredible.apps.mp3videoconverter.conversion.MediaUtils;
import incredible.apps.mp3videoconverter.conversion.ThemeHelper;
import incredible.apps.mp3videoconverter.conversion.VideoRequestHandler;
import incredible.apps.mp3videoconverter.pro.R;
import incredible.apps.mp3videoconverter.task.AudioConvertTask;
import incredible.apps.mp3videoconverter.video.VideoController;
import incredible.inclib.processvideo.Incredibletool;

import java.io.File;
import java.util.HashMap;

/**
 * Acts as the VideoController's MediaPlayerControl, so the on-screen controller drives playback
 * through the overrides below, which forward to videoView.
 */
public class VideoMp3ConvertActivity extends BaseLicensedActivity implements VideoController.MediaPlayerControl {

    /**
     * Tag keys are "title", "author", "album" and "genre", filled only by the tag dialog's OK
     * button. The map is emptied on cancel and for non-pro users, and is sent to the task under
     * two argument keys.
     */
    private HashMap<String, String> tags = new HashMap<>();
    /**
     * Milliseconds. The intent extra "duration" sets it first, a non-zero metadata duration
     * overrides it, and the prepared MediaPlayer fills it only if it is still 0.
     */
    private long duration = 0;
    private VideoView videoView;
    private ImageView playIcon;
    private FrameLayout surfaceLayout;
    private Spinner formatSpinner;
    private TextView advanceText;
    private String inputPath;
    private EditText titleEdit;
    private VideoController mediaController;
    private ProgressDialog progressDialog;
    private String audioTitle;
    /**
     * Set only when a cropped image file exists or coverFile is already set. Together with
     * coverFile and format position 0, it decides whether "coverArt" is passed to the task.
     */
    private boolean hasCover = false;
    private boolean hasAudioTrack = true;
    private File coverFile;
    private TaskHandler taskHandler;
    /**
     * Spinner text colour is chosen once from the app theme and applied by every adapter's
     * getView.
     */
    private int textColor = VideoApp.lightTheme ? Color.BLACK : Color.WHITE;
    /**
     * Same colour as textColor at 0x80 alpha, i.e. about half transparent; used for the disabled
     * advanced-options link.
     */
    private int disabledTextColor = VideoApp.lightTheme ? 0x80000000 : 0x80FFFFFF;
    /**
     * Source audio bitrate reported by Incredibletool. It is 0 when unknown or when the lookup
     * throws, which makes startSave fall back to an indeterminate progress style for formats other
     * than position 0.
     */
    private int audioBitrate = 0;
    /**
     * Estimated output size used to size the progress bar; startSave and the advanced dialog
     * overwrite it, and it is otherwise kept between saves.
     */
    private long expectedSize = 0;
    /**
     * Non-null only while the advanced tag layout (format position 0) is the latest tag dialog, so
     * onCoverPicked can update its cover widgets.
     */
    private AlertDialog tagDialog;
    private View tagView;
    
    /**
     * Turns an empty field into null so callers skip the put and leave any earlier tag value in
     * place.
     */
    public static String getTextOrNull(EditText editText) {
        return editText.getText().toString().isEmpty() ? null : editText.getText().toString();
    }

    /**
     * Handles the crop result. It is applied only if the advanced tag dialog is still on screen;
     * otherwise the cropped image is dropped and hasCover is unchanged. A null or missing file
     * resets the dialog to the "add cover" state.
     */
    private void onCoverPicked(int resultCode, Intent result) {
        if (resultCode == RESULT_OK
                && tagView != null && tagDialog != null
                && tagDialog.isShowing()) {
            hasCover = true;
            coverFile = Crop.getFromMediaUri(getApplicationContext(), Crop.getOutput(result));
            final View addBtn = tagView.findViewById(R.id.ib_add_cover);
            final View delBtn = tagView.findViewById(R.id.ib_delete_cover);
            final View editBtn = tagView.findViewById(R.id.ib_edit_cover);
            final ImageView imageView = (ImageView) tagView.findViewById(R.id.im_cover);
            if (coverFile != null && coverFile.exists()) {
                hasCover = true;
                imageView.setVisibility(View.VISIBLE);
                delBtn.setVisibility(View.VISIBLE);
                editBtn.setVisibility(View.VISIBLE);
                addBtn.setVisibility(View.GONE);
                Picasso.with(this.getApplicationContext()).load(coverFile).fit().into(imageView);
            } else {
                hasCover = false;
                imageView.setVisibility(View.GONE);
                delBtn.setVisibility(View.GONE);
                editBtn.setVisibility(View.GONE);
                addBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * resultCode 0 means success: the title field is refreshed and the user is offered playback of
     * outputPath. Any other code shows the generic conversion error.
     */
    private void onSaveFinished(int resultCode, final String outputPath, long startTime) {
        progressDialog.dismiss();
        AlertDialog dialog;
        Window window;
        ColorDrawable colorDrawable;
        if (resultCode == 0) {
            // Re-resolves the .mp3 output name for the current title and writes it back to the
            // title field, so the field shows what MediaUtils.convertedMp3File now returns.
            loadTitleFromFile();
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_success)
                    .setMessage(getString(R.string.save_success_convert))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Request code 34 is not matched in onActivityResult, so returning
                            // from the player takes the title-refresh branch there.
                            startActivityForResult(
                                    new Intent(VideoMp3ConvertActivity.this,
                                            AudioPlayer.class)
                                            .putExtra("is_video", false).putExtra("result_file", outputPath),
                                    34);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .create();
            window = dialog.getWindow();
            colorDrawable = new ColorDrawable(ThemeHelper.getBackgroundColor());
        } else {
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_failure)
                    .setMessage(getString(R.string.save_error_convert))
                    .setPositiveButton(android.R.string.ok, null).create();
            window = dialog.getWindow();
            colorDrawable = new ColorDrawable(ThemeHelper.getBackgroundColor());
        }
        // Both branches assigned window and colorDrawable, so either dialog gets the theme
        // background before it is shown.
        window.setBackgroundDrawable(colorDrawable);
        dialog.show();
    }

    /**
     * Fits the video inside surfaceLayout while keeping its aspect ratio. A 1920x1080 video (1.78)
     * in a 1080x1200 frame (0.9) is wider, so it gets 1080x607. A 720x1280 video (0.5625) in a
     * 1080x600 frame (1.8) gets 337x600.
     */
    private void adjustVideoLayout(MediaPlayer mp) {
        float videoAspectRatio = (float) mp.getVideoWidth() / mp.getVideoHeight();
        int frameWidth = surfaceLayout.getWidth();
        int frameHeight = surfaceLayout.getHeight();
        float frameAspectRatio = (float) frameWidth / frameHeight;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        lp.gravity = Gravity.CENTER;

        if (videoAspectRatio > frameAspectRatio) {
            lp.width = frameWidth;
            lp.height = (int) (frameWidth / videoAspectRatio);
        } else {
            lp.width = (int) (videoAspectRatio * frameHeight);
            lp.height = frameHeight;
        }
        // Last fallback for the duration, used only when neither the intent extra nor the file
        // metadata gave a non-zero value.
        if (duration == 0) {
            duration = mp.getDuration();
        }
        videoView.setLayoutParams(lp);
        // The play icon appears only after preparation, so tapping it before then does nothing
        // visible.
        playIcon.setVisibility(View.VISIBLE);
    }

    private void startCrop(Uri source) {
        // The crop output always goes to the same cache file "cropped", so each crop replaces the
        // previous one. The result comes back through onActivityResult with Crop.REQUEST_CROP.
        Crop.of(source, Uri.fromFile(new File(getCacheDir(), "cropped"))).asSquare().start(this);
    }

    /**
     * Keeps the play icon in step with the VideoView state: it is shown while paused and hidden
     * while playing.
     */
    private void togglePlayback() {
        if (videoView.isPlaying()) {
            playIcon.setVisibility(View.VISIBLE);
            videoView.pause();
        } else {
            playIcon.setVisibility(View.GONE);
            videoView.start();
        }
    }

    private void showNoAudioError() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.alert_title_failure)
                .setMessage(getString(R.string.no_audio_error_message))
                .setPositiveButton(android.R.string.ok, null).create();
        dialog.getWindow()
                .setBackgroundDrawable(new ColorDrawable(ThemeHelper.getBackgroundColor()));
        dialog.show();
    }

    /**
     * Configures the progress dialog from a size estimate, then shows it and queues the task.
     * Order matters: queueConvertTask reads progressDialog.getMax() as the "max" argument.
     */
    private void startSave() {

        playIcon.setVisibility(View.VISIBLE);
        // style 0 shows an indeterminate spinner, style 1 a progress bar up to the expected size
        progressDialog.setProgressStyle(0);
        // When conversion is not allowed, nothing is queued and the progress dialog is never
        // shown.
        if (!MediaUtils.checkConversionAllowed(this)) {
            return;
        }
        // Format position 0 estimates the size from the bitrate chosen in the advanced options;
        // other formats use the source audio bitrate.
        if (formatSpinner.getSelectedItemPosition() == 0) {
            int bitrate = FfmpegArgs.bitrates[FfmpegArgs.bitrateIndex];
            // Integer arithmetic, with the duration truncated to whole seconds. Bitrate 128 and
            // duration 180000 ms give 128*180/8*1024 = 2949120, so the max is 2949. Clips under
            // one second give 0, and the dialog stays indeterminate.
            expectedSize = bitrate * (duration / 1000) / 8 * 1024;
            if (expectedSize <= 1024) {
                progressDialog.setProgressStyle(0);
            } else {
                Log.e("expected filesize" + expectedSize, bitrate + " " + duration);
                progressDialog.setProgressStyle(1);
                progressDialog.setProgressQuietly(0);
                // The bar counts in units of 1000 of expectedSize, which keeps the int max small.
                progressDialog.setMax((int) ((expectedSize) / 1000));
            }
        } else {
             // An unknown source bitrate leaves expectedSize at whatever an earlier save or the
             // advanced dialog stored; the check below still reads that value.
             if (audioBitrate <= 0) {
                 progressDialog.setProgressStyle(0);
             } else {
                 expectedSize = audioBitrate * (duration / 1000) / 8 * 1024;
                 Log.e("expected filesize" + expectedSize, audioBitrate + " " + duration);
                 progressDialog.setProgressStyle(1);
                 progressDialog.setProgressQuietly(0);
                 progressDialog.setMax((int) ((expectedSize) / 1000));
             }
         }
        // Final guard: any estimate below 2000 shows the spinner, whichever branch set it.
        if (expectedSize < 2000) {
            progressDialog.setProgressStyle(0);
        }
        // Stops the preview so playback does not continue behind the modal dialog.
        if (videoView.isPlaying()) {
            videoView.pause();
            playIcon.setVisibility(View.VISIBLE);
        }
        progressDialog.show();
        queueConvertTask();
    }

    /**
     * Builds the task request. The output extension comes from FfmpegArgs.extensions at the
     * spinner position; for example, ".mp3" is passed to resolveOutputPath when that entry is
     * "mp3".
     */
    private void queueConvertTask() {
        audioTitle = titleEdit.getText().toString();
        String path;
        int selectedPos = formatSpinner.getSelectedItemPosition();
        path = resolveOutputPath("." + FfmpegArgs.extensions[selectedPos]);
        Groundy groundy = Groundy.create(AudioConvertTask.class)
                .callback(groundyCallback)
                .arg("title", audioTitle)
                .arg("duration", duration)
                .arg("selectedPos", selectedPos)
                .arg("expectedSize", expectedSize)
                .arg("max", progressDialog.getMax())
                .arg("addCover", hasCover)
                .arg("input", inputPath).arg("meta", tags)
                .arg("HashMap", tags)
                .arg("output", path);
        // Cover art is attached only for format position 0, and only when a cover is both flagged
        // and present.
        if (coverFile != null && selectedPos == 0 && hasCover) {
            groundy.arg("coverArt", coverFile.getAbsolutePath());
        }
        // The handler is kept so the dialog button can push the task to the background and
        // onDestroy can detach callbacks.
        taskHandler = groundy.queueUsing(this);
        // Disabled until onSuccess or onFailure re-enables it, so only one conversion is queued
        // from this screen at a time.
        findViewById(R.id.action_save).setEnabled(false);
    }

    @Override
    protected void onPause() {
        // Pauses the preview and hides the controller when the activity leaves the foreground, but
        // only if it was playing.
        if (mediaController != null && isPlaying()) {
            pause();
            mediaController.hideControls();
        }
        super.onPause();
    }

    @Override
    public void pause() {
        if (videoView != null) {
            videoView.pause();
            playIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getDuration() {
        // Each MediaPlayerControl query returns 0 or false until videoView is bound, so the
        // controller can poll safely during setup.
        if (videoView != null) {
            return videoView.getDuration();
        }
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if (videoView != null) {
            return videoView.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public void seekTo(int pos) {
        if (videoView != null) {
            videoView.seekTo(pos);
        }
    }

    @Override
    public boolean isPlaying() {
        if (videoView != null) {
            return videoView.isPlaying();
        }
        return false;
    }

    @Override
    public int getBufferPercentage() {
        if (videoView != null) {
            return videoView.getBufferPercentage();
        }
        return 0;
    }

    /**
     * Only play() writes this flag, resetting it to false; isPaused reports it to the controller.
     */
    boolean paused = false;

    @Override
    public boolean canSeekBackward() {
        // The controller is told seeking is unavailable in both directions.
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void play() {
        if (videoView != null) {
            videoView.start();
            playIcon.setVisibility(View.GONE);
            paused = false;
        }
    }

    /**
     * Fullscreen requests from the controller are ignored; the preview stays inside surfaceLayout.
     */
    @Override
    public void setFullscreen(boolean fullscreen) {

    }

    /**
     * format must include the leading dot. The base name comes from the title field and the
     * directory from the input file, both via MediaUtils.convertedMp3File.
     */
    public String resolveOutputPath(String format) {
        String name = titleEdit.getText().toString();
        return MediaUtils.convertedMp3File(new File(inputPath), name, format).getAbsolutePath();
    }

    /**
     * Always resolves with ".mp3", whatever format is selected, then puts the resolved base name
     * back into the title field and audioTitle.
     */
    public void loadTitleFromFile() {
        File output = new File(resolveOutputPath(".mp3"));
        audioTitle = MediaUtils.removeExtension(output.getName());
        titleEdit.setText(audioTitle);
    }

    /**
     * Format position 0 gets the layout with cover controls and is remembered in
     * tagDialog/tagView; other formats get the plain tag layout.
     */
    public void showTagEditor() {
        boolean isAdvance = (formatSpinner.getSelectedItemPosition() == 0);
        final LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(isAdvance ? R.layout.dialod_edit_tag2
                : R.layout.dialod_edit_tag, null);
        final EditText titleEt = (EditText) view.findViewById(R.id.et_title);
        final EditText authorEt = (EditText) view.findViewById(R.id.et_artist);
        final EditText albumEt = (EditText) view.findViewById(R.id.et_album);
        final Spinner genreSp = (Spinner) view.findViewById(R.id.sp_genre);
        // The labels are localized strings in the same order as FfmpegArgs.genreNames, which holds
        // the values actually stored in tags.
        String[] genreLabels = new String[FfmpegArgs.genreStringIds.length];
        int i = 0;
        for (Integer stringId : FfmpegArgs.genreStringIds) {
            genreLabels[i] = getString(stringId);
            i++;
        }
        if (isAdvance) {
            // A cover picked in an earlier dialog survives reopening.
            if (coverFile != null) {
                hasCover = true;
            }
            final View addBtn = view.findViewById(R.id.ib_add_cover);
            final View delBtn = view.findViewById(R.id.ib_delete_cover);
            final View editBtn = view.findViewById(R.id.ib_edit_cover);
            final ImageView imageView = (ImageView) view.findViewById(R.id.im_cover);
            if (hasCover) {
                imageView.setVisibility(View.VISIBLE);
                delBtn.setVisibility(View.VISIBLE);
                editBtn.setVisibility(View.VISIBLE);
                addBtn.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.GONE);
                delBtn.setVisibility(View.GONE);
                editBtn.setVisibility(View.GONE);
                addBtn.setVisibility(View.VISIBLE);
            }
            // Both the add and the edit buttons start the same chain: REQUEST_PICK leads to
            // startCrop, and REQUEST_CROP leads to onCoverPicked.
            addBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Crop.pickImage(VideoMp3ConvertActivity.this);
                }
            });

            delBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing both fields keeps queueConvertTask from attaching a cover.
                    coverFile = null;
                    hasCover = false;
                    imageView.setVisibility(View.GONE);
                    delBtn.setVisibility(View.GONE);
                    editBtn.setVisibility(View.GONE);
                    addBtn.setVisibility(View.VISIBLE);
                }
            });
            // Without a chosen cover, the preview loads the input through Picasso's
            // VideoRequestHandler scheme; hasCover stays false, so that image is not sent as cover
            // art.
            if (coverFile != null) {
                Picasso.with(this.getApplicationContext()).load(coverFile).fit().into(imageView);
            } else {
                Picasso.with(getApplicationContext())
                        .load(VideoRequestHandler.scheme + ":" + inputPath)
                        .into(imageView);
            }
            editBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Crop.pickImage(VideoMp3ConvertActivity.this);
                }
            });
        }
        // Overrides both views so the spinner text and its dropdown rows follow the theme colour,
        // since the application context is used here.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getApplicationContext(),
                R.layout.simple_dropdown_item_1line, android.R.id.text1, genreLabels) {
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                if (v != null) {
                    if (v instanceof TextView) {
                        ((TextView) v).setTextColor(textColor);
                    }
                }
                return v;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v != null) {
                    if (v instanceof TextView) {
                        ((TextView) v).setTextColor(textColor);
                    }
                }
                return v;
            }
        };
        adapter.setDropDownViewResource(R.layout.simple_dropdown_item_1line);
        genreSp.setAdapter(adapter);
        // Fields are prefilled only after an earlier OK stored tags. Otherwise they start empty
        // and the genre spinner stays at 0.
        if (tags.size() > 0) {
            titleEt.setText(tags.get("title"));
            authorEt.setText(tags.get("author"));
            albumEt.setText(tags.get("album"));
            String genre = tags.get("genre");
            if (genre != null) {
                // The search starts at 1 because index 0 stands for "no genre" (OK stores nothing
                // for 0). If "genre" equals genreNames[3], 3 is selected; if nothing matches, si
                // ends at the length and 0 is selected.
                int si = 1;
                for (; si < FfmpegArgs.genreStringIds.length; si++) {
                    if (FfmpegArgs.genreNames[si].equals(genre)) {
                        break;
                    }
                }
                if (si < FfmpegArgs.genreStringIds.length) {
                    genreSp.setSelection(si);
                } else {
                    genreSp.setSelection(0);
                }
            } else {
                genreSp.setSelection(0);
            }
        }
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_title_tag)
                .setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Blank fields are skipped, so a value saved earlier stays in tags.
                        String text = getTextOrNull(titleEt);
                        if (text != null) {
                            audioTitle = text;
                            tags.put("title", text);
                        }
                        text = getTextOrNull(authorEt);
                        if (text != null) {
                            tags.put("author", text);
                        }
                        text = getTextOrNull(albumEt);
                        if (text != null) {
                            tags.put("album", text);
                        }
                        int selPos = genreSp.getSelectedItemPosition();
                        if (selPos > 0) {
                            tags.put("genre", FfmpegArgs.genreNames[selPos]);
                        }
                        // tag editing is a pro feature
                        if (!VideoApp.isPro && tags.size() > 0) {
                            tags.clear();
                            new AdSettings(VideoMp3ConvertActivity.this).showProDialog(1);
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel clears every tag, including those saved by an earlier OK.
                        tags.clear();
                    }
                }).create();
        // For the plain layout the references are cleared, so a late crop result cannot touch a
        // dialog without cover widgets.
        if (isAdvance) {
            tagDialog = dialog;
            tagView = view;
        }else{
            tagDialog = null;
            tagView = null;
        }
        // Showing is posted to the UI thread after the window background is set to the theme
        // colour.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(ThemeHelper.getBackgroundColor()));
                dialog.show();
            }
        });
    }

    /**
     * Edits the static FfmpegArgs sample rate, channel and bitrate indices. The spinners open on
     * the current values, so choices confirmed earlier carry over.
     */
    public void showAdvancedOptions() {
        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_covert_advance, null);
        final Spinner sampleRateSp = (Spinner) view.findViewById(R.id.sp_frequency);
        final Spinner channelSp = (Spinner) view.findViewById(R.id.sp_channel);
        final Spinner bitrateSp = (Spinner) view.findViewById(R.id.sp_bitrate);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getApplicationContext(),
                R.layout.simple_dropdown_item_1line, android.R.id.text1, FfmpegArgs.sampleRateNames) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v != null) {
                    if (v instanceof TextView) {
                        ((TextView) v).setTextColor(textColor);
                    }
                }
                return v;
            }
        };
        sampleRateSp.setAdapter(adapter);
        adapter = new ArrayAdapter<String>(this.getApplicationContext(),
                R.layout.simple_dropdown_item_1line, android.R.id.text1, FfmpegArgs.channelNames) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v != null) {
                    if (v instanceof TextView) {
                        ((TextView) v).setTextColor(textColor);
                    }
                }
                return v;
            }
        };
        channelSp.setAdapter(adapter);
        adapter = new ArrayAdapter<String>(this.getApplicationContext(),
                R.layout.simple_dropdown_item_1line, android.R.id.text1, FfmpegArgs.bitrateNames) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v != null) {
                    if (v instanceof TextView) {
                        ((TextView) v).setTextColor(textColor);
                    }
                }
                return v;
            }
        };
        bitrateSp.setAdapter(adapter);
        channelSp.setSelection(FfmpegArgs.channelIndex);
        sampleRateSp.setSelection(FfmpegArgs.sampleRateIndex);
        bitrateSp.setSelection(FfmpegArgs.bitrateIndex);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_advance).setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK stores the three positions as the global indices that later
                        // conversions read.
                        FfmpegArgs.bitrateIndex = bitrateSp.getSelectedItemPosition();
                        FfmpegArgs.sampleRateIndex = sampleRateSp.getSelectedItemPosition();
                        FfmpegArgs.channelIndex = channelSp.getSelectedItemPosition();
                        int bitrate = FfmpegArgs.bitrates[FfmpegArgs.bitrateIndex];
                        long dur = duration / 1000;
                        // 128 at 180 s gives 128*180/8*1000 = 2880000. For format position 0,
                        // startSave recomputes this at save time.
                        expectedSize = bitrate * dur / 8 * 1000;
                        Log.e("expected filesize" + expectedSize, bitrate + " " + dur);
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel does not just close the dialog: it resets all three indices to
                        // the same defaults onCreate sets, discarding earlier OK choices.
                        FfmpegArgs.sampleRateIndex = 3;
                        FfmpegArgs.channelIndex = 0;
                        FfmpegArgs.bitrateIndex = 1;
                    }
                }).create();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(ThemeHelper.getBackgroundColor()));
                dialog.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // The crop's result is handled as a cover result. Every other code, including the player
        // opened with 34, goes to the title refresh below.
        if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
            // A successful pick goes straight into a square crop; a cancelled pick is not
            // REQUEST_CROP, so it falls to the last branch.
            startCrop(result.getData());
        } else if (requestCode == Crop.REQUEST_CROP) {
            onCoverPicked(resultCode, result);
        } else {
            // The title is refreshed only if an .mp3 or .m4a already exists for the suffixed
            // title.
            if (MediaUtils.fileExists(MediaUtils.appendConvertSuffix(audioTitle), ".mp3")
                    || MediaUtils.fileExists(MediaUtils.appendConvertSuffix(audioTitle), ".m4a")) {
                loadTitleFromFile();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When the screen was not opened with a "result_file" extra, back also opens MainActivity
        // with FLAG_ACTIVITY_CLEAR_TOP.
        if (!getIntent().hasExtra("result_file")) {
            startActivity(new Intent(this, MainActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Detaches groundyCallback so task events are not delivered to the destroyed activity.
        if (taskHandler != null) {
            taskHandler.clearCallbacks();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_convert);
        videoView = (VideoView) findViewById(R.id.video_loader);
        surfaceLayout = (FrameLayout) findViewById(R.id.layout_surface_view);
        playIcon = (ImageView) findViewById(R.id.icon_video_play);
        formatSpinner = (Spinner) findViewById(R.id.sp_format);
        advanceText = (TextView) findViewById(R.id.action_advance);
        // Lists the output formats; the selected position indexes FfmpegArgs.extensions in
        // queueConvertTask and decides the tag layout and cover support.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getApplicationContext(),
                R.layout.simple_dropdown_item_1line, android.R.id.text1, FfmpegArgs.formatNames) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v != null) {
                    if (v instanceof TextView) {
                        ((TextView) v).setTextColor(textColor);
                    }
                }
                return v;
            }
        };
        formatSpinner.setAdapter(adapter);
        mediaController = new VideoController.Builder(this, this)
                .setPauseIcon(R.drawable.ic_media_pause)
                .setPlayIcon(R.drawable.ic_media_play)
                .attachTo(surfaceLayout);
        // Starts disabled; the spinner's first selection event then enables it for every position
        // except 1.
        advanceText.setEnabled(false);
        advanceText.setTextColor(disabledTextColor);
        final int accentColor = ThemeHelper.getAccentColor(this);
        formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                advanceText.setEnabled((position != 1));
                advanceText.setTextColor((position != 1) ? accentColor : disabledTextColor);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        advanceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAdvancedOptions();
            }
        });
        // Not cancelable by back or outside taps. Its button only hides the dialog and asks the
        // handler to keep the task running in the background.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(0);
        progressDialog.setMessage(getString(R.string.progress_dialog_saving));
        progressDialog.setCancelable(false);
        progressDialog
                .setOnButtonClickListener(new ProgressDialog.OnButtonClickListener() {
                    @Override
                    public void onButtonClick() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (taskHandler != null) {
                            taskHandler.pushtoBackground(getApplicationContext(), true);
                        }
                    }
                });
        titleEdit = (EditText) findViewById(R.id.title_audio_cutter);
        findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                onBackPressed();
            }
        });
        findViewById(R.id.action_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTagEditor();
            }
        });
        // Setup that needs the input file waits for permissionGranted or permissionDenied.
        checkStoragePermission();
        // Resets the global encoder defaults for each new screen, since FfmpegArgs keeps them in
        // static fields.
        FfmpegArgs.sampleRateIndex = 3;
        FfmpegArgs.channelIndex = 0;
        FfmpegArgs.bitrateIndex = 1;
    }

    @Override
    protected void permissionDenied() {
        onBackPressed();
    }

    @Override
    protected void permissionGranted() {
        // A null path means there is nothing to convert, so the screen closes through
        // onBackPressed.
        inputPath = FilePathUtils.resolveIntentPath(this);
        if (inputPath == null) {
            onBackPressed();
            return;
        }

        findViewById(R.id.action_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSave();
            }
        });
        if (getIntent().hasExtra("duration")) {
            duration = getIntent().getExtras().getLong("duration");
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(inputPath);
            // If the duration key is missing, parseLong throws. The catch then skips the audio and
            // title reads, leaving hasAudioTrack true and audioTitle unset.
            long metadataDuration = Long.parseLong(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION));
            // A non-zero metadata duration always wins over the intent extra.
            if (metadataDuration != 0 && (duration == 0 || metadataDuration != duration)) {
                duration = metadataDuration;
            }
            String hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            // The key is there ("yes") only when the file has an audio track.
            hasAudioTrack = "yes".equalsIgnoreCase(hasAudio);
            audioTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Released in finally so the retriever is freed even when reading fails; errors
                // from release are ignored.
                retriever.release();
            } catch (Exception e) {
                // ignore
            }
        }
        try{
            // Any exception leaves the bitrate at 0, which startSave treats as unknown.
            audioBitrate = Incredibletool.getAudioBitrate(inputPath);
            System.out.println("audioBitrate" + audioBitrate);
        }catch (Exception e){
            audioBitrate = 0;
        }
        // Falls back to the file name without its extension when the metadata has no title.
        if (audioTitle == null) {
            audioTitle = MediaUtils.removeExtension(new File(inputPath).getName());
        }
        // The suffixed title is written first; loadTitleFromFile then replaces it with the name
        // resolved for the .mp3 output.
        titleEdit.setText(MediaUtils.appendConvertSuffix(audioTitle));
        loadTitleFromFile();
        videoView
                .setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {

                        // Returning false lets VideoView apply its default error handling.
                        return false;
                    }
                });

        videoView
                .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Layout and duration can be computed only once the player knows the video
                        // size.
                        adjustVideoLayout(mp);
                        mediaController.showControls();
                    }
                });
        videoView.setVideoURI(Uri.fromFile(new File(inputPath)));

        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        // Returning false lets the touch event reach other handlers after playback is toggled.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                togglePlayback();
                return false;
            }
        });
        // The user is warned, but the save button stays active.
        if(!hasAudioTrack){
            // the video has no audio track to convert
            showNoAudioError();
        }
    }

    private final Object groundyCallback = new Object() {

        @OnProgress(AudioConvertTask.class)
        public void onProgress(@Param("com.telly.groundy.key.PROGRESS") int progress,
                               @Param("_message") String message) {
            if (progressDialog != null && progressDialog.isShowing()) {
                // Progress -1 signals a message-only update; other values move the bar and update
                // its text.
                if (progress == -1) {
                    progressDialog.setMessage(message);
                } else {
                    progressDialog.setProgressWithText(progress, message);
                }
            }
        }

        @OnSuccess(AudioConvertTask.class)
        public void onSuccess(@Param("resultCode") int resultCode,
                              @Param("output") String outputPath,
                              @Param("startTime") long startTime) {
            // The dialog is dismissed before the result dialog is shown, and the save button is
            // re-enabled for the next conversion.
            onSaveFinished(resultCode, outputPath, startTime);
            findViewById(R.id.action_save).setEnabled(true);
        }

        @OnFailure(AudioConvertTask.class)
        public void onFailure(@Param("com.telly.groundy.key.ERROR") String error) {
            // Re-enables saving first, so the button recovers even if showing the error dialog
            // fails.
            findViewById(R.id.action_save).setEnabled(true);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            AlertDialog dialog = new AlertDialog.Builder(VideoMp3ConvertActivity.this)
                    .setTitle(R.string.alert_title_failure)
                    .setMessage(getString(R.string.save_error_convert))
                    .setPositiveButton(android.R.string.ok, null).create();
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(ThemeHelper.getBackgroundColor()));
            dialog.show();
        }
    };

}
