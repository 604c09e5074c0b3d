/*
 * Checks what InfoActivity's entries open, and how the converter takes a shared video.
 * Connectivity is faked through the shadow ConnectivityManager. When online, feedback opens
 * LicenseActivity on its page extra; when offline, a translate request becomes an email inside a
 * chooser. The second test shares one video under three URI forms and expects the converter to
 * take each one, name it clip_convert and return to MainActivity on back.
 */
package incredible.apps.mp3videoconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import incredible.apps.mp3videoconverter.pro.R;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    /**
     * Offline means no active network at all; online means one connected Wi-Fi network.
     */
    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(!online ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /**
     * Builds LicenseActivity on the given intent and returns the last URL its WebView loaded.
     */
    private static String loadedPage(Intent intent) {
        LicenseActivity page = Robolectric.buildActivity(LicenseActivity.class, intent).setup().get();
        return shadowOf((WebView) page.findViewById(R.id.web)).getLastLoadedUrl();
    }

    @Test
    public void feedbackOnlineOfflineLicencesAndPolicy() throws Exception {
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        setOnline(true);
        MainActivityTest.click(activity, R.string.ui_feedback);
        Intent feedback = shadow.getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), feedback.getComponent().getClassName());
        // The loaded page must be exactly the one named in the intent's page extra.
        assertEquals(feedback.getStringExtra("page"), loadedPage(feedback));

        setOnline(false);
        MainActivityTest.click(activity, R.string.ui_translate);
        // Offline, the started intent wraps the real one in EXTRA_INTENT, and the real one's type
        // asks for an email app.
        Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Translate"));

        MainActivityTest.click(activity, R.string.ui_licences);
        Intent licences = shadow.getNextStartedActivity();
        String url = "file:///android_asset/open_source_liecense.html";
        assertEquals(url, loadedPage(licences));
        // Opening the asset by its file name proves that it exists, since open throws if it does
        // not.
        activity.getAssets().open(url.substring(url.lastIndexOf('/') + 1)).close();

        MainActivityTest.click(activity, R.string.ui_policy);
        Intent policy = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertTrue(policy.getDataString().contains("privacy-policy"));
    }

    @Test
    public void aSharedVideoOpensTheConverterOnItsFile() throws Exception {
        TestSupport.grantStorage();
        TestSupport.registerMediaStore();
        File video = TestSupport.makeVideo(
                new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4"), 1, true);
        TestSupport.decode(video);
        Uri media = TestSupport.scan(video, true, null);
        // as the system's media picker hands it on, from a documents provider
        String documents = "com.android.providers.media.documents";
        // Registers a provider that answers DocumentsContract.PROVIDER_INTERFACE under the media
        // documents authority, so the document URI below is treated as a document.
        ResolveInfo provider = new ResolveInfo();
        provider.providerInfo = new ProviderInfo();
        provider.providerInfo.authority = documents;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(DocumentsContract.PROVIDER_INTERFACE), provider);
        // The same clip three ways: as a file URI, as the MediaStore URI from scanning, and as a
        // document id built from the last segment of that MediaStore URI.
        Uri[] shared = {Uri.fromFile(video), media, DocumentsContract.buildDocumentUri(documents,
                "video:" + media.getLastPathSegment())};

        for (Uri uri : shared) {
            Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4")
                    .putExtra(Intent.EXTRA_STREAM, uri);
            List<String> takers = new ArrayList<String>();
            for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(send, 0)) {
                takers.add(info.activityInfo.name);
            }
            // The converter must be among the activities the package manager offers for a
            // video/mp4 send.
            assertTrue(takers.contains(VideoMp3ConvertActivity.class.getName()));

            VideoMp3ConvertActivity activity = Robolectric.buildActivity(
                    VideoMp3ConvertActivity.class, send).setup().get();
            // The URI is used as the failure message, so a failure names the form that went wrong.
            assertEquals(uri.toString(), "clip_convert",
                    ((EditText) activity.findViewById(R.id.title_audio_cutter)).getText().toString());

            activity.onBackPressed();
            Intent main = shadowOf(activity).getNextStartedActivity();
            assertNotNull(main);
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            // CLEAR_TOP returns to an existing MainActivity instead of stacking a new one.
            assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        }
    }
}
