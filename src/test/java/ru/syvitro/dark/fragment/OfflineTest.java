/*
 * Checks the offline path of the My music tab. Before each test, one track is written to the
 * SQLite cache and the active network is removed, so the tab can only list cached tracks. The test
 * expects that track and the go-online snackbar. It then restores a connected Wi-Fi network and
 * presses the snackbar action. Finally it checks that the online_mode preference turns on and that
 * a pull-down loads a track only the network supplies. Teardown closes every screen the test
 * opened.
 */
package ru.syvitro.dark.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.syvitro.dark.Device;
import ru.syvitro.dark.R;
import ru.syvitro.dark.SignedIn;
import ru.syvitro.dark.db.SQLite;
import ru.syvitro.dark.main.MainActivity;
import ru.syvitro.dark.model.MusicItem;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class OfflineTest {

    /**
     * Kept from setup so the test can give the shadow a connected network again before going
     * online.
     */
    private ConnectivityManager connectivity;

    @Before
    public void cacheATrackAndGoOffline() throws Exception {
        SignedIn.asIvan();
        Context app = RuntimeEnvironment.getApplication();
        // Its title and artist are what the test later looks for in the row text, written as
        // "title | artist".
        MusicItem cached = new MusicItem(false, "Cache", "/m", "503", "1001", "Splean", "Orbit bez sakhara",
                "231", "null", "1001_503", "", "h", 0, 2);
        cached.setCacheName("cached.frogo");
        // Inserted before the network is removed and before any screen opens, so the tab finds it
        // on its first load.
        SQLite.getInstance(app).insertCacheAudio(cached, null);
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's ConnectivityManager shadow then returns null from getActiveNetworkInfo,
        // the no-network state the tab has to handle.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    @After
    public void close() {
        SignedIn.closeScreens();
    }

    @Test
    public void withoutNetworkTheCachedTracksShowAndTheSnackbarGoesBackOnline() {
        MainActivity main = SignedIn.openTab(2);
        RecyclerView list = SignedIn.page(main).findViewById(R.id.rv_my_music);
        Device.waitFor(() -> String.join("\n", SignedIn.rows(list)).contains("Orbit bez sakhara | Splean"));
        // A track that only the network supplies must be absent while offline.
        assertFalse(String.join("\n", SignedIn.rows(list)).contains("Gruppa krovi"));

        View goOnline = main.findViewById(com.google.android.material.R.id.snackbar_action);
        assertTrue(goOnline.isShown());
        // Reconnected before the click, so the switch to online mode and the later pull-down both
        // have a network to use.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        goOnline.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("online_mode", false));

        // back online, pulling the list down loads it from the network
        Device.pullDown(SignedIn.page(main).findViewById(R.id.refresh_layout));
        Device.waitFor(() -> String.join("\n", SignedIn.rows(list)).contains("Gruppa krovi | Kino"));
    }
}
