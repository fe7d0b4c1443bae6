package ru.syvitro.dark.listener;

import java.util.List;

import ru.syvitro.dark.adapter.DownloadedAdapter;
import ru.syvitro.dark.model.MusicItem;

/**
 * Actions raised by the track rows and list headers, handled by the screen that hosts the list.
 */
public interface MusicItemListener {
    void onPlayButtonPressed(MusicItem item, List<MusicItem> list, boolean isOnline);

    void onDownloadButtonPressed(MusicItem item);

    void onDownloadAllButtonPressed(List<MusicItem> list);

    void onRemoveButtonPressed(MusicItem musicItem, DownloadedAdapter adapter, int index);

    void onItemLongPressed(MusicItem item);
}
