/*
 * Tests the singleton queue holder. A second newInstance call returns the same object, replacing
 * its list while keeping the playing item and its index. setShuffleState reorders the queue
 * according to the shuffle_state preference and keeps the current index on the playing item.
 * Observers receive the new playing item, then null on stop. All tests share one application
 * context.
 */
package ru.syvitro.dark.holder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import ru.syvitro.dark.model.MusicItem;

@RunWith(RobolectricTestRunner.class)
public class PlaylistHolderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each item's id equals its position, so a position can be checked through get_id.
     */
    private static List<MusicItem> list(int size) {
        List<MusicItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            MusicItem item = new MusicItem(i);
            item.setTitle("t" + i);
            items.add(item);
        }
        return items;
    }

    @Test
    public void newQueueKeepsThePlayingItemAndItsPosition() {
        List<MusicItem> first = list(5);
        PlaylistHolder holder = PlaylistHolder.newInstance(context, first);
        holder.setItemPlaying(first.get(3));
        assertEquals(3, holder.getCurrentPlaying());

        List<MusicItem> second = list(8);
        // The second call hands back the existing holder rather than building a new one.
        assertSame(holder, PlaylistHolder.newInstance(context, second));
        assertSame(first.get(3), holder.getItemPlaying());
        assertEquals(8, holder.getPlaylist().size());
        // The index stays 3 with the new 8-item list.
        assertEquals(3, holder.getCurrentPlaying());

        // Pausing clears the playing item but keeps it as the last one played.
        holder.setPaused();
        assertEquals(null, holder.getItemPlaying());
        assertSame(first.get(3), holder.getLastPlaying());
    }

    @Test
    public void shuffleReordersTheQueueAndFollowsThePlayingItem() {
        List<MusicItem> items = list(30);
        PlaylistHolder holder = PlaylistHolder.newInstance(context, items);
        holder.setItemPlaying(items.get(7));

        // commit writes synchronously, so setShuffleState reads the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("shuffle_state", 1).commit();
        holder.setShuffleState();
        // With 30 items, a shuffle that keeps the original order has a chance of 1 in 30!, so this
        // check does not flake in practice.
        assertNotEquals(items, holder.getPlaylist());
        // Wherever item 7 landed, the current index points at it.
        assertEquals(7, holder.getPlaylist().get(holder.getCurrentPlaying()).get_id());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("shuffle_state", 0).commit();
        holder.setShuffleState();
        // Turning shuffle off restores the original order, and the index goes back to 7.
        assertEquals(items, holder.getPlaylist());
        assertEquals(7, holder.getCurrentPlaying());
    }

    @Test
    public void observersHearTheChangeOfThePlayingItem() {
        List<MusicItem> items = list(3);
        PlaylistHolder holder = PlaylistHolder.newInstance(context, items);
        List<Object> heard = new ArrayList<>();
        // A java.util.Observer receives the argument given to notifyObservers; the lambda records
        // each one in order.
        Observer observer = (o, arg) -> heard.add(arg);
        holder.addObserver(observer);

        holder.setItemPlaying(items.get(1));
        holder.setStopped();
        holder.deleteObserver(observer);

        // Two notifications: the item set playing, then null for stop.
        assertEquals(2, heard.size());
        assertSame(items.get(1), heard.get(0));
        assertEquals(null, heard.get(1));
    }
}
