/*
 * Static helpers for a media converter. They pick and create output folders under external
 * storage, build unique output file names for trimmed videos, trimmed audio and converted audio,
 * and format sizes and durations for display. The three name builders share one pattern: strip or
 * keep the extension, add a suffix, then count up a number until no file of that name exists.
 * Other helpers write a video thumbnail to the cache, hand out a cleared temp mp3 path, build
 * FileProvider URIs, check connectivity, and gate conversion on whether GroundyService is running.
 */
package incredible.apps.mp3videoconverter.conversion;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.telly.groundy.GroundyService;

import incredible.apps.mp3videoconverter.VideoApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Formatter;

public class MediaUtils {

    /**
     * Type 0 gives the TrimVideo folder and type 1 TrimMp3; any other value gives ConveredMp3. The
     * folder is created on demand, including missing parents.
     */
    public static File getMediaDirectory(int type) {
        File rootPath = Environment.getExternalStorageDirectory();
        String subDir;
        if (type == 0) {
            subDir = "Video2MP3Converter/TrimVideo";
        } else if (type == 1){
            subDir = "Video2MP3Converter/TrimMp3";
        } else {
            subDir = "Video2MP3Converter/ConveredMp3";
        }
        File directory = new File(rootPath, subDir);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        return directory;
    }

