package incredible.apps.mp3videoconverter.view;

import android.graphics.Bitmap;
import android.media.MediaPlayer;

/**
 * The player that MusicPlayerView drives: playback control in milliseconds and the track's title,
 * artist and cover.
 */
public interface AudioPlayer2 {

    void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

    int getDuration();

    int getCurrentPosition();

    boolean isPlaying();

    void start();

    void pause();

    void seekTo(int msec);

    void stop();

    void release();

    String getTitle();

    String getArtist();

    /** The embedded picture, or null when the file has none. */
    Bitmap getAlbumArt();
}
