package incredible.apps.mp3videoconverter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;

import incredible.apps.mp3videoconverter.conversion.MediaUtils;
import incredible.apps.mp3videoconverter.pro.R;

/** The picker: DirectoryListActivity -> FileListActivity -> the editor that _action names. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {

    private final File root = Environment.getExternalStorageDirectory();

    @Before
    public void setUp() {
        TestSupport.grantStorage();
        TestSupport.registerMediaStore();
    }

    /** Starts the list screen and waits until its rows are loaded and laid out. */
    private static ListView open(Class<? extends Activity> screen, Intent intent) throws Exception {
        final Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.loading_progress).getVisibility() == View.GONE;
            }
        });
        ListView list = (ListView) activity.findViewById(R.id.list_items);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /** The texts of the row's views, joined by "|". */
    private static String row(ListView list, int position, int... ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            text.append('|').append(((TextView) list.getChildAt(position).findViewById(id)).getText());
        }
        return text.substring(1);
    }

    /** Clicks a row and returns the intent its screen started. */
    private static Intent click(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, position);
        return shadowOf((Activity) list.getContext()).getNextStartedActivity();
    }

    private static String fileRow(File file) throws Exception {
        return file.getName() + "|Size:" + MediaUtils.formatFileSize(file.length(), false)
                + "|Duration:" + MediaUtils.formatDuration((int) (TestSupport.durationSeconds(file) * 1000));
    }

    @Test
    public void videoPath() throws Exception {
        File a1 = TestSupport.makeVideo(new File(root, "Movies/A/a1.mp4"), 2, true);
        File a2 = TestSupport.makeVideo(new File(root, "Movies/A/a2.mp4"), 1, false);
        File gone = TestSupport.makeVideo(new File(root, "Movies/A/a3.mp4"), 1, true);
        File b1 = TestSupport.makeVideo(new File(root, "Movies/B/b1.mp4"), 1, true);
        for (File f : new File[]{a1, a2, gone, b1}) {
            TestSupport.scan(f, true, null);
        }
        gone.delete();

        ListView buckets = open(DirectoryListActivity.class,
                new Intent().putExtra("is_video", true).putExtra("_action", 12));
        assertEquals(2, buckets.getChildCount());
        assertEquals("A|2", row(buckets, 0, R.id.title_directory, R.id.count_directory));
        assertEquals("B|1", row(buckets, 1, R.id.title_directory, R.id.count_directory));
        Intent files = click(buckets, 0);
        assertEquals(FileListActivity.class.getName(), files.getComponent().getClassName());
        assertEquals("A", files.getStringExtra("_title"));
        assertEquals(12, files.getIntExtra("_action", 0));

        for (int action = 12; action <= 13; action++) {
            ListView items = open(FileListActivity.class, files.putExtra("_action", action));
            assertEquals(2, items.getChildCount());
            assertEquals(fileRow(a1), row(items, 0, R.id.title, R.id.size, R.id.duration));
            assertEquals(fileRow(a2), row(items, 1, R.id.title, R.id.size, R.id.duration));
            Intent editor = click(items, 0);
            assertEquals((action == 12 ? VideoMp3ConvertActivity.class : TrimVideoActivity.class)
                    .getName(), editor.getComponent().getClassName());
            assertEquals(a1.getPath(), editor.getStringExtra("result_file"));
            assertEquals((long) (TestSupport.durationSeconds(a1) * 1000),
                    editor.getLongExtra("duration", 0));
        }
    }

    @Test
    public void audioPath() throws Exception {
        File s1 = TestSupport.makeAudio(new File(root, "Music/X/s1.mp3"), 2, "s1", "a", "Album X");
        File s2 = TestSupport.makeAudio(new File(root, "Music/X/s2.mp3"), 1, "s2", "a", "Album X");
        TestSupport.scan(s1, false, "Album X");
        TestSupport.scan(s2, false, "Album X");

        ListView albums = open(DirectoryListActivity.class,
                new Intent().putExtra("is_video", false).putExtra("_action", 14));
        assertEquals(1, albums.getChildCount());
        assertEquals("Album X|2", row(albums, 0, R.id.title_directory, R.id.count_directory));
        Intent files = click(albums, 0);
        assertEquals(14, files.getIntExtra("_action", 0));

        ListView items = open(FileListActivity.class, files);
        assertEquals(2, items.getChildCount());
        assertEquals(fileRow(s2), row(items, 1, R.id.title, R.id.size, R.id.duration));
        Intent editor = click(items, 1);
        assertEquals(AudioCutterActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(s2.getPath(), editor.getStringExtra("result_file"));
        assertEquals((long) (TestSupport.durationSeconds(s2) * 1000),
                editor.getLongExtra("duration", 0));
    }
}
