/*
 * Exercises MainActivity's theme sheet, its storage permission flow, the unsupported-device
 * message, and the share, rate and pro actions under Robolectric. The static click helper, which
 * InfoActivityTest also uses, finds a view by its label, clicks the nearest clickable ancestor and
 * runs pending main-thread work. Some tests change static app state, so deviceSupported is saved
 * when the test object is made and restored after each test. Started intents are read in order
 * from the shadow, which is why tests drain the permission dialog's intent before checking the
 * next one.
 */
package incredible.apps.mp3videoconverter;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import incredible.apps.mp3videoconverter.conversion.ThemeHelper;
import incredible.apps.mp3videoconverter.pro.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept per test instance, so restore can undo a test's change to the static flag.
     */
    private final boolean supported = VideoApp.deviceSupported;

    @After
    public void restore() {
        VideoApp.deviceSupported = supported;
    }

    /** Clicks the view (or the button around it) that shows the given label. */
    static void click(Activity activity, int label) {
        ArrayList<View> found = new ArrayList<View>();
        // Collects every view whose text contains the label, in tree order.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(label),
                View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // Walks from each match up through its parents, so a label inside a clickable row
            // still clicks the row, and the first view found with a listener is clicked. If no
            // match has a clickable ancestor, nothing happens and no error is raised.
            for (; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
                if (view.hasOnClickListeners()) {
                    view.performClick();
                    idle();
                    return;
                }
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void themeSheetRecreatesWithTheChoiceAndKeepsIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity first = controller.get();
        first.findViewById(R.id.action_theme).performClick();
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.recycler);
        // The sheet offers 12 themes. Index 5 is chosen and must differ from the current colour;
        // otherwise the check after recreation could not tell whether the choice was applied.
        assertEquals(12, grid.getAdapter().getCount());
        int ocean = ThemeHelper.getThemePrimaryColor(first, 5);
        assertTrue(ocean != ThemeHelper.getPrimaryColor(first));
        grid.performItemClick(null, 5, 0);
        idle();

        // Choosing a theme recreates the activity, so the controller now holds a new instance.
        MainActivity second = controller.get();
        assertNotSame(first, second);
        assertEquals(ocean, ThemeHelper.getPrimaryColor(second));
        SharedPreferences prefs = second.getSharedPreferences("_theme_pref", 0);
        // The default of -1 shows that the index really was written.
        assertEquals(5, prefs.getInt("_theme_index", -1));

        // the saved default is light: switch to dark
        second.findViewById(R.id.action_theme).performClick();
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.rg_theme)).check(R.id.theme_dark);
        idle();
        MainActivity third = controller.get();
        assertNotSame(second, third);
        assertEquals(false, prefs.getBoolean("_theme_isLight", true));
        // The dark theme's window background colour; WHITE is only the fallback if the attribute
        // is missing.
        assertEquals(0xFF1B282D, third.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.colorBackground}).getColor(0, Color.WHITE));
        assertEquals(ocean, ThemeHelper.getPrimaryColor(third));

        // a new start reads the saved choice
        ThemeHelper.themeIndex = 0;
        // The static theme state is reset and the application's onCreate runs again, as on a fresh
        // process, so the values can only come back from the preferences.
        VideoApp.lightTheme = true;
        RuntimeEnvironment.getApplication().onCreate();
        MainActivity started = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ocean, ThemeHelper.getPrimaryColor(started));
        assertEquals(false, VideoApp.lightTheme);
    }

    @Test
    public void firstTapAsksAndTheGrantResumesTheClick() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        click(activity, R.string.ui_video_to_mp3);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        // 124 is this button's request code, and the grant must be reported with the same code for
        // the click to resume.
        assertEquals(124, asked.requestCode);
        shadow.getNextStartedActivity(); // the system's permission dialog

        TestSupport.grantStorage();
        // Both requested permissions are reported as granted, so the activity goes on to the
        // picker it was about to open.
        activity.onRequestPermissionsResult(124, asked.requestedPermissions,
                new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        Intent picker = shadow.getNextStartedActivity();
        assertEquals(DirectoryListActivity.class.getName(), picker.getComponent().getClassName());
        assertTrue(picker.getBooleanExtra("is_video", false));
        // The picker is told that it lists videos, and it gets action code 12 for this entry.
        assertEquals(12, picker.getIntExtra("_action", 0));
    }

    @Test
    public void afterARefusalTheRationaleAsksAgainElseOnlyAMessage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        click(activity, R.string.ui_audio_cutter);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        shadow.getNextStartedActivity(); // the system's permission dialog
        // 126 is the audio cutter's request code, and the refusal is reported under it.
        activity.onRequestPermissionsResult(126, asked.requestedPermissions,
                new int[]{PERMISSION_DENIED, PERMISSION_DENIED});

        // With a rationale due, the next click shows the rationale dialog instead of asking at
        // once, and the dialog's positive button asks again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        click(activity, R.string.ui_audio_cutter);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.core_permission_rationale),
                shadowOf(rationale).getMessage().toString());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A new request object with code 126 shows that a second request was made.
        assertNotSame(asked, shadow.getLastRequestedPermission());
        assertEquals(126, shadow.getLastRequestedPermission().requestCode);
        shadow.getNextStartedActivity();

        // "don't ask again": no rationale, no request, only the message
        asked = shadow.getLastRequestedPermission();
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        click(activity, R.string.ui_audio_cutter);
        // The same request object as before means no new request was made; only the denied toast
        // appears.
        assertSame(asked, shadow.getLastRequestedPermission());
        assertEquals(activity.getString(R.string.core_permission_denied), ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void withoutFfmpegAPickerOnlyShowsTheMessage() {
        // The static flag is set before the activity starts, and restore puts it back after the
        // test.
        VideoApp.deviceSupported = false;
        TestSupport.grantStorage();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, R.string.ui_video_cutter);
        assertEquals(activity.getString(R.string.core_device_not_supported),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareRateAndPro() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Rate and the pro dialog's positive button both open this package's store page.
        String store = "market://details?id=" + activity.getPackageName();

        click(activity, R.string.ui_share);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getPackageName()));

        click(activity, R.string.ui_rate);
        assertEquals(store, shadow.getNextStartedActivity().getDataString());

        activity.findViewById(R.id.action_pro).performClick();
        AlertDialog pro = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.core_pro_upgrade), shadowOf(pro).getMessage().toString());
        pro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent page = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(store, page.getDataString());
    }
}
