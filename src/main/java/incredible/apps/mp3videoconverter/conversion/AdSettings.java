package incredible.apps.mp3videoconverter.conversion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import incredible.apps.mp3videoconverter.VideoApp;
import incredible.apps.mp3videoconverter.pro.R;

/**
 * Ads, the pro dialog and the store page. No ad network is reachable here, so no ad is ever shown,
 * and there is no billing, so nothing turns pro on.
 */
public class AdSettings {

    private final Activity activity;

    public AdSettings(Activity activity) {
        this.activity = activity;
    }

    public static boolean isAdsEnabled(Context context) {
        return !VideoApp.isPro;
    }

    /**
     * true would mean an ad took over the moment; there are none.
     */
    public boolean isAdAllowed() {
        return false;
    }

    /**
     * Would show the interstitial of a result screen; there is none.
     */
    public void showInterstitial() {
    }

    /**
     * Tells why pro is needed: reason 0 the upgrade button, 1 tag editing, 2 a second conversion
     * while one runs. Its button opens the store page.
     */
    public void showProDialog(int reason) {
        int message = reason == 1 ? R.string.core_pro_tags
                : reason == 2 ? R.string.core_pro_parallel : R.string.core_pro_upgrade;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.core_pro_title)
                .setMessage(message)
                .setPositiveButton(R.string.core_pro_store, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Opens this app's store page, where it can be rated.
     */
    public void showRateDialog() {
        openStorePage();
    }

    private void openStorePage() {
        String id = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            // no store app: the web page instead
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }
}
