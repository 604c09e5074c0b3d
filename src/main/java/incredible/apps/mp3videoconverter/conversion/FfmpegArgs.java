/*
 * Builds FFmpeg argument arrays for extracting audio, muxing a video with an audio file, and
 * encoding audio to MP3 through libmp3lame. The display-name arrays and value arrays line up index
 * by index, so one selected index picks both a label and the value sent to FFmpeg. The three
 * mutable static indices are state shared by every caller, and the MP3 builders read them only
 * when called, so they must be set before building. Every builder except muxStreamsToOutputArgs
 * leaves the output path off the array.
 */
package incredible.apps.mp3videoconverter.conversion;

import incredible.apps.mp3videoconverter.pro.R;

/**
 * Constructs FFmpeg command arguments for media conversion operations.
 *
 * Each method returns a String[] array of command arguments.
 *
 * Also holds the static lookup arrays for transform options
 * (genres, audio format names, channels, sample rates, bitrates,
 * file extensions) and the currently selected option indices
 * used by the command builders.
 */
public class FfmpegArgs {

    /**
     * Index 0 is null for an unknown genre, matching genre_unknown at index 0 of genreStringIds;
     * the other entries pair with the resource ids in the same order.
     */
    public final static String[] genreNames = {
            null, "Classical", "Blues", "Country", "Disco",
            "Hip-Hop", "Jazz", "Metal", "Pop", "R&B", "Rap",
            "Rock", "Electronic", "Other"
    };

    public final static Integer[] genreStringIds = {
            R.string.genre_unknown, R.string.genre_classical,
            R.string.genre_blues, R.string.genre_country,
            R.string.genre_disco, R.string.genre_hip_hop,
            R.string.genre_jazz, R.string.genre_metal,
            R.string.genre_pop, R.string.genre_rb,
            R.string.genre_rap, R.string.genre_rock,
            R.string.genre_electronic, R.string.genre_other
    };

    public final static String[] formatNames = {
            "MP3", "AAC"
    };

    /**
     * Lines up with extensions, so the third choice, "AAC (Copy)", maps to "m4a" like plain AAC.
     */
    public final static String[] formatNamesWithCopy = {
            "MP3", "AAC", "AAC (Copy)"
    };

    public final static String[] channelNames = {
            "Stereo", "Mono"
    };

    /**
     * Parallel to channelNames: index 0 (Stereo) gives 2 channels and index 1 gives 1.
     */
    public final static int[] channelCounts = {
            2, 1
    };

    public final static String[] sampleRateNames = {
            "8000Hz", "16000Hz", "22050Hz", "44100Hz", "48000Hz"
    };

    public final static int[] sampleRates = {
            8000, 16000, 22050, 44100, 48000
    };

    public final static String[] bitrateNames = {
            "64kb/s CBR", "128kb/s CBR", "192kb/s CBR",
            "256kb/s CBR", "320kb/s CBR"
    };

    /**
     * These labels, not the display names, go into the command; bitrateIndex 1 gives "128k".
     */
    public final static String[] bitrateLabels = {
            "64k", "128k", "192k", "256k", "320k"
    };

    public final static int[] bitrates = {
            64, 128, 192, 256, 320
    };

    /**
     * With these defaults the MP3 builders produce 44100 Hz, stereo (2 channels) and 128k.
     */
    public static int sampleRateIndex = 3;
    public static int channelIndex = 0;
    public static int bitrateIndex = 1;

    public final static String[] extensions = {"mp3", "m4a", "m4a"};

    /**
     * -y overwrites an existing output, -vn drops the video stream, and -c:a copy keeps the audio
     * stream without re-encoding.
     */
    public static String[] extractAudioArgs(String videoPath) {
        return new String[]{
                "-y",
                "-i", videoPath,
                "-vn",
                "-c:a", "copy"
        };
    }

    /**
     * Input 0 is the video and input 1 the audio; each -map takes all streams of one input, and -c
     * copy muxes them without re-encoding.
     */
    public static String[] muxStreamsArgs(String videoPath, String audioPath) {
        return new String[]{
                "-y",
                "-i", videoPath,
                "-i", audioPath,
                "-c", "copy",
                "-map", "0",
                "-map", "1"
        };
    }

    public static String[] muxStreamsToOutputArgs(String videoPath, String audioPath, String outputPath) {
        return new String[]{
                "-y",
                "-i", videoPath,
                "-i", audioPath,
                "-c", "copy",
                "-map", "0",
                "-map", "1",
                outputPath
        };
    }

    /**
     * Indices 0 to 4 take the constant-bitrate path; with the defaults the result holds "-ab 128k
     * -ar 44100 -ac 2".
     */
    public static String[] buildMp3Args(String audioPath) {
        if (bitrateIndex > 4) {
            return buildMp3VbrArgs(audioPath);
        }
        return new String[]{
                "-y",
                "-i", audioPath,
                "-codec:a", "libmp3lame",
                "-ab", bitrateLabels[bitrateIndex],
                "-ar", "" + sampleRates[sampleRateIndex],
                "-ac", "" + channelCounts[channelIndex]
        };
    }

    /**
     * Same arguments as buildMp3Args, except the bitrate label is passed with -vbr instead of -ab.
     */
    public static String[] buildMp3VbrArgs(String audioPath) {
        return new String[]{
                "-y",
                "-i", audioPath,
                "-codec:a", "libmp3lame",
                "-vbr", bitrateLabels[bitrateIndex],
                "-ar", "" + sampleRates[sampleRateIndex],
                "-ac", "" + channelCounts[channelIndex]
        };
    }
}
