package incredible.apps.mp3videoconverter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import incredible.apps.mp3videoconverter.conversion.MediaUtils;

import java.io.File;
import java.io.IOException;

/**
 * AudioPlayer2 over android.media.MediaPlayer. The file is prepared in the constructor, and its
 * title, artist and embedded picture are read once from MediaMetadataRetriever.
 */
public class MediaPlayerWrapper implements AudioPlayer2 {
    private final MediaPlayer mediaPlayer;
    private String title;
    private String artist;
    private Bitmap albumArt;

    public MediaPlayerWrapper(Context context, String path) throws IOException {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(path);
        mediaPlayer.prepare();

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            byte[] picture = retriever.getEmbeddedPicture();
            if (picture != null)
                albumArt = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        } catch (Exception e) {
            // Unreadable tags leave the file name as title and no artist or cover.
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // ignore
            }
        }
        // Without a title tag, "/music/song.mp3" shows as "song".
        if (title == null || title.length() == 0)
            title = MediaUtils.removeExtension(new File(path).getName());
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mediaPlayer.setOnCompletionListener(listener);
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public void start() {
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public void seekTo(int msec) {
        mediaPlayer.seekTo(msec);
    }

    @Override
    public void stop() {
        mediaPlayer.stop();
    }

    @Override
    public void release() {
        mediaPlayer.release();
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getArtist() {
        return artist;
    }

    @Override
    public Bitmap getAlbumArt() {
        return albumArt;
    }
}
