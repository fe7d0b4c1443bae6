/*
 * Called for a tap on a playlist, with the list and position.
 */
package ru.syvitro.dark.listener;

import java.util.List;

import ru.syvitro.dark.model.PlayList;

public interface PlaylistItemListener {
    void onPlaylistItemClick(List<PlayList> playLists, int position);
}
