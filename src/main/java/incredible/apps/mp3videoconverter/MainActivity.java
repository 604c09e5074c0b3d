/*
 * Main menu that sends the user to the video-to-mp3, video cutter, audio cutter and output
 * screens, and offers theme, pro, rate, share and info actions. Each tool handler first checks
 * canContinue and then calls requestPermission with its own code from 124 to 127. When that call
 * returns true, the matching screen is started for a result. When the grant arrives later,
 * permissionGranted maps the code back to the same handler. In the free version, onActivityResult
 * lets AdSettings take over results.
 */
package incredible.apps.mp3videoconverter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import incredible.apps.mp3videoconverter.conversion.AdSettings;
import incredible.apps.mp3videoconverter.conversion.ThemeHelper;
import incredible.apps.mp3videoconverter.pro.R;

public class MainActivity extends BaseLicensedActivity {

    @Override
    protected void onActivityResult(int request, int response, Intent data) {
        // in the free version the ad controller may take over the result
        if (canContinue() && !VideoApp.isPro) {
            AdSettings adController = new AdSettings(this);
            // When an ad is allowed, the method returns before super, so the result is not passed
            // on. When isPro is set or canContinue fails, super always runs.
            if (adController.isAdAllowed()) return;
        }

        super.onActivityResult(request, response, data);
    }

    /**
     * click callback, opens the audio picker for the audio cutter
     *
     * @param v clicked view
     */
    public void onAudioCutter(View v) {
        if (!canContinue()) return;

        // If the permission is granted later, permissionGranted(126) calls this method again with
        // a null view, so the method must never read v.
        if (requestPermission(126)) {
            Intent intent = new Intent(this, DirectoryListActivity.class)
                    .putExtra("is_video", false)
                    .putExtra("_action", 14);
            // The request code matches the _action extra (14), so the picker and the result both
            // carry the same tool id.
            startActivityForResult(intent, 14);
        }
    }

    /**
     * view setup
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        View content = findViewById(R.id.main_content);
        // The background follows VideoApp.lightTheme only when the activity is created. A theme
        // change made later is not applied to this view here.
        content.setBackgroundResource(
                VideoApp.lightTheme ? R.drawable.light_background : R.drawable.dark_background);

        ((TextView) findViewById(R.id.title_main)).setText(getTitle());

        findViewById(R.id.action_theme).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ThemeHelper.showThemeDialog(MainActivity.this);
            }
        });

        View proButton = findViewById(R.id.action_pro);
        // The pro button is hidden in the pro version, but its listener is attached either way.
        proButton.setVisibility(VideoApp.isPro ? View.GONE : View.VISIBLE);
        proButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AdSettings controller = new AdSettings(MainActivity.this);
                controller.showProDialog(0);
            }
        });

    }

    public void onInfo(View v) {
        startActivity(new Intent(this, InfoActivity.class));
    }

    public void onOutput(View v) {
        if (!canContinue()) return;

        // Output uses permission code 127 and then starts with request code 14, the same request
        // code as the audio cutter.
        if (requestPermission(127)) {
            Intent intent = new Intent(this, OutputActivity.class);
            startActivityForResult(intent, 14);
        }
    }

    /**
     * rate interactor
     *
     * @param v button v
     */
    public void onRate(View v) {
        if (!canContinue()) return;

        AdSettings adController = new AdSettings(this);
        adController.showRateDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onShare(View v) {
        if (!canContinue()) return;

        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            // The share text is the app_share string followed directly by the package name and a
            // closing double quote.
            sendIntent.putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.app_share) + getPackageName() + "\"");
            startActivity(
                    Intent.createChooser(sendIntent, getString(R.string.share_via)));
        } catch (Exception e) {
        }
    }

    /**
     * click callback, opens the video picker for the video cutter
     *
     * @param v clicked view
     */
    public void onVideoCutter(View v) {
        if (!canContinue()) return;

        // Code 125 and request code 13 belong to the video cutter. is_video is true here, while
        // the audio cutter passes false.
        if (requestPermission(125)) {
            Intent intent = new Intent(this, DirectoryListActivity.class)
                    .putExtra("is_video", true)
                    .putExtra("_action", 13);
            startActivityForResult(intent, 13);
        }
    }

    /**
     * click callback, opens the video picker for the video to mp3 conversion
     *
     * @param v clicked view
     */
    public void onVideoToMp3(View v) {
        if (!canContinue()) return;

        // Code 124 and request code 12 belong to video-to-mp3, which also opens the picker in
        // video mode.
        if (requestPermission(124)) {
            Intent intent = new Intent(this, DirectoryListActivity.class)
                    .putExtra("is_video", true)
                    .putExtra("_action", 12);
            startActivityForResult(intent, 12);
        }
    }

    @Override
    protected void permissionGranted(int requestCode) {
        super.permissionGranted(requestCode);

        // Each handler is called with a null view. Each one checks canContinue and
        // requestPermission again before it starts anything. Any other code only reaches super.
        if (requestCode == 124)
            onVideoToMp3(null);
        else if (requestCode == 125)
            onVideoCutter(null);
        else if (requestCode == 126)
            onAudioCutter(null);
        else if (requestCode == 127)
            onOutput(null);
    }
}