    /**
     * Writes a full-screen frame of the video as a PNG at a fixed path in the app cache, so each
     * call replaces the previous cover. Any failure, including a null bitmap when no frame can be
     * read, is caught and returns null.
     */
    public static File saveVideoThumbnail(Context context, File videoFile) {
        try {
            String thumbnail = context.getCacheDir().getAbsolutePath() + File.separator + "cover" + ".png";
            final File thumbnailFile = new File(thumbnail);
            if (thumbnailFile.exists()) {
                thumbnailFile.delete();
            }

            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(),
                    MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
            FileOutputStream out = new FileOutputStream(thumbnail);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }

            return thumbnailFile;
        } catch (Exception e) {
            return null;
        }
    }

    public static File trimVideoFile(File videoFile) {
        String extension = "";
        // A dot at index 0, as in a hidden name such as .mp4, is not taken as an extension, so the
        // whole name becomes the base.
        int i = videoFile.getName().lastIndexOf('.');
        if (i > 0) {
            extension = videoFile.getName().substring(i);
        }

        String filename = videoFile.getName().substring(0, videoFile.getName().length() - extension.length());
        // movie.mp4 first yields movie_trim_.mp4. If that exists, the loop tries
        // movie_trim__1.mp4, then movie_trim__2.mp4 and so on. The check only finds a free name;
        // no file is created.
        filename = filename + "_trim_";
        String path = Environment.getExternalStorageDirectory() + File.separator + "Video2MP3Converter/TrimVideo" + File.separator + filename + extension;
        File dest = new File(path);
        dest.getParentFile().mkdirs();

        int no = 1;
        while (dest.exists()) {
            String filePath = Environment.getExternalStorageDirectory() + File.separator + "Video2MP3Converter/TrimVideo" + File.separator + filename + "_" + no++ + extension;
            dest = new File(filePath);
        }

        return dest;
    }

    /**
     * Unlike trimVideoFile, the extension comes from ext, which must include its dot. So clip.mp4
     * with .mp3 gives clip_trim.mp3, then clip_trim_1.mp3 on a clash.
     */
    public static File trimMp3File(File videoFile, String ext) {
        String extension = ext;
        String filename = videoFile.getName();
        int i = videoFile.getName().lastIndexOf('.');
        if (i > 0) {
            filename = videoFile.getName().substring(0, i);
        }

        filename = filename + "_trim";
        String path = Environment.getExternalStorageDirectory() + File.separator + "Video2MP3Converter/TrimMp3" + File.separator + filename + ext;
        File dest = new File(path);
        dest.getParentFile().mkdirs();

        int no = 1;
        while (dest.exists()) {
            String filePath = Environment.getExternalStorageDirectory() + File.separator + "Video2MP3Converter/TrimMp3" + File.separator + filename + "_" + no++ + extension;
            dest = new File(filePath);
        }

        return dest;
    }

    public static File convertedMp3File(File videoFile, String outputName, String extension) {
        String filename;
        // A null or empty outputName falls back to the video name plus _convert. A given name is
        // used minus any extension and with no suffix.
        if (outputName == null || outputName.isEmpty()) {
            filename = removeExtension(videoFile.getName());
            filename = filename + "_convert";
        } else {
            filename = removeExtension(outputName);
        }

        String path = Environment.getExternalStorageDirectory() + File.separator + "Video2MP3Converter/ConveredMp3" + File.separator + filename + extension;
        File dest = new File(path);
        dest.getParentFile().mkdirs();

        int no = 1;
        while (dest.exists()) {
            String filePath = Environment.getExternalStorageDirectory() + File.separator + "Video2MP3Converter/ConveredMp3" + File.separator + filename + "_" + no++ + extension;
            dest = new File(filePath);
        }

        return dest;
    }

    /**
     * With si false and 1536 bytes, unit is 1024 and exp is 1, so the prefix is K and 1536 / 1024
     * formats as 1.50 KB. With si true the unit is 1000 and kilo is a lowercase k.
     */
    public static String formatFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";

        // exp counts whole unit steps in bytes, and exp - 1 indexes the prefix string, so 1 maps
        // to kilo.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
        return String.format("%.2f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static String appendConvertSuffix(String name) {
        int i = name.lastIndexOf('.');
        if (i > 0) {
            name = name.substring(0, i);
        }

        return name + "_convert";
    }

    /**
     * Pro users are always allowed. Otherwise conversion is refused while GroundyService is
     * running, and the pro dialog is shown instead.
     */
    public static boolean checkConversionAllowed(Activity activity) {
        if (VideoApp.isPro) {
            return true;
        }

        boolean groundyRunning = isGroundyServiceRunning(activity.getApplicationContext());
        if (groundyRunning) {
            new AdSettings(activity).showProDialog(2);
        }

        return !groundyRunning;
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            // Any exception while querying the service counts as offline.
            return netInfo != null && netInfo.isAvailable() && netInfo.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean fileExists(String filename, String mp3Ext) {
        // Looks only in the converted folder (type 2); mp3Ext must carry its own dot.
        File dir = MediaUtils.getMediaDirectory(2);
        return new File(dir, filename + mp3Ext).exists();
    }

    public static Uri getFileUri(Context context, File file) {
        // The authority is the package name plus .provider. It must match the authority of the
        // FileProvider declared for the app, or getUriForFile throws.
        return FileProvider.getUriForFile(context,
                context.getApplicationContext().getPackageName() + ".provider", file);
    }

    /**
     * Returns the path Temp/temp.mp3 under the app's external files dir after deleting any old
     * file there; the file itself is not created. If the directory is unavailable, the exception
     * is swallowed and null is returned.
     */
    public static File getTempMp3File(final Context context) {
        try {
            String path = context.getExternalFilesDir("Temp").getAbsolutePath() + File.separator + "temp" + ".mp3";
            File tempFile = new File(path);
            if (tempFile.exists()) {
                tempFile.delete();
            }
            return tempFile;

        } catch (Exception e) {
        }

        return null;
    }

    /**
     * 3725000 ms splits into second 3725 % 60 = 5, minute 62 % 60 = 2 and hour 1, giving 1:02:05.
     * Under an hour, the hour field is dropped: 65000 gives 01:05.
     */
    public static String formatDuration(final int duration) {
        final int second = (duration / 1000) % 60;
        final int minute = (duration / (1000 * 60)) % 60;
        final int hour = (duration / (1000 * 60 * 60));

        Formatter mFormatter = new Formatter();
        String formatted = (hour > 0 ? mFormatter.format("%d:%02d:%02d", hour, minute, second) :
                mFormatter.format("%02d:%02d", minute, second)).toString();
        mFormatter.close();
        return formatted;
    }

    /**
     * A path with no dot, or only a leading dot, is returned whole rather than as an empty string.
     * a.mp3 gives mp3.
     */
    public static String getFileExtension(String filePath) {
        String extension = filePath;
        int dot = filePath.lastIndexOf('.');
        if (dot > 0) {
            extension = filePath.substring(dot + 1);
        }

        return extension;
    }

    /**
     * This uses the same split as formatDuration, but under an hour the result still has three
     * fields: 65000 gives 00:01:05 instead of 01:05.
     */
    public static String formatTime(final int duration) {
        final int second = (duration / 1000) % 60;
        final int minute = (duration / (1000 * 60)) % 60;
        final int hour = (duration / (1000 * 60 * 60));

        String formatedTime;
        Formatter mFormatter = new Formatter();

        if (hour > 0) {
            formatedTime = mFormatter.format("%d:%02d:%02d", hour, minute, second).toString();
        } else {
            formatedTime = "00:";
            formatedTime += mFormatter.format("%02d:%02d", minute, second).toString();
        }

        mFormatter.close();

        return formatedTime;
    }

    public static String removeExtension(String filename) {
        int dot = filename.lastIndexOf('.');
        if (dot > 0) {
            filename = filename.substring(0, dot);
        }
        return filename;
    }

    /**
     * Matches by class name against each service ActivityManager reports.
     */
    private static boolean isGroundyServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (GroundyService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
