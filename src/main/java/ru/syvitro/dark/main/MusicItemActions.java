/*
 * Turns a track row's buttons into calls on the shared PlaylistHolder queue and MusicService. A
 * play press first makes the row's list the queue and sets the section, then compares the pressed
 * item with the queue's playing and last played items to choose pause, resume or a fresh start.
 * Streamed items also need the network, while downloaded or cached ones play without it. Removal
 * asks first, then deletes the file, drops the row and moves the queue's current position back
 * past the removed row.
 */
package ru.syvitro.dark.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.syvitro.dark.R;
import ru.syvitro.dark.adapter.DownloadedAdapter;
import ru.syvitro.dark.cons.Constant;
import ru.syvitro.dark.dialog.MusicAllDownloadCacheDialog;
import ru.syvitro.dark.helper.Helper;
import ru.syvitro.dark.holder.PlaylistHolder;
import ru.syvitro.dark.listener.MusicItemListener;
import ru.syvitro.dark.model.MusicItem;
import ru.syvitro.dark.service.MusicService;

/**
 * What a track row's buttons do on any screen that lists tracks: play or pause, the action sheet,
 * download or cache all, and removing a downloaded file. A long press opens the action sheet too.
 */
public class MusicItemActions implements MusicItemListener {

    private final String TAG = MusicItemActions.class.getSimpleName();
    private final FragmentActivity activity;
    private final Helper helper;
    /**
     * Default preferences, read here for "last_section".
     */
    private final SharedPreferences preferences;

