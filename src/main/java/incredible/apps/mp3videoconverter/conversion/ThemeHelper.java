/*
 * Applies and switches the app's color theme: a light or dark base theme plus one of twelve color
 * styles laid over it. loadThemePrefs fills the shared state from preferences at startup, and
 * applyTheme turns it into the activity's theme and status bar color. showThemeDialog offers a
 * bottom sheet with a swatch grid and a light/dark switch. Both controls save their choice to
 * preferences and recreate the activity, so applyTheme runs again with the new state. The color
 * getters read custom attributes from whichever theme a context carries.
 */
package incredible.apps.mp3videoconverter.conversion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import incredible.apps.mp3videoconverter.VideoApp;
import incredible.apps.mp3videoconverter.pro.R;
import incredible.apps.mp3videoconverter.view.RobotoTextView;
import incredible.apps.mp3videoconverter.view.ThemeView;

/**
 * Holds the app-wide theme state: an index into themeStyles and the VideoApp.lightTheme flag. Both
 * are saved in the "_theme_pref" preferences and take effect the next time applyTheme runs,
 * usually after a recreate.
 */
public class ThemeHelper {

    /**
     * Grid positions, saved indexes and themeIndex all refer to this order, so reordering changes
     * what stored preferences select.
     */
    public static int[] themeStyles = {R.style.Default, R.style.Bubblegum, R.style.Granite,
            R.style.Mantis, R.style.Mint, R.style.Ocean, R.style.SeaBlue,
            R.style.Sunburst, R.style.Smoke, R.style.Twilight, R.style.Tomato, R.style.Violet};

    /**
     * Read by applyTheme and ThemeAdapter; written by loadThemePrefs and setThemeIndex.
     */
    public static int themeIndex;

    /**
     * VideoApp.lightTheme is set when the light option is checked, and gives a white background.
     */
    public static int getBackgroundColor() {
        return VideoApp.lightTheme ? Color.WHITE : 0xFF1B282D;
    }

    @SuppressLint("NewApi")
    public static int applyTheme(Activity activity) {
        // The base theme is set first and the color style is applied with force true, so the
        // style's attributes override the base. Like any setTheme, this must run before the
        // activity inflates its views to take effect.
        activity.setTheme(VideoApp.lightTheme ? R.style.AppTheme_Light : R.style.AppTheme);
        // The modulo keeps a large stored index in range: 13 selects 13 % 12 = 1, Bubblegum.
        activity.getTheme().applyStyle(themeStyles[themeIndex % themeStyles.length], true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The status bar takes vm_colorPrimaryDark resolved from the combined theme. The call
            // exists only from Lollipop on, hence the version check.
            activity.getWindow().setStatusBarColor(getPrimaryDarkColor(activity));
        }
        return themeIndex;
    }

