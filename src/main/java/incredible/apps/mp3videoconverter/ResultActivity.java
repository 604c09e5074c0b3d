/*
 * Plays a video file in a ResizeVideoView with a VideoController overlay, and serves as the
 * controller's PlayerControl. onCreate binds the views, builds the controller and shows the
 * loading view. onPostCreate then checks storage permission. permissionGranted resolves the file
 * path, sets up sharing, loads the URI and registers the listeners, and onPrepared hides the
 * loading view and starts playback. The completed flag is set by onCompletion and cleared on each
 * start. Orientation is switched through the requested orientation. The result_file extra marks a
 * just-saved result, which changes the title, back behaviour and interstitial.
 */
package incredible.apps.mp3videoconverter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import incredible.apps.mp3videoconverter.conversion.AdSettings;
import incredible.apps.mp3videoconverter.conversion.FilePathUtils;
import incredible.apps.mp3videoconverter.conversion.MediaUtils;
import incredible.apps.mp3videoconverter.conversion.ThemeHelper;
import incredible.apps.mp3videoconverter.pro.R;
import incredible.apps.mp3videoconverter.video.ResizeVideoView;
import incredible.apps.mp3videoconverter.video.VideoController;

import java.io.File;

/**
 * The controller reads and drives playback only through the PlayerControl methods below. Each of
 * those methods guards against a null videoView.
 */
public class ResultActivity extends BaseLicensedActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        VideoController.PlayerControl {

    private ImageView playIcon;
    private ResizeVideoView videoView;
    private FrameLayout videoContainer;

    private VideoController controller;
    private View loadingView;

    /**
     * The theme's primary color is kept here so it can be restored on the top bar when the screen
     * returns to portrait.
     */
    private int topbarColor;
    /**
     * True only between onCompletion and the next start, via togglePlayback, start or onPrepared.
     * The controller reads it through isCompleted.
     */
    private boolean completed;

