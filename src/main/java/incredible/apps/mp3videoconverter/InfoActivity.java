/*
 * About screen whose buttons send feedback, open the licence page or open the privacy policy in a
 * browser. Feedback goes to a web form in LicenseActivity when the network is available, and to an
 * email chooser otherwise. The help and translate buttons differ only in the subject suffix.
 */
package incredible.apps.mp3videoconverter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import incredible.apps.mp3videoconverter.conversion.MediaUtils;
import incredible.apps.mp3videoconverter.pro.R;

public class InfoActivity extends BaseLicensedActivity {

    private void sendFeedback(String title) {
        // Online, the feedback page opens in LicenseActivity with request code 201; offline, an
        // email intent goes through a chooser with request code 200.
        if (MediaUtils.isNetworkAvailable(this)) {
            Intent intent = new Intent(this, LicenseActivity.class);
            intent.putExtra("page", "http://www.appmaker.example/feedback/");
            intent.putExtra("title", "Send Feedback");
            startActivityForResult(intent, 201);
        } else{
            try {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The message/rfc822 type limits the chooser to apps that handle email.
                sendIntent.setType("message/rfc822");
                sendIntent.putExtra(Intent.EXTRA_EMAIL  , new String[]{"support@appmaker.example"});
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                sendIntent.putExtra(Intent.EXTRA_TEXT   , "Please write your message here & avoid to change subject");
                // Any error while starting the chooser is ignored, so the button then does nothing
                // visible.
                startActivityForResult(Intent.createChooser(sendIntent, "Send feedback via"), 200);
            } catch (Exception e) {}
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        findViewById(R.id.content_main).setBackgroundResource(VideoApp.lightTheme ? R.drawable.light_background : R.drawable.dark_background);
        findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    public void onHelp(View view) {
        sendFeedback(getString(R.string.app_name)+"- Feedback");
    }

    public void onTranslate(View view) {
        try {
            // Exceptions from sendFeedback are ignored.
            sendFeedback(getString(R.string.app_name)+"- Translate");
        } catch (Exception e) {}
    }


    public void onLicence(View view) {
        // No page extra is set, so LicenseActivity shows its bundled licence file.
        startActivity(new Intent(this, LicenseActivity.class));
    }

    public void onPolicy(View view) {
        try {
            // Failures such as having no app to open the link are swallowed without feedback.
            Intent myIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.appmaker.example/video-to-mp3-converter-privacy-policy/"));
            startActivity(myIntent);
        } catch (Exception e) {

        }
    }
}