    public MusicItemActions(FragmentActivity activity) {
        this.activity = activity;
        this.helper = Helper.getInstance(activity);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * newInstance keeps the playing and last played items, so they are read after the list becomes
     * the queue and still describe the track from before this press.
     */
    @Override
    public void onPlayButtonPressed(MusicItem playedItem, List<MusicItem> allItems, boolean isDownloaded){
        PlaylistHolder playlistHolder = PlaylistHolder.newInstance(activity, allItems);
        MusicItem nowPlaying = playlistHolder.getItemPlaying();
        MusicItem beforePlaying = playlistHolder.getLastPlaying();

        // Search results keep the find section; any other row takes the stored "last_section",
        // which is 0 when it was never set.
        if(playedItem.getSection() == Constant.SECTION_FIND)
            PlaylistHolder.getInstance(activity).setSection(Constant.SECTION_FIND);
        else
            PlaylistHolder.getInstance(activity).setSection(preferences.getInt("last_section", 0));

        // Only an item that is neither downloaded nor cached streams, so only it needs the
        // network; the else branch plays from storage or cache.
        if(!isDownloaded && playedItem.getCacheName() == null){
            if(helper.isNetworkReady()) {
                try {
                    // Network rows are matched on the remote id, title, artist and list id. A null
                    // in those fields, or any other exception, ends in the catch, which starts the
                    // track afresh.
                    if (nowPlaying != null && nowPlaying.getId().equals(playedItem.getId()) && nowPlaying.getTitle().equals(playedItem.getTitle())
                            && nowPlaying.getArtist().equals(playedItem.getArtist()) && nowPlaying.get_id() == playedItem.get_id()) {
                        Log.e(TAG, "Network item paused");
                        MusicService.getInstance().pauseMusicService(activity);
                    } else if (beforePlaying != null && beforePlaying.getId().equals(playedItem.getId())
                            && nowPlaying != null && nowPlaying.getTitle().equals(playedItem.getTitle())
                            && nowPlaying.getArtist().equals(playedItem.getArtist()) && beforePlaying.get_id() == playedItem.get_id()) {
                        Log.e(TAG, "Network item resume");
                        MusicService.getInstance().resumeMusicService(activity);
                    } else {
                        Log.e(TAG, "Network item start");
                        MusicService.getInstance().startMusicService(activity, playedItem);
                    }
                }catch (Exception e){
                    Log.e(TAG, "Network item play");
                    MusicService.getInstance().startMusicService(activity, playedItem);
                }
            }else{
                helper.showToast(activity.getResources().getString(R.string.message_network), 2);
            }
        }else{
            // Storage rows are matched on title, artist and list id only, without the remote id.
            // The last played item's title and artist are null-checked, so a file without tags
            // starts afresh instead of throwing.
            if (nowPlaying != null && nowPlaying.getTitle().equals(playedItem.getTitle())
                    && nowPlaying.getArtist().equals(playedItem.getArtist()) && nowPlaying.get_id() == playedItem.get_id()){
                Log.e(TAG, "Storage item paused: New " + playedItem.get_id() + ", Last: " + nowPlaying.get_id());
                MusicService.getInstance().pauseMusicService(activity);
            } else if (beforePlaying != null && beforePlaying.getTitle() != null
                        && beforePlaying.getTitle().equals(playedItem.getTitle())
                        && beforePlaying.getArtist() != null && beforePlaying.getArtist().equals(playedItem.getArtist())
                        && beforePlaying.get_id() == playedItem.get_id()){
                Log.e(TAG, "Storage item resume");
                MusicService.getInstance().resumeMusicService(activity);
            } else {
                Log.e(TAG, "Storage item start");
                MusicService.getInstance().startMusicService(activity, playedItem);
            }
        }
    }

    @Override
    public void onDownloadButtonPressed(MusicItem item) {
        helper.checkUrlAndShowBottomActionDialog(activity, activity.getSupportFragmentManager(), item);
    }

    @Override
    public void onDownloadAllButtonPressed(List<MusicItem> allItems) {
        Bundle bundle = new Bundle();
        // Only the ArrayList type is checked at run time, so a list of any other List class throws
        // ClassCastException here.
        bundle.putParcelableArrayList("item", (ArrayList<? extends Parcelable>) allItems);
        FragmentManager fm = activity.getSupportFragmentManager();
        MusicAllDownloadCacheDialog settingsDialog = MusicAllDownloadCacheDialog.newInstance(bundle);
        // The dialog is shown under the "dialog" tag, the same tag the tests use to find a row's
        // sheet.
        settingsDialog.show(fm, "dialog");
    }

    @Override
    public void onRemoveButtonPressed(MusicItem item, final DownloadedAdapter adapter, final int position) {
        new MaterialDialog.Builder(activity)
                .title(R.string.txt_remove)
                .content(activity.getResources().getString(R.string.question_remove) + " " + item.getTitle() + " ?")
                .positiveText(android.R.string.ok)
                .onPositive((dialog, which) -> {
                        // The return value of delete is ignored. A file that could not be deleted
                        // is not reported, and its row is still removed.
                        try{
                            File f = new File(item.getUri());
                            f.delete();
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        try {
                            adapter.removeItem(position);
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        PlaylistHolder plHolder = PlaylistHolder.getInstance(activity);
                        if(plHolder == null)
                            plHolder = PlaylistHolder.newInstance(activity, new ArrayList<>());
                        MusicItem itemPlaying = plHolder.getItemPlaying();

                        if(itemPlaying != null) {
                            // A null remote id marks a downloaded track. If it is the one playing,
                            // playback pauses and both items become placeholders with id -1, so a
                            // later press on a row with the same list id is not taken as pause or
                            // resume.
                            if (itemPlaying.get_id() == item.get_id() && itemPlaying.getId() == null) {
                                MusicService.getInstance().pauseMusicService(activity);
                                plHolder.setLastPlaying(new MusicItem(-1));
                                // setItemPlaying maps -1 through indexOf. When no row has id -1,
                                // indexOf returns the id itself, so the current position becomes
                                // -1 and the shift below does not happen.
                                plHolder.setItemPlaying(new MusicItem(-1));
                            }
                        }

                        // Only rows above the current track move it. For example, with the current
                        // track at 5 and row 2 removed, setCurrentPlaying(4) runs. That value is
                        // treated as a row id, so the position becomes that of the row with id 4,
                        // or 4 itself if no such row exists.
                        if(position < plHolder.getCurrentPlaying()) {
                            int current = plHolder.getCurrentPlaying();
                            plHolder.setCurrentPlaying(current - 1);
                        }
                        helper.showToast(activity.getResources().getString(R.string.txt_deleted), Toast.LENGTH_SHORT);
                })
                .negativeText(android.R.string.cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    public void onItemLongPressed(MusicItem item) {
        onDownloadButtonPressed(item);
    }
}