    @SuppressLint({"InflateParams", "NewApi"})
    private static View createThemeSheet(final Activity activity, final Dialog dialog) {
        View themeSheet = activity.getLayoutInflater().inflate(R.layout.layout_theme_bottomsheet, null);
        GridView themeList = (GridView) themeSheet.findViewById(R.id.recycler);
        themeList.setNumColumns(4);
        themeList.setAdapter(new ThemeAdapter(activity));
        themeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A swatch tap dismisses the dialog first, then saves the index synchronously with
                // commit and recreates through setThemeIndex. Tapping the current swatch saves it
                // but causes no recreate.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("_theme_pref", Context.MODE_PRIVATE);
                prefs.edit().putInt("_theme_index", position).commit();
                setThemeIndex(activity, position);
                // selectedIndex is static, so every ThemeAdapter shares it.
                ThemeAdapter.selectedIndex = position;
            }
        });

        Typeface typeface = RobotoTextView.getRobotoTypeface();
        // Radio tints use the accent of the theme the activity is running, not the one being
        // picked.
        int themeColor = getAccentColor(activity);
        RadioButton dark = (RadioButton) themeSheet.findViewById(R.id.theme_dark);
        dark.setTypeface(typeface);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dark.setButtonTintList(ColorStateList.valueOf(themeColor));
        }
        RadioButton light = (RadioButton) themeSheet.findViewById(R.id.theme_light);
        light.setTypeface(typeface);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            light.setButtonTintList(ColorStateList.valueOf(themeColor));
        }

        RadioGroup themeSwitch = (RadioGroup) themeSheet.findViewById(R.id.rg_theme);
        // The listener is cleared before the programmatic check, so setting the initial state does
        // not save the flag or recreate the activity.
        themeSwitch.setOnCheckedChangeListener(null);
        themeSwitch.check(VideoApp.lightTheme ? R.id.theme_light : R.id.theme_dark);
        themeSwitch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The flag is written to VideoApp before recreate, so applyTheme on the new
                // instance reads it. It is saved with apply, while the index uses commit.
                VideoApp.lightTheme = (checkedId == R.id.theme_light);
                SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("_theme_pref", Context.MODE_PRIVATE);
                prefs.edit().putBoolean("_theme_isLight", VideoApp.lightTheme).apply();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                activity.recreate();
            }
        });
        return themeSheet;
    }

    @SuppressLint("NewApi")
    public static void setThemeIndex(Activity activity, int index) {
        // Returning on an equal index avoids a needless recreate.
        if (index == themeIndex) {
            return;
        }

        themeIndex = index;
        activity.recreate();
    }

    public static void loadThemePrefs(Context context) {
        // Without stored values, the defaults are index 0 (the Default style) and the light theme.
        SharedPreferences prefs = context.getSharedPreferences("_theme_pref", Context.MODE_PRIVATE);
        // Should run before the first applyTheme; otherwise themeIndex stays at its last value and
        // lightTheme keeps whatever VideoApp held.
        themeIndex = prefs.getInt("_theme_index", 0);
        VideoApp.lightTheme = prefs.getBoolean("_theme_isLight", true);
    }

    public static int getPrimaryDarkColor(Activity act) {
        TypedValue typedValue = new TypedValue();
        // Resolves vm_colorPrimaryDark from the activity's current theme. If the attribute is
        // missing, getColor returns the default 0, a fully transparent color.
        TypedArray a = act.obtainStyledAttributes(typedValue.data, new int[]{R.attr.vm_colorPrimaryDark});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    public static int getThemePrimaryColor(Activity act, int index) {
        TypedValue typedValue = new TypedValue();
        // Wraps the activity in only the style at index, so the color comes from that style rather
        // than the activity's theme. index must lie within themeStyles, and any failure returns
        // black.
        Context themedContext = new ContextThemeWrapper(act, themeStyles[index]);

        try {
            TypedArray a = themedContext.obtainStyledAttributes(typedValue.data, new int[]{R.attr.vm_colorPrimary});
            int color = a.getColor(0, 0);
            a.recycle();
            return color;
        } catch (Exception e) {
            return Color.BLACK;
        }
    }

    public static int getAccentColor(Context context) {
        TypedValue typedValue = new TypedValue();
        // Takes any Context, so a caller gets the accent of whatever theme that context carries.
        TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[]{R.attr.vm_colorAccent});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    public static int getPrimaryColor(Activity act) {
        TypedValue typedValue = new TypedValue();
        TypedArray a = act.obtainStyledAttributes(typedValue.data, new int[]{R.attr.vm_colorPrimary});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    public static void showThemeDialog(Activity act) {
        final Dialog dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The sheet background follows lightTheme: white for light, the fixed dark color
        // otherwise.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeHelper.getBackgroundColor()));
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.setCancelable(true);
        dialog.setContentView(createThemeSheet(act, dialog));
        // Full width, content height and bottom gravity make the dialog sit like a bottom sheet.
        // The layout is applied after setContentView.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        dialog.show();
    }

    /**
     * One swatch per entry in themeStyles, each colored with that style's primary color and marked
     * when it matches selectedIndex.
     */
    private static class ThemeAdapter extends BaseAdapter {
        private final int[] styles;
        private static int selectedIndex;
        private Activity activity;

        ThemeAdapter(Activity activity) {
            this.activity = activity;
            // Reset on each construction, so the mark starts on the active theme.
            selectedIndex = ThemeHelper.themeIndex;
            styles = ThemeHelper.themeStyles;
        }

        @Override
        public int getCount() {
            return styles.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ThemeItemHolder holder;

            // A new view gets a holder stored in its tag, while a reused view has its holder read
            // back. Both are then rebound below, so recycled swatches never keep a stale color or
            // mark.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.item_theme, parent, false);
                holder = new ThemeItemHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ThemeItemHolder) convertView.getTag();
            }

            // A themed context is built per bind. Positions run from 0 to getCount - 1, so the
            // index always lies within themeStyles.
            int color = getThemePrimaryColor(activity, position);
            holder.themeView.setColor(color);
            holder.themeView.setSelected(selectedIndex == position);

            return convertView;
        }

        private static class ThemeItemHolder {
            private ThemeView themeView;

            public ThemeItemHolder(View view) {
                themeView = (ThemeView) view.findViewById(R.id.theme_view);
            }
        }
    }
}
