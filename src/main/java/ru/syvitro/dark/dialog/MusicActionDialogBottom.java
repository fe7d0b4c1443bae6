/*
 * Shows a bottom sheet of actions for one MusicItem passed in the arguments under "item", and
 * shows or hides each row by the item's section and URL. While the sheet is built, two background
 * tasks work out the track's file size and bitrate, preferring a cached local file over the remote
 * URL, and write the results into the sheet's text views. A click on a row does one of four
 * things: it calls ApiUtils, opens FindActivity, loads lyrics inside the sheet, or queues the item
 * in the Room database for caching or download and asks Helper to start the download service. The
 * Room handle is built in setupDialog and closed in onDestroy, and its queries run on the main
 * thread.
 */
package ru.syvitro.dark.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.room.Room;

import com.PinkiePie;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;

import ru.syvitro.dark.R;
import ru.syvitro.dark.activity.FindActivity;
import ru.syvitro.dark.cons.Constant;
import ru.syvitro.dark.db.DBContext;
import ru.syvitro.dark.db.SQLite;
import ru.syvitro.dark.helper.Helper;
import ru.syvitro.dark.listener.LyricsListener;
import ru.syvitro.dark.model.MusicItem;
import ru.syvitro.dark.util.ApiUtils;
import ru.syvitro.dark.view.TemplateView;

public class MusicActionDialogBottom extends BottomSheetDialogFragment implements View.OnClickListener {

    private static final String TAG = MusicActionDialogBottom.class.getSimpleName();

    private SharedPreferences preferences;
    /**
     * Room handle owned by this sheet. It allows main-thread queries because onClick looks up and
     * inserts rows directly on the UI thread.
     */
    private DBContext dbContext;
    private Helper helper;
    private MusicItem musicItem;
    private Dialog dialog;
    /**
     * Background lookups started from caculate; each one fills one text view when it finishes.
     */
    private SizeProcess sizeProcess;
    private QualityProcess qualityProcess;

    /**
     * Read from default preferences. Each falls back to the literal "NA" when the key is absent,
     * and that value is then passed on unchanged to ApiUtils.
     */
    private String userID, token;

    private TemplateView template;
    private TextView sizeTV, qualityTV, txtLyrics, txtCache;
    private View view;
    private ProgressBar loadingView;

