/*
 * Stand-in for the Ringdroid audio editor (com.ringdroid.RingdroidEditActivity), written for this
 * app from its callers: AudioCutterActivity extends it and uses mFilename, mFile, mWaveformView,
 * mMaxPos, mProgressDialog, the save button R.id.action_save and the onSave hook. FileListActivity
 * opens it with the extras result_file (path) and duration (ms).
 */
package com.ringdroid;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import incredible.apps.mp3videoconverter.BaseLicensedActivity;
import incredible.apps.mp3videoconverter.ProgressDialog;
import incredible.apps.mp3videoconverter.conversion.FilePathUtils;
import incredible.apps.mp3videoconverter.conversion.MediaUtils;
import incredible.apps.mp3videoconverter.pro.R;

import java.io.File;

/**
 * Shows the file as a plain track with a start and an end marker. Save hands the chosen range to
 * onSave together with the output path.
 */
public abstract class RingdroidEditActivity extends BaseLicensedActivity {
    protected String mFilename;
    protected File mFile;
    protected WaveformView mWaveformView;
    protected int mMaxPos;
    protected ProgressDialog mProgressDialog;

    private SeekBar mStartMarker;
    private SeekBar mEndMarker;
    private TextView mStartText;
    private TextView mEndText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ringdroid_editor);

        mWaveformView = (WaveformView) findViewById(R.id.ringdroid_waveform);
        mStartMarker = (SeekBar) findViewById(R.id.ringdroid_start_marker);
        mEndMarker = (SeekBar) findViewById(R.id.ringdroid_end_marker);
        mStartText = (TextView) findViewById(R.id.ringdroid_start_time);
        mEndText = (TextView) findViewById(R.id.ringdroid_end_time);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.progress_dialog_saving));

        findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.action_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked();
            }
        });

        // The start marker never passes the end marker, and the end never passes the start.
        mStartMarker.setOnSeekBarChangeListener(new MarkerListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress > mEndMarker.getProgress()) {
                    seekBar.setProgress(mEndMarker.getProgress());
                    return;
                }
                updateMarkers();
            }
        });
        mEndMarker.setOnSeekBarChangeListener(new MarkerListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress < mStartMarker.getProgress()) {
                    seekBar.setProgress(mStartMarker.getProgress());
                    return;
                }
                updateMarkers();
            }
        });

        checkStoragePermission();
    }

    @Override
    protected void permissionDenied() {
        finish();
    }

    @Override
    protected void permissionGranted() {
        super.permissionGranted();
        mFilename = FilePathUtils.resolveIntentPath(this);
        // Nothing to edit without a resolvable path.
        if (mFilename == null) {
            finish();
            return;
        }
        mFile = new File(mFilename);
        ((TextView) findViewById(R.id.title_audio_cutter)).setText(mFile.getName());

        long duration = getIntent().getLongExtra("duration", 0);
        if (duration <= 0)
            duration = readDuration(mFilename);
        mWaveformView.setDuration(duration);
        mMaxPos = mWaveformView.maxPos();

        // The whole file is selected at first.
        mStartMarker.setMax(mMaxPos);
        mEndMarker.setMax(mMaxPos);
        mStartMarker.setProgress(0);
        mEndMarker.setProgress(mMaxPos);
        updateMarkers();
    }

    /**
     * The length in ms from the file's metadata, else from MediaPlayer; 0 when neither can read it.
     */
    private static long readDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (value != null && Long.parseLong(value) > 0)
                return Long.parseLong(value);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // ignore
            }
        }

        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            return player.getDuration();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            player.release();
        }
    }

    private void updateMarkers() {
        int start = mStartMarker.getProgress();
        int end = mEndMarker.getProgress();
        mWaveformView.setSelection(start, end);
        mStartText.setText(MediaUtils.formatDuration((int) (mWaveformView.pixelsToSeconds(start) * 1000)));
        mEndText.setText(MediaUtils.formatDuration((int) (mWaveformView.pixelsToSeconds(end) * 1000)));
    }

    /**
     * The output keeps the input's extension, e.g. "song.mp3" is saved as TrimMp3/song_trim.mp3.
     * The length passed on is whole seconds, truncated.
     */
    private void onSaveClicked() {
        double startTime = mWaveformView.pixelsToSeconds(mStartMarker.getProgress());
        double endTime = mWaveformView.pixelsToSeconds(mEndMarker.getProgress());
        String outPath = MediaUtils.trimMp3File(mFile, "." + MediaUtils.getFileExtension(mFilename))
                .getAbsolutePath();
        onSave(outPath, (long) (endTime - startTime), startTime, endTime);
    }

    /**
     * Saves the range from startTime to endTime (seconds) of mFile to outPath; fileSize is the
     * range's length in whole seconds.
     */
    protected abstract void onSave(String outPath, long fileSize, double startTime, double endTime);

    /** Leaves only onProgressChanged to the markers. */
    private abstract static class MarkerListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
