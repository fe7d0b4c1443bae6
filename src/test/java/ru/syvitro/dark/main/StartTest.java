/*
 * Follows app start from the launcher intent. The splash activity is built with that intent and
 * must start MainActivity next. MainActivity is then built from the started intent. The test
 * checks that the pager has six pages, with the search and downloaded titles on the first and last
 * tabs.
 */
package ru.syvitro.dark.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.syvitro.dark.R;
import ru.syvitro.dark.activity.SplashScreenActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherLeadsToTheMainScreenWithSixTabs() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup runs create, start and resume, after which the next started activity can be read
        // from the shadow.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewPager pager = main.findViewById(R.id.main_pager);
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(main.getString(R.string.frag_title_search), tabs.getTabAt(0).getText().toString());
        // Index 5 is the last of the six tabs.
        assertEquals(main.getString(R.string.frag_title_downloaded), tabs.getTabAt(5).getText().toString());
    }
}
