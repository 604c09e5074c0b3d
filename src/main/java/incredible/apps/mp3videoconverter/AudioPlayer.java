/*
 * Plays one audio file in a MusicPlayerView once storage permission is granted, and closes itself
 * when the track ends. onPostCreate starts the permission check. permissionGranted resolves the
 * path from the launching intent, wraps it in a MediaPlayerWrapper and loads it into the view. A
 * denied permission or a load error goes back instead. The result_file extra decides both what
 * back does and whether an interstitial is requested.
 */
package incredible.apps.mp3videoconverter;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;

import incredible.apps.mp3videoconverter.conversion.AdSettings;
import incredible.apps.mp3videoconverter.conversion.FilePathUtils;
import incredible.apps.mp3videoconverter.pro.R;
import incredible.apps.mp3videoconverter.view.AudioPlayer2;
import incredible.apps.mp3videoconverter.view.MediaPlayerWrapper;
import incredible.apps.mp3videoconverter.view.MusicPlayerView;

public class AudioPlayer extends BaseLicensedActivity {

    private MusicPlayerView musicPlayerView;
    private AudioPlayer2 audioPlayer;

    @Override
    public void onBackPressed() {
        // Without result_file, a back press first brings MainActivity forward with the activities
        // above it cleared, then finishes this one.
        if (!getIntent().hasExtra("result_file"))
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.content_main).setBackgroundResource(VideoApp.lightTheme ? R.drawable.light_background : R.drawable.dark_background);
        musicPlayerView = (MusicPlayerView) findViewById(R.id.mp3_result_jcplayer);
    }

    @Override
    protected void onDestroy() {
        if (musicPlayerView != null)
            musicPlayerView.stopPlayback();
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Player setup waits for the outcome of this check, so nothing is loaded in onCreate.
        checkStoragePermission();
    }

    @Override
    protected void permissionDenied() {
        onBackPressed();
    }

    @Override
    protected void permissionGranted() {
        super.permissionGranted();
        String resultFile = FilePathUtils.resolveIntentPath(this);
        // With no resolvable path there is nothing to play: the screen closes, and the return also
        // skips the interstitial request.
        if (resultFile == null) {
            finish();
            return;
        } else {
            try {
                audioPlayer = new MediaPlayerWrapper(getApplicationContext(), resultFile);
                musicPlayerView.loadTrack(audioPlayer);
                audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Finishing at the end of the track also triggers onDestroy, which stops
                        // the player view.
                        finish();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while opening or loading the file leaves through the same path as a
                // user's back press.
                onBackPressed();
            }
        }
        // The interstitial is only asked for when the screen was opened with result_file.
        if (getIntent().hasExtra("result_file")) {
            new AdSettings(this).showInterstitial();
        }
    }

}