    private LinearLayout contentActions;
    private RelativeLayout cacheRL, downloadRL, searchArtist, similarTracks, searchLyrics, addRL, removeRL;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Each sheet built its own database handle in setupDialog, so it closes it here.
        if (dbContext != null) dbContext.close();
        super.onDestroy();
    }

    /**
     * Builds the sheet's view and its state. The fragment must carry a Parcelable MusicItem under
     * "item", since every later step reads musicItem.
     */
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        this.dialog = dialog;
        this.view = View.inflate(getActivity(), R.layout.bottom_action_layout, null);

        initializeComponents(view);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        dbContext = Room.databaseBuilder(getActivity(), DBContext.class, "frogo_vk").fallbackToDestructiveMigration().allowMainThreadQueries().build();
        token = preferences.getString("ACCESS_TOKEN", "NA");
        userID = preferences.getString("USER_ID", "NA");

        musicItem = getArguments().getParcelable("item");

        // setActions runs after the listeners are attached, so a hidden row keeps its listener but
        // cannot be tapped.
        setOnClickListeners(searchArtist, similarTracks, searchLyrics, addRL, removeRL, cacheRL, downloadRL);
        setActions(musicItem);

        // Starts the size and bitrate lookups only after musicItem is set, because both tasks read
        // it as their single parameter.
        caculate();

        // If the item is already cached, the cache row switches to "clear" mode. onClick reads
        // this tag to choose between queueing and clearing. Tracks that are not cached keep the
        // "add" tag set in initializeComponents.
        if (SQLite.getInstance(getActivity()).checkItemExists(musicItem)) {
            txtCache.setText(getResources().getString(R.string.txt_clear_cache));
            txtCache.setTag("clear");
            setOnClickListeners(cacheRL);
        }

        dialog.setContentView(view);
    }

    /**
     * Runs both tasks on the shared thread pool so that size and bitrate resolve in parallel. A
     * failure to start one task is printed and swallowed, so the other task and the sheet itself
     * still come up.
     */
    private void caculate() {
        try {
            sizeProcess = new SizeProcess();
            sizeProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, musicItem);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        try {
            qualityProcess = new QualityProcess();
            qualityProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, musicItem);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Chooses which rows are visible. An item without an id loses add, remove and similar, because
     * those actions refer to one specific track. In that case the artist, lyrics, cache and
     * download rows keep their layout visibility.
     */
    private void setActions(MusicItem item) {
        if (item == null || item.getId() == null) {
            addRL.setVisibility(View.GONE);
            removeRL.setVisibility(View.GONE);
            similarTracks.setVisibility(View.GONE);
            return;
        }

        // My-music items can only be removed. Items from any section other than my music or find
        // can only be added. In both of these branches the other rows are left as the layout
        // defines them.
        if (item.getSection() == Constant.SECTION_MY_MUSIC) {
            addRL.setVisibility(View.GONE);
            removeRL.setVisibility(View.VISIBLE);
        } else {
            if (item.getSection() == Constant.SECTION_FIND) {
                // Find results whose URL contains this host keep only the lyrics and download
                // rows. Other find results keep add, lyrics and download.
                if (item.getUrl() != null && item.getUrl().contains("mp3fast.me")) {
                    addRL.setVisibility(View.GONE);
                    searchArtist.setVisibility(View.GONE);
                    similarTracks.setVisibility(View.GONE);
                    cacheRL.setVisibility(View.GONE);
                    removeRL.setVisibility(View.GONE);
                } else {
                    addRL.setVisibility(View.VISIBLE);
                    searchArtist.setVisibility(View.GONE);
                    similarTracks.setVisibility(View.GONE);

                    cacheRL.setVisibility(View.GONE);
                    removeRL.setVisibility(View.GONE);
                }
            } else {
                addRL.setVisibility(View.VISIBLE);
                removeRL.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Registers this fragment as the single click handler. onClick then tells the rows apart by
     * view id.
     */
    private void setOnClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    private void initializeComponents(View view) {
        helper = Helper.getInstance(getActivity());

        qualityTV = view.findViewById(R.id.item_quality);
        sizeTV = view.findViewById(R.id.item_size);
        template = view.findViewById(R.id.template_ads);
        loadingView = view.findViewById(R.id.progress_bar);

        contentActions = view.findViewById(R.id.content_actions);
        searchArtist = view.findViewById(R.id.rl_search_artist);
        similarTracks = view.findViewById(R.id.rl_search_similar);
        searchLyrics = view.findViewById(R.id.rl_search_lyrics);
        addRL = view.findViewById(R.id.rl_add_to_my_music);
        removeRL = view.findViewById(R.id.rl_remove_from_my_music);
        cacheRL = view.findViewById(R.id.rl_cache);
        downloadRL = view.findViewById(R.id.rl_download);

        txtLyrics = view.findViewById(R.id.txt_view);
        txtCache = view.findViewById(R.id.txt_cache);
        // Default cache mode. setupDialog replaces it with "clear" when SQLite already holds the
        // item.
        txtCache.setTag("add");
    }

    /**
     * Each branch checks the network first and shows a toast when it is down. The add and remove
     * calls do not cancel the sheet here; they pass the dialog on to ApiUtils instead.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_share:
                if (helper.isNetworkReady()) {
                    helper.shareAudioWithMessageOnWall(musicItem);
                    dialog.cancel();
                } else
                    helper.showToast(getResources().getString(R.string.message_network), 2);
                break;
            case R.id.rl_add_to_my_music:
                if (helper.isNetworkReady()) {
                    ApiUtils.getInstance(getActivity()).addMusic(token, userID, musicItem, dialog, null);
                } else {
                    helper.showToast(getResources().getString(R.string.message_network), 2);
                }
                break;
            case R.id.rl_remove_from_my_music:
                if (helper.isNetworkReady()) {
                    ApiUtils.getInstance(getActivity()).deleteMusic(userID, musicItem, dialog, null);
                } else {
                    helper.showToast(getResources().getString(R.string.message_network), 2);
                }
                break;
            case R.id.rl_search_artist:
                if (helper.isNetworkReady()) {
                    // Returns early while detached, because the Intent needs the activity as its
                    // context.
                    if (getActivity() == null) return;

                    Intent intent = new Intent(getActivity(), FindActivity.class);
                    intent.setAction("artist");
                    intent.putExtra("artist_name", musicItem.getArtist());
                    startActivity(intent);

                    dialog.cancel();
                } else {
                    helper.showToast(getResources().getString(R.string.message_network), 2);
                }

                break;
            case R.id.rl_search_similar:
                if (helper.isNetworkReady()) {
                    if (getActivity() == null) return;

                    Intent intent = new Intent(getActivity(), FindActivity.class);
                    intent.setAction("similar");
                    intent.putExtra("title_name", getActivity().getResources().getString(R.string.txt_find_similar));
                    // The target is built as owner id and track id joined by an underscore. For
                    // example, owner 123 and id 456 give "123_456".
                    intent.putExtra("target_audio", musicItem.getOwner_id() + "_" + musicItem.getId());
                    startActivity(intent);

                    dialog.cancel();
                } else {
                    helper.showToast(getResources().getString(R.string.message_network), 2);
                }
                break;
            case R.id.rl_search_lyrics:
                if (helper.isNetworkReady()) {
                    if (getActivity() == null) return;

                    // Swaps the action list for a spinner while the lyrics load. Both callbacks
                    // hide the spinner and show either the text or a not-found message in the same
                    // view, so the sheet stays open.
                    contentActions.setVisibility(View.GONE);
                    txtLyrics.setVisibility(View.GONE);
                    loadingView.setVisibility(View.VISIBLE);
                    ApiUtils.getInstance(getActivity()).getAudioLyrics(musicItem.getArtist(), musicItem.getTitle(), new LyricsListener() {
                        @Override
                        public void onSuccess(String result) {
                            loadingView.setVisibility(View.GONE);
                            txtLyrics.setText(result);
                            txtLyrics.setVisibility(View.VISIBLE);
                            PinkiePie.DianePie();
                        }

                        @Override
                        public void onError() {
                            loadingView.setVisibility(View.GONE);
                            txtLyrics.setText(R.string.messag_not_found);
                            txtLyrics.setVisibility(View.VISIBLE);
                            PinkiePie.DianePie();
                        }
                    });
                } else {
                    helper.showToast(getResources().getString(R.string.message_network), 2);
                }
                break;
            case R.id.rl_cache:
                // An "add" tag queues the track for caching. Any other tag means the track is
                // cached already, so the cache is cleared and the sheet closes.
                if (txtCache.getTag().equals("add")) {
                    if (helper.isNetworkReady()) {
                        // This mutates the shared musicItem, so its action string becomes part of
                        // the lookup key on the next line.
                        musicItem.setAction(getResources().getString(R.string.txt_cache));

                        // A queue row is keyed by id, owner id and action. Only a new row
                        // increments total_caching_count; an existing row just starts the service
                        // again, which passes true for caching.
                        if (dbContext.dbActions().getId(musicItem.getId(), musicItem.getOwner_id(), musicItem.getAction()) == null) {
                            int currentCount = preferences.getInt("total_caching_count", 0);
                            preferences.edit().putInt("total_caching_count", currentCount + 1).apply();

                            dbContext.dbActions().addDownloadAudio(musicItem);
                            helper.checkPermissionsForStartDownService(getActivity(), true);
                        } else {
                            helper.checkPermissionsForStartDownService(getActivity(), true);
                        }
                        dialog.cancel();
                    } else {
                        helper.showToast(getResources().getString(R.string.message_network), 2);
                    }
                } else {
                    helper.clearCache(getActivity(), musicItem);
                    dialog.cancel();
                }

                break;
            case R.id.rl_download:
                if (helper.isNetworkReady()) {
                    // Same flow as caching, but under the download action string, with
                    // total_downloading_count and false passed to the service start. A track can
                    // therefore be queued once for caching and once for download.
                    musicItem.setAction(getResources().getString(R.string.txt_download));

                    if (dbContext.dbActions().getId(musicItem.getId(), musicItem.getOwner_id(), musicItem.getAction()) == null) {
                        int currentCount = preferences.getInt("total_downloading_count", 0);
                        preferences.edit().putInt("total_downloading_count", currentCount + 1).apply();

                        dbContext.dbActions().addDownloadAudio(musicItem);
                        helper.checkPermissionsForStartDownService(getActivity(), false);
                    } else {
                        helper.checkPermissionsForStartDownService(getActivity(), false);
                    }
                    dialog.cancel();
                } else {
                    helper.showToast(getResources().getString(R.string.message_network), 2);
                }
                break;
        }
    }


    /**
     * Inner class, so it reads the fragment's preferences, helper and views directly. The lint
     * warning about holding the fragment is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private class SizeProcess extends AsyncTask<MusicItem, Void, String> {

        @Override
        protected String doInBackground(MusicItem... music) {
            String result;
            MusicItem item = music[0];

            String url = item.getUrl();
            File file = null;

            // The cache path is built from the removable SD card root or from external storage,
            // followed by "/.VK Player/", the item's cache folder and its cache name.
            if (preferences.getBoolean("use_sd_card", false)) {
                file = new File(helper.getRemovableSdCardPath() + "/.VK Player/" + item.getCacheFolder() + "/" + item.getCacheName());
            } else {
                file = new File(Environment.getExternalStorageDirectory().toString() + "/.VK Player/" + item.getCacheFolder() + "/" + item.getCacheName());
            }

            // An empty URL means only the local file can be measured. The task returns an empty
            // string if the fragment has already been detached.
            if (url.equals("")) {
                if (getActivity() != null)
                    return Helper.getSizeUri(getActivity(), file.getAbsolutePath());
                else
                    return "";
            } else {
                // Downloads always take their size from the URL. Other sections use the cached
                // file when it exists and fall back to the URL otherwise.
                switch (item.getSection()) {
                    case Constant.SECTION_DOWNLOADS:
                        result = Helper.getSize(url);
                        break;
                    default:
                        if (file.exists()) {
                            result = Helper.getSizeUri(getActivity(), file.getAbsolutePath());
                        } else {
                            result = Helper.getSize(url);
                        }
                        break;
                }
            }

            return result;
        }

        /**
         * Runs on the UI thread, so it can write straight into sizeTV.
         */
        @Override
        protected void onPostExecute(String value) {
            sizeTV.setText(value);
        }
    }

    /**
     * Mirrors SizeProcess, but computes bitrate from the same file or URL together with the item's
     * duration.
     */
    @SuppressLint("StaticFieldLeak")
    private class QualityProcess extends AsyncTask<MusicItem, Void, String> {

        @Override
        protected String doInBackground(MusicItem... music) {
            String result;
            MusicItem item = music[0];

            String url = item.getUrl();
            String duration = item.getDuration();
            File file = null;

            if (preferences.getBoolean("use_sd_card", false)) {
                file = new File(helper.getRemovableSdCardPath() + "/.VK Player/" + item.getCacheFolder() + "/" + item.getCacheName());
            } else {
                file = new File(Environment.getExternalStorageDirectory().toString() + "/.VK Player/" + item.getCacheFolder() + "/" + item.getCacheName());
            }


            // The same source choice as in SizeProcess: local file for an empty URL, the URL for
            // downloads, otherwise the cached file when present.
            if (url.equals("")) {
                if (getActivity() != null)
                    return Helper.getQualityUri(getActivity(), file.getAbsolutePath(), duration);
                else
                    return "";
            } else {
                switch (item.getSection()) {
                    case Constant.SECTION_DOWNLOADS:
                        result = Helper.getQuality(url, duration);
                        break;
                    default:
                        if (file.exists()) {
                            result = Helper.getQualityUri(getActivity(), file.getAbsolutePath(), duration);
                        } else {
                            result = Helper.getQuality(url, duration);
                        }
                        break;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String value) {
            // The unit is appended here. For example, a result of "320" is shown as "320kbps".
            qualityTV.setText(value + "kbps");
        }
    }

    /**
     * Returns early without an activity, because both the builder and the ad unit id string need a
     * context.
     */
    private void loadNativeAds() {
        if (getActivity() == null) return;

        AdLoader.Builder builder = new AdLoader.Builder(getActivity(),
                getActivity().getResources().getString(R.string.native_ad_unit_id));
        // When a unified native ad arrives, it is bound to the template view and the template is
        // made visible.
        builder.forUnifiedNativeAd(
                unifiedNativeAd -> {
                    // Show the ad.
                    template.setNativeAd(unifiedNativeAd);
                    template.setVisibility(View.VISIBLE);
                });

        builder.build();
        new AdRequest.Builder().build();
        PinkiePie.DianePie();
    }

}
