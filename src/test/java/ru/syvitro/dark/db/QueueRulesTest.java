/*
 * Tests two stores through a shared track builder. The first is the Room DAO DBInterface behind
 * the download queue, built on the "frogo_vk" database with main-thread queries allowed so each
 * call returns its result directly. The second is the SQLite cache singleton, whose rows are kept
 * per section and per playlist. Every MusicItem uses owner "1001", so getId and
 * removeDownloadAudio are called with that owner.
 */
package ru.syvitro.dark.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.room.Room;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.syvitro.dark.model.MusicItem;
import ru.syvitro.dark.model.PlayList;
import ru.syvitro.dark.model.User;

/** The download queue (Room) and the offline cache (SQLite) that downloading and caching rest on. */
@RunWith(RobolectricTestRunner.class)
public class QueueRulesTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Only id, action and section vary; the id is also built into the artist, the title and two
     * more fields. For example, track("3", "Download", 2) has artist "Artist 3" and title "Title
     * 3".
     */
    private static MusicItem track(String id, String action, int section) {
        return new MusicItem(false, action, "/m", id, "1001", "Artist " + id, "Title " + id, "200", "null",
                "1001_" + id, "", "h" + id, 0, section);
    }

    @Test
    public void theQueueKeepsRowsByActionInOrderAndDropsATrackWhole() {
        // Without allowMainThreadQueries, Room throws when queried on the main thread, which is
        // where the test runs.
        DBInterface queue = Room.databaseBuilder(app, DBContext.class, "frogo_vk").allowMainThreadQueries().build().dbActions();
        queue.addDownloadAudio(track("1", "Download", 2));
        queue.addDownloadAudio(track("2", "Cache", 2));
        queue.addDownloadAudio(track("3", "Download", 2));
        // The same id "2" is added again under a different action and becomes a separate row
        // rather than replacing the first.
        queue.addDownloadAudio(track("2", "Download", 2));

        // Four rows, because id "2" counts once for Cache and once for Download.
        assertEquals(4, queue.getDownloadAudioListCount());
        assertEquals("1", queue.getTotalAudioListByAction("Download").get(0).getId());
        // Download rows keep insertion order (1, 3, 2), so index 2 is the second row for "2".
        assertEquals("2", queue.getTotalAudioListByAction("Download").get(2).getId());
        assertEquals(1, queue.getTotalAudioListByAction("Cache").size());
        // getId returns the id when a row with that id, owner and action exists, and null
        // otherwise; track 1 was queued only for Download.
        assertEquals("2", queue.getId("2", "1001", "Cache"));
        assertNull(queue.getId("1", "1001", "Cache"));

        // a finished track leaves the queue under both actions
        queue.removeDownloadAudio("2", "1001");
        // Removal goes by id and owner only, so both rows of "2" go, leaving Download rows 1 and
        // 3.
        assertEquals(0, queue.getTotalAudioListByAction("Cache").size());
        assertEquals(2, queue.getTotalAudioListByAction("Download").size());
    }

    @Test
    public void theCacheKeepsRowsPerSectionAndPlaylist() {
        // getInstance returns a shared instance, so rows from other tests can be present; the
        // assertions below filter by id.
        SQLite cache = SQLite.getInstance(app);
        MusicItem mine = track("10", "Cache", 2);
        mine.setCacheName("a.frogo");
        MusicItem inPlaylist = track("11", "Cache", 3);
        inPlaylist.setCacheName("b.frogo");
        PlayList roadTrip = new PlayList("7", "1001", "Road trip", "", "hash");
        // A null playlist id stores the track outside any playlist.
        assertTrue(cache.insertCacheAudio(mine, null));
        assertTrue(cache.insertCachePlaylist(roadTrip));
        assertTrue(cache.insertCacheAudio(inPlaylist, roadTrip.getId()));

        assertEquals(1, cache.getCacheItemList(2).stream().filter(i -> i.getId().equals("10")).count());
        // The same track does not appear when listing section 0.
        assertEquals(0, cache.getCacheItemList(0).stream().filter(i -> i.getId().equals("10")).count());
        // Track 11 was stored with a playlist id, so it shows only through its playlist and
        // section 3 lists nothing.
        assertTrue(cache.getCacheItemList(3).isEmpty());
        assertEquals("11", cache.getCachePlaylistItemList(roadTrip).get(0).getId());
        assertTrue(cache.getCachePlaylistList().stream().anyMatch(p -> p.getTitle().equals("Road trip")));

        // a track is found in its own section only, and brings its cache file's name
        MusicItem probe = track("10", null, 2);
        // checkItemExists also copies the stored cache file name into the probe.
        assertTrue(cache.checkItemExists(probe));
        assertEquals("a.frogo", probe.getCacheName());
        // An identical id in section 0 is not found, because the lookup includes the section.
        assertFalse(cache.checkItemExists(track("10", null, 0)));

        assertTrue(cache.deleteCacheItem(mine));
        // Once the row is deleted, the same probe reports nothing.
        assertFalse(cache.checkItemExists(track("10", null, 2)));
    }

    @Test
    public void theCacheKeepsAFriendWhoseNameIsOneWord() {
        SQLite cache = SQLite.getInstance(app);
        // The user's name is a single word with no surname; the insert must succeed and the row
        // must read back by id.
        assertTrue(cache.insertCacheFriend(new User("1005", "Cher", "photo")));
        assertTrue(cache.getCacheUserList().stream().anyMatch(u -> u.getId().equals("1005")));
    }
}
