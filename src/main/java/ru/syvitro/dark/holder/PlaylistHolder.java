package ru.syvitro.dark.holder;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;

import ru.syvitro.dark.model.MusicItem;

/**
 * The play queue shared by the lists, MusicService and the player screen. The queue is kept in the
 * list's order, or shuffled while "shuffle_state" is 1. Observers hear every change of the playing
 * item.
 */
public class PlaylistHolder extends Observable {

    private static PlaylistHolder playlistHolder;
    /** Native ads loaded for the lists' ad slots. */
    private static final List<Object> adsList = new ArrayList<>();

    /** Adapters register before their own fields are set, so a null context must be taken too. */
    private Context context;
    private List<MusicItem> original = new ArrayList<>();
    private List<MusicItem> playlist = new ArrayList<>();
    private MusicItem itemPlaying;
    private MusicItem lastPlaying;
    private int currentPlaying;
    private int section;
    private boolean userMusicOpen;
    private boolean playlistOpen;

    /** The queue, empty until a list is played or shown. */
    public static synchronized PlaylistHolder getInstance(Context context) {
        if (playlistHolder == null) playlistHolder = new PlaylistHolder();
        if (context != null)
            playlistHolder.context = context.getApplicationContext();
        return playlistHolder;
    }

    /**
     * Makes the given list the queue. The playing and last played items stay, so a list rebuilt
     * while a track plays keeps showing it.
     */
    public static synchronized PlaylistHolder newInstance(Context context, List<MusicItem> list) {
        getInstance(context).setPlaylist(list);
        return playlistHolder;
    }

    public static List<Object> getAdsList() {
        return adsList;
    }

    public List<MusicItem> getPlaylist() {
        return playlist;
    }

    /** The same list again keeps the present (maybe shuffled) order. */
    public void setPlaylist(List<MusicItem> list) {
        if (list == original) return;
        original = list;
        playlist = new ArrayList<>(list);
        setShuffleState();
    }

    /** Shuffles the queue while "shuffle_state" is 1, else restores the list's order. */
    public void setShuffleState() {
        playlist = new ArrayList<>(original);
        if (context != null && PreferenceManager.getDefaultSharedPreferences(context).getInt("shuffle_state", 0) == 1)
            Collections.shuffle(playlist);
        if (itemPlaying != null) currentPlaying = indexOf(itemPlaying.get_id());
    }

    public MusicItem getItemPlaying() {
        return itemPlaying;
    }

    public void setItemPlaying(MusicItem item) {
        itemPlaying = item;
        if (item != null) {
            lastPlaying = item;
            currentPlaying = indexOf(item.get_id());
        }
        changed();
    }

    public MusicItem getLastPlaying() {
        return lastPlaying;
    }

    public void setLastPlaying(MusicItem item) {
        lastPlaying = item;
        changed();
    }

    /** Position of the current track in the queue. */
    public int getCurrentPlaying() {
        return currentPlaying;
    }

    /** Takes the id of a row of the list; ids are list positions, so unshuffled both agree. */
    public void setCurrentPlaying(int id) {
        currentPlaying = indexOf(id);
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public void setUserMusicOpen(boolean userMusicOpen) {
        this.userMusicOpen = userMusicOpen;
    }

    public void setPlaylistOpen(boolean playlistOpen) {
        this.playlistOpen = playlistOpen;
    }

    /** Playback paused: nothing plays, the last played item stays. */
    public void setPaused() {
        itemPlaying = null;
        changed();
    }

    public void setStopped() {
        itemPlaying = null;
        changed();
    }

    private int indexOf(int id) {
        for (int i = 0; i < playlist.size(); i++) {
            if (playlist.get(i).get_id() == id) return i;
        }
        return id;
    }

    private void changed() {
        setChanged();
        notifyObservers(itemPlaying);
    }
}
