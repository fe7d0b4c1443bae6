/*
 * Covers the tabs at index 2, 3 and 4 (My music, Playlists, Friends) and the adapters that lay out
 * long lists. Each UI test opens a tab through the shared helpers and waits for rows rendered as
 * "title | artist" text. It then clicks or types and waits again, because loading is asynchronous.
 * The friends test also checks three things. Going back, switching pages and a network-change
 * Refresh event reload the friend list rather than a friend's tracks. A friend with closed access
 * shows the no-access message. The last test builds adapters directly and counts rows of view type
 * 1.
 */
package ru.syvitro.dark.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import ru.syvitro.dark.Device;
import ru.syvitro.dark.R;
import ru.syvitro.dark.SignedIn;
import ru.syvitro.dark.adapter.DownloadedAdapter;
import ru.syvitro.dark.adapter.MusicAdapter;
import ru.syvitro.dark.enums.TypeEnum;
import ru.syvitro.dark.main.MainActivity;
import ru.syvitro.dark.model.MusicItem;
import ru.syvitro.dark.model.Refresh;

/** The tabs of the signed-in user's own things: My music, Playlists, Friends. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class UserTabsTest {

    @Before
    public void signIn() throws Exception {
        SignedIn.asIvan();
    }

    /**
     * Joins the row texts with newlines, so a single contains call searches every row at once.
     */
    private static String rows(RecyclerView list) {
        return String.join("\n", SignedIn.rows(list));
    }

    @After
    public void close() {
        SignedIn.closeScreens();
    }

    @Test
    public void myMusicListsTheUsersTracksAndFilters() {
        MainActivity main = SignedIn.openTab(2);
        View page = SignedIn.page(main);
        RecyclerView list = page.findViewById(R.id.rv_my_music);
        Device.waitFor(() -> rows(list).contains("Gruppa krovi | Kino"));
        assertTrue(rows(list), rows(list).contains("Orbit bez sakhara | Splean"));

        EditText filter = page.findViewById(R.id.et_search);
        // The filter applies as the text changes, with no search action sent.
        filter.setText("splean");
        Device.waitFor(() -> !rows(list).contains("Gruppa krovi"));
        assertTrue(rows(list), rows(list).contains("Orbit bez sakhara | Splean"));

        // a filter that matches nothing leaves the list's header alone
        filter.setText("no such track");
        // Exactly one row is left, the header, since the filter only removes track rows.
        Device.waitFor(() -> SignedIn.rows(list).size() == 1);
    }

    @Test
    public void playlistsOpenAndGoBack() {
        MainActivity main = SignedIn.openTab(3);
        View page = SignedIn.page(main);
        RecyclerView list = page.findViewById(R.id.rv_my_playlist);
        Device.waitFor(() -> rows(list).contains("Road trip"));
        assertTrue(rows(list), rows(list).contains("Evening"));

        // Opening a playlist shows its tracks in the same RecyclerView, so the same list is read
        // afterwards.
        SignedIn.row(list, "Road trip").performClick();
        Device.waitFor(() -> rows(list).contains("Utekai | Mumiy Troll"));
        assertTrue(rows(list), rows(list).contains("Vykhoda net | Splean"));

        page.findViewById(R.id.back).performClick();
        Device.waitFor(() -> rows(list).contains("Evening"));
    }

    @Test
    public void friendsOpenTheirMusicUnlessClosed() {
        MainActivity main = SignedIn.openTab(4);
        View page = SignedIn.page(main);
        RecyclerView list = page.findViewById(R.id.rv_my_playlist);
        Device.waitFor(() -> rows(list).contains("Anna Smirnova"));
        assertTrue(rows(list), rows(list).contains("Oleg Sidorov"));

        SignedIn.row(list, "Anna Smirnova").performClick();
        Device.waitFor(() -> rows(list).contains("Pachka sigaret | Kino"));

        page.findViewById(R.id.back).performClick();
        Device.waitFor(() -> rows(list).contains("Oleg Sidorov"));
        // back on the friend list, the tab coming into view again and the network returning
        // reload the friends, not Anna's tracks
        ViewPager pager = main.findViewById(R.id.main_pager);
        // Leaving the page and returning brings the friends page into view again, the first of the
        // two reload triggers named above.
        pager.setCurrentItem(3, false);
        pager.setCurrentItem(4, false);
        // Saved so the wait below can tell when a new adapter has replaced it, which marks a
        // completed reload.
        RecyclerView.Adapter<?> friends = list.getAdapter();
        // Second reload trigger: a Refresh event named network_state_change, posted on the default
        // EventBus.
        EventBus.getDefault().post(new Refresh("network_state_change", 0, null, null));
        Device.waitFor(() -> list.getAdapter() != friends && !rows(list).isEmpty());
        assertTrue(rows(list).toString(), rows(list).contains("Oleg Sidorov"));
        // This friend's profile is closed, so the page must show the no-access message instead of
        // tracks.
        SignedIn.row(list, "Oleg Sidorov").performClick();
        TextView empty = page.findViewById(R.id.empty_image);
        Device.waitFor(() -> main.getString(R.string.message_no_access).contentEquals(empty.getText()));
        assertEquals(View.VISIBLE, empty.getVisibility());
        // None of that friend's tracks may appear after the refusal.
        assertFalse(rows(list).contains("Bespechny angel"));
    }

    @Test
    public void aLongListShowsEveryTrackBesideItsAdSlots() {
        MainActivity main = SignedIn.openTab(2);
        // 68 items with titles T0 to T67; the loop index is also passed as each item's position
        // argument.
        List<MusicItem> tracks = new ArrayList<>();
        for (int i = 0; i < 68; i++)
            tracks.add(new MusicItem(false, "Download", "/m", "9" + i, "1001", "A", "T" + i, "200", "null", "", "", "", i, 2));
        // 45 tracks under a header, and 68 in a list without one, each fill the rows up to the last
        MusicAdapter online = new MusicAdapter(main, new ArrayList<>(tracks.subList(0, 45)), main, new String[]{"My music"}, TypeEnum.TYPE_ONLINE);
        DownloadedAdapter local = new DownloadedAdapter(main, tracks, main);
        // Counting view type 1 over every position gives the number of track rows; other view
        // types fill the remaining positions, so getItemCount exceeds the track count.
        assertEquals(45, IntStream.range(0, online.getItemCount()).filter(row -> online.getItemViewType(row) == 1).count());
        // The last position must be a track, so no other slot trails after the final track.
        assertEquals(1, online.getItemViewType(online.getItemCount() - 1));
        assertEquals(68, IntStream.range(0, local.getItemCount()).filter(row -> local.getItemViewType(row) == 1).count());
        assertEquals(1, local.getItemViewType(local.getItemCount() - 1));
    }
}
