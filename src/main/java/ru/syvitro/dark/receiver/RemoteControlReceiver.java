/*
 * Drives MusicService from media-button and headset-plug broadcasts. Next and previous step
 * through the PlaylistHolder list and wrap around at either end, while play, pause and the headset
 * hook toggle playback. A shared-preference flag, "isReadyEvent", lets one button press through
 * and then blocks further presses for 300 ms. Unplugging a headset (state 0) pauses playback;
 * plugging one in (state 1) restarts the last played item if nothing is playing.
 */
package ru.syvitro.dark.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Toast;

import ru.syvitro.dark.holder.PlaylistHolder;
import ru.syvitro.dark.model.MusicItem;
import ru.syvitro.dark.service.MusicService;

public class RemoteControlReceiver extends BroadcastReceiver {

    /**
     * Looked up again from PlaylistHolder.getInstance for each event that needs it.
     */
    private PlaylistHolder playlistHolder;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != intent && null != intent.getAction()) {
            if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
                // Defaults to true, so the first press is handled when the flag has never been
                // written.
                boolean isReadyEvent = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isReadyEvent", true);
                if (isReadyEvent) {
                    KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    // Shows the raw numeric key code for every press that passes the gate.
                    Toast.makeText(context, key.getKeyCode() + "", Toast.LENGTH_SHORT).show();
                    switch (key.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_NEXT: {
                            playlistHolder = PlaylistHolder.getInstance(context);
                            if (playlistHolder != null && !playlistHolder.getPlaylist().isEmpty()) {
                                int currentPosition = playlistHolder.getCurrentPlaying();
                                // Wraps to the start: with 5 items and current index 4, 5 is not
                                // below 5, so position becomes 0.
                                int position = (currentPosition + 1) < playlistHolder.getPlaylist().size()
                                        ? currentPosition + 1
                                        : 0;
                                MusicItem item = playlistHolder.getPlaylist().get(position);
                                MusicService.getInstance().startMusicService(context, item);
                            }
                            break;
                        }
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                            playlistHolder = PlaylistHolder.getInstance(context);
                            if (playlistHolder != null && !playlistHolder.getPlaylist().isEmpty()) {
                                int currentPosition = playlistHolder.getCurrentPlaying();
                                // Wraps to the end: at index 0 the previous item is the last one,
                                // at size - 1.
                                MusicItem item = (currentPosition - 1) >= 0
                                        ? playlistHolder.getPlaylist().get((currentPosition - 1))
                                        : playlistHolder.getPlaylist().get(playlistHolder.getPlaylist().size() - 1);
                                MusicService.getInstance().startMusicService(context, item);
                            }
                            break;
                        }
                        // PLAY, PAUSE and HEADSETHOOK all toggle based on MusicService.isPlaying,
                        // so a PLAY key pauses music that is already playing.
                        case KeyEvent.KEYCODE_MEDIA_PLAY: {
                            if (MusicService.isPlaying()) {
                                MusicService.getInstance().pauseMusicService(context);
                            } else {
                                MusicService.getInstance().resumeMusicService(context);
                            }
                            break;
                        }
                        case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                            if (MusicService.isPlaying()) {
                                MusicService.getInstance().pauseMusicService(context);
                            } else {
                                MusicService.getInstance().resumeMusicService(context);
                            }
                            break;
                        }
                        case KeyEvent.KEYCODE_HEADSETHOOK: {
                            if (MusicService.isPlaying()) {
                                MusicService.getInstance().pauseMusicService(context);
                            } else {
                                MusicService.getInstance().resumeMusicService(context);
                            }
                            break;
                        }
                    }
                    // Ignore further button events for 300 ms
                    new Handler().postDelayed(() -> PreferenceManager
                                    .getDefaultSharedPreferences(context)
                                    .edit()
                                    .putBoolean("isReadyEvent", true)
                                    .apply()
                            , 300);
                    // Clears the flag that the runnable scheduled above sets back to true on this
                    // thread's Looper after 300 ms. Any button broadcast arriving in between skips
                    // the whole key handling.
                    PreferenceManager.getDefaultSharedPreferences(context)
                            .edit()
                            .putBoolean("isReadyEvent", false)
                            .apply();
                }
            } else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // Per ACTION_HEADSET_PLUG, 0 means unplugged and 1 plugged; the default -1 matches
                // no case, so nothing happens.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        if (MusicService.isPlaying()) {
                            MusicService.getInstance().pauseMusicService(context);
                        }
                        break;
                    case 1:
                        if (!MusicService.isPlaying()) {
                            playlistHolder = PlaylistHolder.getInstance(context);
                            if (playlistHolder != null) {
                                // The last played item from PlaylistHolder is passed straight to
                                // startMusicService.
                                MusicItem item = playlistHolder.getLastPlaying();
                                MusicService.getInstance().startMusicService(context, item);
                            }
                        }
                        break;
                }
            }
        }
    }
}
