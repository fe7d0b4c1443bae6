/*
 * Covers cookie sync when no session is stored. Setup removes the saved cookies preference and all
 * WebView cookies, opens My music, waits for the sync section and presses its button. One test
 * plays the browser's part: it sets the session cookie, asks the sign-in page for its redirect and
 * hands the redirect to the tab's WebViewClient. It then expects the list to load and the cookie
 * to be saved. The other test finishes the sign-in page with no redirect. After more than five
 * seconds, it expects LoginActivity to start and the main screen to finish.
 */
package ru.syvitro.dark.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;

import ru.syvitro.dark.Device;
import ru.syvitro.dark.R;
import ru.syvitro.dark.SignedIn;
import ru.syvitro.dark.activity.LoginActivity;

/** A tab whose VK session cookie is stale offers to sync it through the sign-in page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class CookieSyncTest {

    private MainActivity main;
    private View page;

    @Before
    public void openMyMusicWithoutSession() throws Exception {
        SignedIn.asIvan();
        // Both stores are cleared, the preference and the WebView's CookieManager, so neither can
        // supply a session.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().remove("cookies").commit();
        CookieManager.getInstance().removeAllCookies(null);
        main = SignedIn.openTab(2);
        page = SignedIn.page(main);
        Device.waitFor(() -> page.findViewById(R.id.sec_sync).getVisibility() == View.VISIBLE);
        // Both tests then drive the static MainFragment.browser WebView through its Robolectric
        // shadow.
        page.findViewById(R.id.btn_sync_cookie).performClick();
    }

    @After
    public void close() {
        SignedIn.closeScreens();
    }

    @Test
    public void theSignedInRedirectStoresTheCookieAndReloads() throws Exception {
        // the browser's part: the sign-in page sets the session cookie and redirects to the feed
        CookieManager.getInstance().setCookie("https://vk.com/", "remixsid=sid-ivan-1001");
        HttpURLConnection page = (HttpURLConnection) new URL("https://login.vk.com/").openConnection();
        // Redirects are not followed, so the Location header can be read and passed on by hand.
        page.setInstanceFollowRedirects(false);
        page.setRequestProperty("Cookie", "remixsid=sid-ivan-1001");
        // Reading a header field sends the request.
        String redirect = page.getHeaderField("Location");
        // The client is called directly with the redirect target, as the WebView would do on
        // navigation.
        shadowOf(MainFragment.browser).getWebViewClient().shouldOverrideUrlLoading(MainFragment.browser, redirect);

        RecyclerView list = this.page.findViewById(R.id.rv_my_music);
        Device.waitFor(() -> String.join("\n", SignedIn.rows(list)).contains("Gruppa krovi | Kino"));
        // The cookie saved in preferences must carry the session value set above.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getString("cookies", "").contains("remixsid=sid-ivan-1001"));
    }

    @Test
    public void noRedirectWithinFiveSecondsOpensSignIn() {
        // the browser's part: the signed-out sign-in page loads and stays, with no redirect
        shadowOf(MainFragment.browser).getWebViewClient().onPageFinished(MainFragment.browser, "https://login.vk.com/");
        // 5500 ms leaves half a second beyond the five-second limit; the wait helper polls until
        // the wall clock passes it.
        long end = System.currentTimeMillis() + 5500;
        Device.waitFor(() -> System.currentTimeMillis() > end);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The main screen finishes as it hands over to sign-in.
        assertTrue(main.isFinishing());
    }
}
