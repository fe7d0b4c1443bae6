/*
 * Result of refreshing a track: the updated item, or a failure.
 */
package ru.syvitro.dark.listener;

import ru.syvitro.dark.model.MusicItem;

public interface OnAudioUrlUpdateListener {
    void onSuccess(MusicItem item);

    void onFailed();
}
