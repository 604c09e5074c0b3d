/*
 * Shows saved outputs in a three-page swipeable pager with an icon tab strip. Each page position
 * from 0 to 2 produces an OutputFragment for that position and uses the title and icon at the same
 * index. Page selections are counted in a static counter, and every third one asks the
 * LicenseHelper whether ads can be shown. The back button cancels and finishes. onDestroy releases
 * the helper.
 */
package incredible.apps.mp3videoconverter;

import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.samples.apps.iosched.ui.widget.SlidingTabLayout;

import incredible.apps.mp3videoconverter.conversion.ThemeHelper;
import incredible.apps.mp3videoconverter.pro.R;

public class OutputActivity extends android.support.v4.app.FragmentActivity {

    /**
     * The counter is static, so it keeps its value across instances of this activity within one
     * process. Starting at 1, the first selection reads 1 and the second reads 2. The third reads
     * 3, and 3 % 3 == 0 triggers the ad check, as do the 6th, 9th and so on.
     */
    private static int pageChangeCount = 1;
    private ViewPager viewPager;
    private LicenseHelper adController;

    /**
     * tabTitles and tabIcons must keep the same length and order. getCount and getPageTitle use
     * tabTitles, while the tab strip receives tabIcons for the same positions.
     */
    private int tabTitles[] = new int[]{
            R.string.tab_trim_video, R.string.tab_trim_audio, R.string.tab_convert
    };
    private int tabIcons[] = new int[]{
            R.drawable.ic_tab_video_cutter, R.drawable.ic_tab_audio_cutter, R.drawable
            .ic_tab_video_to_audio
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeHelper.applyTheme(this);
        setContentView(R.layout.activity_output);
        // The helper is created before the page listener that calls it and is destroyed in
        // onDestroy.
        adController = new LicenseHelper(this);


        // title text
        ((TextView) findViewById(R.id.title_list)).setText(getTitle());

        // back action
        findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // initialising view pager and tabs
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        SlidingTabLayout tabLayout = (SlidingTabLayout) findViewById(R.id.tab_navstrip);
        tabLayout.setCustomTabView(R.layout.tab_indicator2, android.R.id.icon1);
        // The indicator color is an ARGB int with full alpha, a light grey.
        tabLayout.setSelectedIndicatorColors(0xffe8e8e8);
        tabLayout.setDistributeEvenly(true);

        // page change listener
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // every third page change goes to the ad controller
                if (pageChangeCount % 3 == 0)
                    adController.canShowAds();
                // The count is incremented after the check, so the selection that triggers the
                // check is itself counted.
                pageChangeCount++;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // setting adapter for pager
        viewPager.setAdapter(
                new FragmentPagerAdapter(getSupportFragmentManager()) {
                    @Override
                    public int getCount() {
                        return tabTitles.length;
                    }

                    @Override
                    public CharSequence getPageTitle(int position) {
                        return getString(tabTitles[position]);
                    }

                    @Override
                    public android.support.v4.app.Fragment getItem(int position) {
                        // The position, from 0 to 2, is all the fragment receives to decide which
                        // list it shows.
                        return OutputFragment.newInstance(position);
                    }
                }
        );

        // The adapter is set earlier, so the strip is filled from it here with one icon per page
        // position.
        tabLayout.setViewPager(viewPager, tabIcons);
    }

    @Override
    protected void onDestroy() {
        // The helper is destroyed before super.onDestroy, while the activity is still intact.
        adController.destroy();
        super.onDestroy();
    }
}
