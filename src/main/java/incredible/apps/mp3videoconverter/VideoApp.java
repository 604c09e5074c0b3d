package incredible.apps.mp3videoconverter;

import android.app.Application;

import com.squareup.picasso.Picasso;

import incredible.apps.mp3videoconverter.conversion.ThemeHelper;
import incredible.apps.mp3videoconverter.conversion.VideoRequestHandler;
import incredible.inclib.processvideo.Incredibletool;

/**
 * Application: loads the saved theme, registers the "video:" thumbnail handler with Picasso and
 * loads the FFmpeg libraries.
 */
public class VideoApp extends Application {

    /**
     * Purchase flag. It starts false and nothing in the app sets it.
     */
    public static boolean isPro = false;

    /**
     * true selects the light theme (see ThemeHelper); loaded from "_theme_pref" in onCreate.
     */
    public static boolean lightTheme;

    /**
     * Set by Incredibletool's static block: true when the FFmpeg libraries loaded.
     */
    public static boolean deviceSupported;

    @Override
    public void onCreate() {
        super.onCreate();
        ThemeHelper.loadThemePrefs(this);

        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this)
                    .addRequestHandler(new VideoRequestHandler()).build());
        } catch (IllegalStateException e) {
            // already installed: Robolectric creates the Application again in the same class loader
        }

        // Touching the class runs its static block, which loads the libraries and sets
        // deviceSupported.
        new Incredibletool();
    }
}
