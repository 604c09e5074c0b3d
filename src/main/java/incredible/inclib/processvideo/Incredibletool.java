/*
 * Wraps native FFmpeg-based libraries so callers can run conversion commands and read stream
 * details of media files. process and command build an argument list starting with "ffmpeg" and
 * hand it to the native run method along with a log level. The static getters ask mediaInfo for a
 * JSON description of a file and read a single value from it, sharing a one-entry cache of that
 * JSON. A static initializer loads the native libraries and records on VideoApp whether the device
 * supports them.
 */
package incredible.inclib.processvideo;

import incredible.apps.mp3videoconverter.VideoApp;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Incredibletool {
    // Holds the media info JSON of the most recently queried file only
    private static HashMap<String, String> cachedMediaInfo = new HashMap<>();
    private LogLevel logLevel = LogLevel.FULL;

    public Incredibletool() {
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public int process(String[] args) {
        // Prepends "ffmpeg" so the native side gets a full command line, e.g. {"-i","a.mp4"}
        // becomes {"ffmpeg","-i","a.mp4"}.
        String[] ffmpegArgs = new String[args.length + 1];
        ffmpegArgs[0] = "ffmpeg";
        System.arraycopy(args, 0, ffmpegArgs, 1, args.length);
        return run(this.logLevel.getValue(), ffmpegArgs);

    }

    public static String callVideoDetails(String path) {
        // The arguments ask for quiet output, as JSON, with both the format and the streams
        // sections that the getters below read.
        return mediaInfo(new String[]{"-v", "quiet", "-print_format", "json", "-show_format", "-show_streams", "-i", path});
    }

    /**
     * Uses the first stream whose codec_type is audio and divides its bit_rate by 1024, e.g.
     * 131072 becomes 128. Returns 0 if there is no audio stream or if anything throws, including a
     * missing bit_rate.
     */
    public static int getAudioBitrate(String filePath) {
        String jsonStr;
        if (cachedMediaInfo.containsKey(filePath)) {
            jsonStr = cachedMediaInfo.get(filePath);
        } else {
            jsonStr = callVideoDetails(filePath);
            cachedMediaInfo.clear();
            cachedMediaInfo.put(filePath, jsonStr);
        }

        try {
            JSONObject data = new JSONObject(jsonStr);
            JSONArray streams = data.getJSONArray("streams");
            int n = streams.length();

            if (n > 0) {
                for (int i = 0; i < n; ++i) {
                    JSONObject jobj = streams.getJSONObject(i);
                    if (jobj.has("codec_type") && jobj.getString("codec_type").equalsIgnoreCase("audio")) {
                        return jobj.getInt("bit_rate") / 1024;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Takes the first video stream's duration in seconds and converts it to truncated
     * milliseconds, e.g. 12.3456 becomes 12345. A JSONException returns 0.
     */
    public static long getVideoDuration(String filePath) {
        String jsonStr;
        if (cachedMediaInfo.containsKey(filePath)) {
            jsonStr = cachedMediaInfo.get(filePath);
        } else {
            jsonStr = callVideoDetails(filePath);
            cachedMediaInfo.clear();
            cachedMediaInfo.put(filePath, jsonStr);
        }
        try {
            JSONObject data = new JSONObject(jsonStr);
            JSONArray streams = data.getJSONArray("streams");
            int n = streams.length();

            if (n > 0) {
                for (int i = 0; i < n; ++i) {
                    JSONObject jobj = streams.getJSONObject(i);
                    if (jobj.has("codec_type") && jobj.getString("codec_type").equalsIgnoreCase("video")) {
                        return (long) (jobj.getDouble("duration") * 1000);
                    }
                }
            }
            // A file without a video stream (the audio outputs) has the container's duration.
            return (long) (data.getJSONObject("format").getDouble("duration") * 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public native int run(int logLevel, String[] cmd);

    public static native String mediaInfo(String[] cmd);

    public static int command(String[] cmd) {
        // Each call builds a new instance, so it always runs at the default FULL log level,
        // whatever setLogLevel was given on other instances.
        return new Incredibletool().process(cmd);
    }

    static {
        // Libraries load in the listed order; the first one that fails to link skips the rest, and
        // deviceSupported is true only when all ten load.
        try {
            System.loadLibrary("avcodec");
            System.loadLibrary("avdevice");
            System.loadLibrary("avfilter");
            System.loadLibrary("avformat");
            System.loadLibrary("avutil");
            System.loadLibrary("incredibletool");
            System.loadLibrary("mediainfo");
            System.loadLibrary("postproc");
            System.loadLibrary("swresample");
            System.loadLibrary("swscale");
            VideoApp.deviceSupported=true;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            VideoApp.deviceSupported=false;
        }
    }
}
