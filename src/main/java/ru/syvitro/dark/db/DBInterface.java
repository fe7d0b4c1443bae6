/*
 * Operations on stored music items: insert one, delete by track and owner, count rows, look up a
 * track id for an action, and list all items or only those with one action.
 */
package ru.syvitro.dark.db;

import java.util.List;

import ru.syvitro.dark.model.MusicItem;

public abstract class DBInterface {
    public abstract void addDownloadAudio(MusicItem item);

    public abstract void removeDownloadAudio(String idTrack, String ownerIdTrack);

    public abstract int getDownloadAudioListCount();

    public abstract String getId(String idTrack, String ownerIdTrack, String actionTrack);

    public abstract List<MusicItem> getTotalAudioList();

    public abstract List<MusicItem> getTotalAudioListByAction(String actionList);

}
