/*
 * Shows a page in a WebView: the bundled open-source licence file by default, or the URL given in
 * the page extra, with the header then reading "Send Feedback". The back button closes with
 * RESULT_CANCELED.
 */
package incredible.apps.mp3videoconverter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import incredible.apps.mp3videoconverter.pro.R;

public class LicenseActivity extends BaseLicensedActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        WebView web = (WebView) findViewById(R.id.web);
        String page = "file:///android_asset/open_source_liecense.html";

        // Only an external page gets JavaScript and its own clients; with a WebViewClient set,
        // links load inside this WebView instead of another app.
        if (getIntent().hasExtra("page")) {
            ((TextView) findViewById(R.id.title_list)).setText("Send Feedback");
            web.getSettings().setJavaScriptEnabled(true);
            web.setWebChromeClient(new WebChromeClient());
            web.setWebViewClient(new WebViewClient());
            page = getIntent().getStringExtra("page");
        }
        web.loadUrl(page);
    }
}
