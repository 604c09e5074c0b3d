package incredible.apps.mp3videoconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import host.media.MediaStoreProvider;

import incredible.apps.mp3videoconverter.conversion.MediaUtils;
import incredible.apps.mp3videoconverter.pro.R;

/** The output browser: three tabs of files, each row opens, shares, opens with and deletes. */
@RunWith(RobolectricTestRunner.class)
public class OutputActivityTest {
    private File root;
    private OutputActivity activity;

    @Before
    public void setUp() {
        TestSupport.grantStorage();
        root = new File(Environment.getExternalStorageDirectory(), "Video2MP3Converter");
    }

    /** Waits until the page's first load is shown and returns its list. */
    private ListView page(int page) throws Exception {
        final String tag = "android:switcher:" + R.id.view_pager + ":" + page;
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
                return f != null && f.getView() != null && f.getView()
                        .findViewById(R.id.loading_progress).getVisibility() == View.GONE;
            }
        });
        return (ListView) activity.getSupportFragmentManager().findFragmentByTag(tag).getView()
                .findViewById(R.id.listview);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A popup menu's item clicked on the first row. */
    private void menu(ListView list, int item) {
        list.getChildAt(0).findViewById(R.id.btn_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(
                popup.getMenu().findItem(item));
    }

    @Test
    public void tabsListTheirFoldersAndRowsOpen() throws Exception {
        File[] files = {
                TestSupport.makeVideo(new File(root, "TrimVideo/clip.mp4"), 2, true),
                TestSupport.makeAudio(new File(root, "TrimMp3/cut.mp3"), 3, "t", "a", "b"),
                TestSupport.makeAudio(new File(root, "ConveredMp3/song.mp3"), 4, "t", "a", "b")};
        // the video is indexed (media lookup), the MP3s are read from the files
        TestSupport.registerMediaStore();
        TestSupport.scan(files[0], true, null);
        String[] titles = {"clip.mp4", "cut", "song"};
        Class<?>[] opens = {ResultActivity.class, AudioPlayer.class, AudioPlayer.class};
        activity = Robolectric.buildActivity(OutputActivity.class).setup().get();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tab_navstrip))
                .getChildAt(0);
        assertEquals(3, tabs.getChildCount());

        for (int i = 2; i >= 0; i--) {
            tabs.getChildAt(i).performClick();
            ListView list = page(i);
            assertTrue(tabs.getChildAt(i).isSelected());
            assertEquals(1, list.getCount());
            View row = list.getChildAt(0);
            assertEquals(titles[i], text(row, R.id.title));
            assertEquals(MediaUtils.formatFileSize(files[i].length(), false),
                    text(row, R.id.size));
            assertEquals("00:0" + (i + 2), text(row, R.id.duration));

            row.performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(opens[i].getName(), next.getComponent().getClassName());
            assertEquals(files[i].getAbsolutePath(), next.getStringExtra("result_file"));
        }
    }

    /** The media store, whose queries wait until the test lets them go. */
    public static class HeldMediaStore extends MediaStoreProvider {
        static final CountDownLatch go = new CountDownLatch(1);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            try {
                go.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return super.query(uri, projection, selection, args, sortOrder);
        }
    }

    @Test
    public void aTabLeftWhileLoadingLoadsAgainOnReturn() throws Exception {
        TestSupport.makeVideo(new File(root, "TrimVideo/clip.mp4"), 1, false);
        Robolectric.buildContentProvider(HeldMediaStore.class).create("media");
        activity = Robolectric.buildActivity(OutputActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        pager.setCurrentItem(2, false);
        HeldMediaStore.go.countDown();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("AsyncTasks-")) {
                thread.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        pager.setCurrentItem(0, false);
        assertEquals("clip", text(page(0).getChildAt(0), R.id.title));
    }

    @Test
    public void deleteAfterConfirmRemovesFileAndRow() throws Exception {
        File cut = TestSupport.makeAudio(new File(root, "TrimMp3/cut.mp3"), 1, "t", "a", "b");
        activity = Robolectric.buildActivity(OutputActivity.class).setup().get();
        final ListView list = page(1);
        assertEquals(1, list.getCount());

        menu(list, R.id.menu_open_delete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ((View) list.getParent()).findViewById(R.id.empty_text)
                        .getVisibility() == View.VISIBLE;
            }
        });
        assertFalse(cut.exists());
        assertEquals(0, list.getCount());
    }

    @Test
    public void shareAndOpenWithSendContentUri() throws Exception {
        TestSupport.makeVideo(new File(root, "TrimVideo/clip.mp4"), 1, false);
        activity = Robolectric.buildActivity(OutputActivity.class).setup().get();
        ListView list = page(0);

        menu(list, R.id.menu_open_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("incredible.apps.mp3videoconverter.pro.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/TrimVideo/clip.mp4"));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        menu(list, R.id.menu_open_with);
        Intent view = shadowOf(activity).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
        assertEquals("video/*", view.getType());
    }
}
