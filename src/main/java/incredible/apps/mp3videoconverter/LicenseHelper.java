package incredible.apps.mp3videoconverter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the banner/interstitial ad helper of OutputActivity and ProgressDialog. No ad
 * network is reachable here, so it loads and shows nothing.
 */
public class LicenseHelper {

    /**
     * Interstitial helper of an activity.
     */
    public LicenseHelper(Activity activity) {
    }

    /**
     * Banner helper for the given container, which stays hidden since no banner is loaded.
     */
    public LicenseHelper(LinearLayout container) {
        container.setVisibility(View.GONE);
    }

    /**
     * Would show an interstitial; there is none, so false.
     */
    public boolean canShowAds() {
        return false;
    }

    /**
     * Would load the banner.
     */
    public void setup(Context context) {
    }

    public void destroy() {
    }
}
