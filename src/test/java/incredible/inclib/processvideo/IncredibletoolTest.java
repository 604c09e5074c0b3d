/*
 * Calls Incredibletool's static entry points on sample clips in the app's cache directory and
 * checks the results with ffprobe through TestSupport. command returns 0 on success and a nonzero
 * value on failure. The media-info helpers give 0 when there is no audio stream or no file.
 */
package incredible.inclib.processvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import incredible.apps.mp3videoconverter.TestSupport;
import incredible.apps.mp3videoconverter.VideoApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The FFmpeg wrapper through its JNI libraries, which hand on to Debian's ffmpeg and ffprobe. */
@RunWith(RobolectricTestRunner.class)
public class IncredibletoolTest {

    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    @Test
    public void commandConvertsVideoToMp3() throws Exception {
        assertTrue(VideoApp.deviceSupported);
        File video = TestSupport.makeVideo(new File(dir, "in.mp4"), 2, true);
        File mp3 = new File(dir, "out.mp3");

        // Arguments are ffmpeg's command line without the program name; -vn drops the video.
        assertEquals(0, Incredibletool.command(new String[]{"-y", "-i", video.getPath(), "-vn",
                "-codec:a", "libmp3lame", "-ab", "128k", mp3.getPath()}));
        assertEquals("mp3", TestSupport.probe(mp3, "stream=codec_name"));

        // a missing input fails
        assertNotEquals(0, Incredibletool.command(new String[]{"-y", "-i",
                new File(dir, "missing.mp4").getPath(), mp3.getPath()}));
    }

    @Test
    public void mediaInfoGivesBitrateAndDuration() throws Exception {
        File video = TestSupport.makeVideo(new File(dir, "figures.mp4"), 2, true);
        int bitrate = Integer.parseInt(TestSupport.run("ffprobe", "-v", "error", "-select_streams",
                "a:0", "-show_entries", "stream=bit_rate", "-of", "default=nw=1:nk=1",
                video.getPath()));

        // The bitrate comes back divided by 1024 and truncated, e.g. 131072 b/s gives 128.
        assertEquals(bitrate / 1024, Incredibletool.getAudioBitrate(video.getPath()));
        // The 2-second clip gives 2000, so the duration is in milliseconds.
        assertEquals(2000, Incredibletool.getVideoDuration(video.getPath()));

        // no audio stream, or no file at all, gives 0
        File silent = TestSupport.makeVideo(new File(dir, "silent.mp4"), 1, false);
        assertEquals(0, Incredibletool.getAudioBitrate(silent.getPath()));
        assertEquals(0, Incredibletool.getVideoDuration(new File(dir, "gone.mp4").getPath()));
    }
}