    /**
     * The metrics come from the current default display, so the width and height follow the
     * current orientation. onConfigurationChanged passes them to resize.
     */
    public static int getScreenWidth(Context context) {

        WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        return displayMetrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {

        WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        return displayMetrics.heightPixels;

    }

    /**
     * Unlike pause and start, this method also tells the controller via onPaused or onStarted. It
     * always refreshes the controls afterwards.
     */
    private void togglePlayback() {
        if (videoView.isPlaying()) {
            playIcon.setVisibility(View.VISIBLE);
            videoView.pause();
            controller.onPaused();
        } else {
            playIcon.setVisibility(View.GONE);
            videoView.start();
            completed = false;
            controller.onStarted();
        }

        controller.refreshControls();
    }

    @Override
    public int getBufferPercentage() {
        // Always reports 0 buffering.
        return 0;
    }

    @Override
    public void seekTo(int timeInMillis) {
        if (videoView != null)
            videoView.seekTo(timeInMillis);
    }

    @Override
    public void setControlsVisible(boolean visible) {
        // The top bar fades to 0 or 1 alpha over 300 ms. It is looked up twice, and a missing bar
        // is skipped.
        if (findViewById(R.id.topbar) != null)
            findViewById(R.id.topbar)
                    .animate()
                    .alpha(visible ? 1 : 0)
                    .setDuration(300)
                    .start();
    }

    @Override
    public int getCurrentPosition() {
        if (videoView != null)
            return videoView.getCurrentPosition();
        return 0;
    }

    @Override
    public int getDuration() {
        if (videoView != null)
            return videoView.getDuration();
        return 0;
    }

    @Override
    public boolean isPlaying() {
        if (videoView != null)
            return videoView.isPlaying();
        return false;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    @Override
    public void pause() {
        // Only hides playback and shows the play icon. The controller is not notified, so callers
        // such as the touch listener refresh the controls themselves.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            playIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void start() {
        if (videoView != null) {
            videoView.start();
            // The icon is hidden with INVISIBLE, which keeps its layout space, while
            // togglePlayback uses GONE.
            playIcon.setVisibility(View.INVISIBLE);
            completed = false;
        }
    }

    @Override
    public boolean isLandscape() {
        // This reads the requested orientation, not the actual one. A rotation that was not
        // requested through toggleOrientation reads as not landscape.
        return getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    @Override
    public boolean toggleOrientation() {
        if (isLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // Always reports true after flipping between the portrait and landscape requests.
        return true;
    }

    @Override
    public void onBackPressed() {
        // In landscape, back only returns to portrait and hides the controls, and the press is
        // consumed.
        if (isLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            controller.hideControls();
            return;
        }

        // Without result_file, MainActivity is brought to the front with CLEAR_TOP before this
        // screen finishes.
        if (!getIntent().hasExtra("result_file"))
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

        super.onBackPressed();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        completed = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In landscape the top bar gets color 0x0, which is fully transparent. In portrait it gets
        // the saved theme color again and the controls are shown.
        findViewById(R.id.topbar).setBackgroundColor(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? 0x0 : topbarColor);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            controller.showControls();

        // Gives resize the new screen size together with the view's current size.
        videoView.resize(
                getScreenWidth(this),
                getScreenHeight(this),
                videoView.getWidth(),
                videoView.getHeight());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        topbarColor = ThemeHelper.getPrimaryColor(this);

        playIcon = (ImageView) findViewById(R.id.icon_video_play);

        if (getIntent().hasExtra("result_file"))
            ((TextView) findViewById(R.id.title_audio_cutter)).setText(R.string.video_saved);

        findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        playIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                togglePlayback();
            }
        });

        videoView = (ResizeVideoView) findViewById(R.id.videoSurface);
        videoContainer = (FrameLayout) findViewById(R.id.videoSurfaceContainer);
        loadingView = findViewById(R.id.loading);

        // The controller is attached to the container around the surface and auto-hides. This
        // activity is passed both as context and as PlayerControl.
        controller = new VideoController.Builder(this, this)
                .setPauseIcon(R.drawable.ic_media_pause)
                .setPlayIcon(R.drawable.ic_media_play)
                .setAutoHideEnabled(true)
                .attachTo(videoContainer);

        // The loading view stays up until onPrepared runs.
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs once onCreate has bound every view that permissionGranted and permissionDenied use.
        checkStoragePermission();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts by itself once prepared, with the controls shown and refreshed and
        // completed cleared.
        if (videoView != null) {
            loadingView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            controller.showControls();
            videoView.start();
            controller.onStarted();
            controller.refreshControls();
            completed = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns false. Taps are handled by the video view's touch listener instead.
        return false;
    }

    @Override
    protected void permissionDenied() {
        onBackPressed();
    }

    @Override
    protected void permissionGranted() {
        // A null path sends the user back, and nothing is loaded or wired.
        final String filePath = FilePathUtils.resolveIntentPath(this);
        if (filePath == null) {
            onBackPressed();
            return;
        }

        // share click
        findViewById(R.id.action_share).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                try {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("video/*");

                    // Sharing passes the URI from MediaUtils.getFileUri with a read grant, while
                    // playback below uses Uri.fromFile on the same path.
                    sendIntent.putExtra(Intent.EXTRA_STREAM, MediaUtils
                            .getFileUri(getApplicationContext(), new File(filePath)));

                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(
                            Intent.createChooser(sendIntent, getString(R.string.share_via)));

                } catch (Exception ex) {

                }
            }
        });

        // load the file into the video view
        try {
            // The prepared and completion listeners are registered after the URI is set. Any
            // exception is only printed.
            videoView.setVideoURI(Uri.fromFile(new File(filePath)));
            videoView.setOnPreparedListener(this);
            videoView.setOnCompletionListener(this);
        } catch (java.lang.IllegalArgumentException e) {
            e.printStackTrace();
        } catch (java.lang.SecurityException e) {
            e.printStackTrace();
        } catch (java.lang.IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        videoView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                // In landscape a tap shows or hides the controls. In portrait it toggles between
                // pause and start and then refreshes the controls. Either way it returns false.
                if (controller == null) return false;

                // fullscreen needs toggle controller visiblity
                if (isLandscape()) {
                    controller.toggleControls();
                } else {
                    if (isPlaying()) {
                        pause();
                    } else {
                        start();
                    }
                    controller.refreshControls();
                }
                return false;
            }
        });

        // show interstitial
        if (getIntent().hasExtra("result_file")) {
            // Only screens opened with the result_file extra, as TrimVideoActivity sends after a
            // save, show an interstitial.
            AdSettings adController = new AdSettings(this);
            adController.showInterstitial();
        }
    }
}
