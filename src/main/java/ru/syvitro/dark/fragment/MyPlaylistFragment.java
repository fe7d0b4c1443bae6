/*
 * Shows the user's playlists and, after one is tapped, that playlist's tracks, both in one
 * RecyclerView, with the isPlaylist flag tracking which level is active. Online loads go through
 * ApiUtils, whose results come back as Refresh events over EventBus tagged with this fragment's
 * TAG. onEvent then parses the JSON into PlayList or MusicItem models and installs the matching
 * adapter. When the network is not ready or the online_mode preference is off, lists cached in
 * SQLite are shown instead, and a snackbar offers to go back online. checkLogin opens the playlist
 * level, getData opens a playlist's tracks, and goBack returns from the tracks to the playlists,
 * reusing the last loaded playlists when there are any.
 */
package ru.syvitro.dark.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.parser.Parser;

import ru.syvitro.dark.R;
import ru.syvitro.dark.activity.LoginActivity;
import ru.syvitro.dark.adapter.MusicAdapter;
import ru.syvitro.dark.adapter.PlayListAdapter;
import ru.syvitro.dark.cons.Constant;
import ru.syvitro.dark.db.SQLite;
import ru.syvitro.dark.enums.TypeEnum;
import ru.syvitro.dark.helper.Helper;
import ru.syvitro.dark.holder.PlaylistHolder;
import ru.syvitro.dark.main.MainFragment;
import ru.syvitro.dark.model.MusicItem;
import ru.syvitro.dark.model.PlayList;
import ru.syvitro.dark.model.Refresh;
import ru.syvitro.dark.util.ApiUtils;
import ru.syvitro.dark.view.RefreshView;

public class MyPlaylistFragment extends MainFragment {
    private static final String TAG = MyPlaylistFragment.class.getSimpleName();

    /**
     * Shared holder whose playlist-open flag is kept in step with the level on screen, and whose
     * playlist is replaced with cached tracks in readCacheFiles.
     */
    private PlaylistHolder playlistHolder;
    private SharedPreferences preferences;

    /**
     * Last loaded playlist list, from the network or the cache; goBack shows it again without a
     * request when it is non-null.
     */
    private List<PlayList> playLists;
    private List<MusicItem> musicList;
    private PlayListAdapter playListAdapter;
    private MusicAdapter musicAdapter;

    /**
     * True while the playlist level is active; onEvent uses it to pick the parser for SUCCESS and
     * the cache reader for OFFLINE.
     */
    private boolean isPlaylist = true;
    /**
     * Stays true until checkLogin finds a stored user id; while true, becoming visible triggers a
     * first load in setUserVisibleHint.
     */
    private boolean isAdapterNotSet = true;
    private boolean isCacheAdapterNotSet = true;
    private boolean isVisibleToUser;
    /**
     * Set by pull-to-refresh and the snackbar actions; while true, the header and list entry
     * animations are skipped so a reload does not replay them.
     */
    private boolean isRefresh;

    private LinearLayoutManager llm;

    private Helper helper;
    private String token;
    private String userID;
    private String imagePlaylist;
    private String titleHeader;
    /**
     * First visible row, captured in getData before a playlist opens, and scrolled back to when
     * the playlist level is rebuilt.
     */
    private int recyclerViewPosition = 0;

    private PlayList playList;
    private MusicItem music;

    private TextView emptyImage;
    private LinearLayout progressLayout;
    private ProgressBar progress;
    private ProgressBar pbLeft, pbRight;
    private SmoothProgressBar spb;
    private Button btnLogin;
    private Button btnFollow;
    private TextView btnRelogin;
    private TextView btnSyncCookie;
    private LinearLayout sectionFollow;
    private LinearLayout secSync;

    private RecyclerView recyclerView;
    private RecyclerRefreshLayout refLayout;

    private LinearLayout head;
    private FrameLayout back;

    /**
     * Swapped between the two setSnackbarAction methods so the offline snackbar's action reloads
     * whichever level is current.
     */
    private View.OnClickListener onSnackbarActionClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_my_playlist, container, false);
        // Must run first, because the listeners below use the views it looks up and the helper it
        // fetches.
        initializeComponents(view);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        playlistHolder = PlaylistHolder.getInstance(getActivity());

        // The header with the back button belongs only to the track level, so it starts hidden.
        head.setVisibility(View.GONE);

        back.setOnClickListener(v -> goBack());
        // After login, onEvent reloads through checkLogin when an event tagged TAG plus "login"
        // arrives while the fragment is visible.
        btnLogin.setOnClickListener(v -> helper.login(getActivity(), TAG));
        btnRelogin.setOnClickListener(v -> helper.login(getActivity(), TAG));
        btnSyncCookie.setOnClickListener(v -> {
            secSync.setVisibility(View.GONE);
            recyclerView.setVisibility(View.INVISIBLE);
            // The tag is set by whichever load failed: "playlists" from getPlaylist retries
            // through checkLogin, and any other tag retries the current playlist through getData.
            if(btnSyncCookie.getTag().equals("playlists"))
                MainFragment.getInstance().refreshCookie(getActivity(), s -> checkLogin());
            else
                MainFragment.getInstance().refreshCookie(getActivity(), s -> getData(playList));
        });
        setSnackbarActionPlaylist();
        return view;
    }

    /**
     * Installs an action that turns online_mode back on and reloads the playlist level; the
     * snackbar is shown right away only when online_mode is already false.
     */
    public void setSnackbarActionPlaylist() {
        Log.e(TAG, "setSnackbarAction: my playlist");
        onSnackbarActionClickListener = v -> {
            isRefresh = true;
            // The preference is written before checkLogin so that getPlaylist's online check
            // passes instead of falling back to the cache again.
            preferences.edit().putBoolean("online_mode", true).apply();
            progress.setVisibility(View.VISIBLE);
            checkLogin();
        };
        if(helper != null)
            if(!preferences.getBoolean("online_mode", true))
                helper.showSnackbar(TAG, onSnackbarActionClickListener);
    }

    /**
     * On success, persists is_followed_group as true and hides the follow section; on error,
     * stores false and keeps the section visible.
     */
    private void joinGroup() {
        String token = preferences.getString("ACCESS_TOKEN", "NA");
        VKParameters parameters = VKParameters.from("access_token", token, "group_id", "178695581");
        VKApi.groups().join(parameters).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                helper.showToast(getActivity().getResources().getString(R.string.message_successful), Toast.LENGTH_SHORT);
                preferences.edit().putBoolean("is_followed_group", true).apply();
                sectionFollow.setVisibility(View.GONE);
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                preferences.edit().putBoolean("is_followed_group", false).apply();
                sectionFollow.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Asks groups.isMember with the token and userID fields, so checkLogin must have filled them
     * first; an error callback leaves the follow section as it is.
     */
    private void checkGroup() {
        VKParameters parameters = new VKParameters();
        parameters.put("access_token", token);
        parameters.put("owner_id", userID);
        parameters.put("group_id", "178695581");
        VKRequest groups = new VKRequest("groups.isMember", parameters);
        groups.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    // A response of 0 shows the follow section only when is_followed_group is
                    // still false; any other value hides it.
                    if(response.json.getInt("response") == 0) {
                        if (!preferences.getBoolean("is_followed_group", false))
                            sectionFollow.setVisibility(View.VISIBLE);
                        else
                            sectionFollow.setVisibility(View.GONE);
                    }
                    else
                        sectionFollow.setVisibility(View.GONE);
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
            }
        });
        // Each call sets the follow button listener again, replacing the previous one.
        btnFollow.setOnClickListener(v -> joinGroup());
    }

    /**
     * Loads the playlist level; the list itself arrives later through onEvent's SUCCESS branch,
     * and the callback here handles only a false result.
     */
    private void getPlaylist() {
        // Pull-to-refresh goes through checkLogin so the stored user id and token are read again.
        refLayout.setOnRefreshListener(() -> {
            isRefresh = true;
            checkLogin();
        });
        setSnackbarActionPlaylist();
        head.setVisibility(View.GONE);
        // The header slide runs only on first display, not after a refresh.
        if(!isRefresh)
            setAnimationHeadLeftToRight();
        if (playlistHolder == null)
            playlistHolder = PlaylistHolder.newInstance(getActivity(), new ArrayList<>());
        refLayout.setVisibility(View.VISIBLE);
        refLayout.setRefreshing(true);

        // The online path needs the fragment attached, the network ready and online_mode on;
        // failing any one reads the cache instead.
        if(isAdded() && helper.isNetworkReady() && preferences.getBoolean("online_mode", true)) {
            checkGroup();
            // "NA" is the default when USER_ID is not stored; the user is then sent to
            // LoginActivity and the host activity is finished.
            if(userID.equals("NA")) {
                startActivity(new Intent(getActivity(), LoginActivity.class));
                getActivity().finish();
            }
            else {
                recyclerView.setVisibility(View.GONE);
                ApiUtils.getInstance(getActivity()).getPlaylist(TAG, o -> {
                    if(!((boolean) o)) {
                        setRefreshing(0);
                        // A false result shows the sync section, and the "playlists" tag makes
                        // btnSyncCookie retry through checkLogin.
                        btnSyncCookie.setTag("playlists");
                        secSync.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.INVISIBLE);
                    }
                });
            }
            // Set so a later SUCCESS result is parsed as playlists.
            isPlaylist = true;
            helper.dismissSnackbar(TAG);
        }
        else
            getOfflineModePlaylist();
    }

    /**
     * Persists online_mode as false, so later loads go straight to the cache until the snackbar
     * action turns it on again.
     */
    private void getOfflineModePlaylist() {
        if(isVisibleToUser)
            helper.showSnackbar(TAG, onSnackbarActionClickListener);
        preferences.edit().putBoolean("online_mode", false).apply();
        readCachePlaylist();
    }

    /**
     * Builds the playlist level from SQLite; an adapter is set only when at least one playlist is
     * cached.
     */
    private void readCachePlaylist() {
        playlistHolder.setPlaylistOpen(false);
        playLists = new ArrayList<>();
        playLists = SQLite.getInstance(getActivity()).getCachePlaylistList();
        if(playLists.size() > 0) {
            if(recyclerView != null) {
                // Tapping a cached playlist goes through getData, which itself falls back to
                // cached tracks while offline.
                playListAdapter = new PlayListAdapter(getActivity(), playLists, (list, pos) -> getData(list.get(pos)));
                recyclerView.setAdapter(playListAdapter);
                isCacheAdapterNotSet = false;
                registerForContextMenu(recyclerView);
                setAnimationList();
            }
        } else isCacheAdapterNotSet = true;
        setRefreshing(playLists.size());
    }

    /**
     * Builds the track level from SQLite for the given playlist, which also becomes the current
     * one.
     */
    private void readCacheFiles(PlayList playList) {
        this.playList = playList;
        playlistHolder.setPlaylistOpen(true);
        if (this.playList.getTitle() != null)
            titleHeader = playList.getTitle();
        head.setVisibility(View.VISIBLE);
        if(!isRefresh)
            setAnimationHeadRightToLeft();
        musicList = SQLite.getInstance(getActivity()).getCachePlaylistItemList(playList);
        Log.e(TAG, String.valueOf(musicList.size()));
        // Nothing is shown unless tracks exist and the inherited pListener is set, because the
        // adapter needs that listener.
        if (musicList.size() > 0 && pListener != null) {
            int i = 0;
            // Cached tracks are renumbered by position; three cached tracks get ids 0, 1 and 2.
            for (MusicItem item : musicList) {
                item.set_id(i);
                i++;
            }
            PlaylistHolder playlistHolder = PlaylistHolder.getInstance(getActivity());
            if (playlistHolder == null) playlistHolder = PlaylistHolder.newInstance(getActivity(), new ArrayList<>());
            // The holder's playlist is replaced only when the item playing now, or failing that
            // the last one played, came from SECTION_MY_PLAYLIST, so a queue from another section
            // stays as it is.
            if (playlistHolder.getItemPlaying() != null && playlistHolder.getItemPlaying().getSection() == Constant.SECTION_MY_PLAYLIST)
                playlistHolder.setPlaylist(musicList);
            else if (playlistHolder.getLastPlaying() != null && playlistHolder.getLastPlaying().getSection() == Constant.SECTION_MY_PLAYLIST)
                playlistHolder.setPlaylist(musicList);

            if(recyclerView != null) {
                recyclerView.setVisibility(View.VISIBLE);
                // The header values are the title, no image and the track count, with TYPE_ONLINE,
                // whereas the network path passes the image and TYPE_PLAYLIST.
                musicAdapter = new MusicAdapter(getActivity(), musicList, pListener, new String[] {titleHeader, null, String.valueOf(musicList.size())}, TypeEnum.TYPE_ONLINE);
                recyclerView.setAdapter(musicAdapter);
                registerForContextMenu(recyclerView);
                setAnimationList();
            }
        }
        setRefreshing(musicList.size());
    }

    /**
     * Reads USER_ID and ACCESS_TOKEN on every call, so a login completed in the meantime is picked
     * up.
     */
    private void checkLogin() {
        Log.e(TAG, "checkLogin");
        userID = preferences.getString("USER_ID", "NA");
        token = preferences.getString("ACCESS_TOKEN", "NA");
        if(!userID.equals("NA")) {
            // Cleared here so that setUserVisibleHint stops triggering loads once a user is known.
            isAdapterNotSet = false;
            getPlaylist();
            btnLogin.setVisibility(View.GONE);
        }
        else {
            isAdapterNotSet = true;
            btnLogin.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            setRefreshing(0);
        }
    }

    /**
     * Shows the last loaded playLists again without requesting them; only the membership check
     * goes to the network.
     */
    private void getLastPlaylist() {
        checkGroup();
        refLayout.setVisibility(View.VISIBLE);
        refLayout.setRefreshing(true);
        // This refresh listener replaces the one set in getData, so a pull here reloads playlists
        // rather than tracks.
        refLayout.setOnRefreshListener(() -> {
            isRefresh = true;
            if(!userID.equals("NA")) {
                getPlaylist();
                btnLogin.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
            else {
                btnLogin.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                setRefreshing(0);
            }
        });
        // Stops the spinner and shows the list when it is non-empty, before the adapter is
        // attached.
        setRefreshing(playLists.size());
        if(recyclerView != null) {
            playListAdapter = new PlayListAdapter(getActivity(), playLists, (list, pos) -> {
                if(recyclerView != null){
                    // Before the playlist opens, the adapter is cleared and isRefresh is reset, so
                    // the header slide and list animation run again.
                    recyclerView.setAdapter(null);
                    recyclerView.scrollToPosition(recyclerViewPosition);
                }
                isRefresh = false;
                getData(list.get(pos));
            });
            recyclerView.setAdapter(playListAdapter);
            registerForContextMenu(recyclerView);
            setAnimationList();
        }
    }

    /**
     * Loads the track level for the given playlist; the tracks arrive through onEvent's SUCCESS
     * branch once isPlaylist is false.
     */
    private void getData(PlayList playList) {
        this.playList = playList;
        // RecyclerView returns NO_POSITION (-1) when no row is visible.
        recyclerViewPosition = llm.findFirstVisibleItemPosition();
        // The refresh listener captures this playlist, so a pull reloads the same one.
        refLayout.setOnRefreshListener(() -> {
            isRefresh = true;
            getData(playList);
        });
        setSnackbarActionPlaylistItem();
        if(isAdded() && helper.isNetworkReady() && preferences.getBoolean("online_mode", true)) {
            checkGroup();
            playlistHolder.setUserMusicOpen(true);
            refLayout.setVisibility(View.VISIBLE);
            refLayout.setRefreshing(true);
            // A null image or title leaves the previous value in place for the header and adapter.
            if (playList.getImage() != null)
                imagePlaylist = playList.getImage();
            if (playList.getTitle() != null)
                titleHeader = playList.getTitle();
            head.setVisibility(View.VISIBLE);
            if(!isRefresh)
                setAnimationHeadRightToLeft();
            if(userID.equals("NA")) {
                startActivity(new Intent(getActivity(), LoginActivity.class));
                getActivity().finish();
            }
            else {
                recyclerView.setVisibility(View.GONE);
                ApiUtils.getInstance(getActivity()).getPlaylistItem(recyclerView,  userID, playList.getOwnerID(), playList.getId(), playList.getAccessHash(), TAG, o -> {
                    if(!((boolean) o)) {
                        setRefreshing(0);
                        // The "playlist_item" tag makes btnSyncCookie retry this playlist through
                        // getData.
                        btnSyncCookie.setTag("playlist_item");
                        secSync.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.INVISIBLE);
                    }
                });
            }
            // Set after the request starts, so a later SUCCESS result is parsed as tracks.
            isPlaylist = false;
            helper.dismissSnackbar(TAG);
        }
        else
            getOfflineModePlaylistItem();
    }

    /**
     * Reads the cached tracks for the playlist stored by getData.
     */
    private void getOfflineModePlaylistItem() {
        if(isVisibleToUser)
            helper.showSnackbar(TAG, onSnackbarActionClickListener);
        preferences.edit().putBoolean("online_mode", false).apply();
        readCacheFiles(playList);
    }

    /**
     * The action reads the playList field when clicked, so it reloads whichever playlist is
     * current at that moment.
     */
    private void setSnackbarActionPlaylistItem() {
        Log.e(TAG, "setSnackbarAction: my playlist item");
        onSnackbarActionClickListener = v -> {
            isRefresh = true;
            preferences.edit().putBoolean("online_mode", true).apply();
            progress.setVisibility(View.VISIBLE);
            getData(playList);
        };
        if(helper != null)
            if(!preferences.getBoolean("online_mode", true))
                helper.showSnackbar(TAG, onSnackbarActionClickListener);
    }

    /**
     * Used when entering the track level; the left-to-right variant is used when returning to
     * playlists.
     */
    private void setAnimationHeadRightToLeft() {
        Animation mLoadAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.right_to_left);
        head.setAnimation(mLoadAnimation);
    }

    private void setAnimationHeadLeftToRight() {
        Animation mLoadAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.left_to_right);
        head.setAnimation(mLoadAnimation);
    }

    /**
     * The layout animation is skipped when the fragment is detached or the load is a refresh.
     */
    private void setAnimationList() {
        if(getActivity() != null) {
            if (!isRefresh) {
                LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_fall_down);
                recyclerView.setLayoutAnimation(controller);
            }
        }
    }

    /**
     * Resets every loading indicator: stops the pull spinner, zeroes both side bars, hides the
     * sync section and both progress views, and shows the list only for a positive count, so a
     * count of 0 hides it.
     */
    private void setRefreshing(int count) {
        refLayout.setRefreshing(false);
        pbLeft.setProgress(0);
        pbRight.setProgress(0);
        secSync.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        spb.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        recyclerView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Fetches the shared helper and looks up every view; the three bars get
     * RefreshView.MAX_PROGRESS as their maximum so showRefreshAnimation can detect a full pull.
     */
    private void initializeComponents(View view) {
        helper = Helper.getInstance(getActivity());

        btnLogin = view.findViewById(R.id.btn_login);

        secSync = view.findViewById(R.id.sec_sync);
        btnRelogin = view.findViewById(R.id.btn_relogin);
        btnSyncCookie = view.findViewById(R.id.btn_sync_cookie);

        sectionFollow = view.findViewById(R.id.follow_group);
        btnFollow = view.findViewById(R.id.follow);

        refLayout = view.findViewById(R.id.refresh_layout);
        refLayout.setRefreshStyle(RecyclerRefreshLayout.RefreshStyle.FLOAT);
        // The refresh view receives TAG; progress events with that tag that are not result codes
        // end up in showRefreshAnimation.
        refLayout.setRefreshView(new RefreshView(getActivity(), TAG), new LinearLayout.LayoutParams(100, 100));

        emptyImage = view.findViewById(R.id.empty_image);

        head = view.findViewById(R.id.head);
        back = view.findViewById(R.id.back);

        btnSyncCookie = view.findViewById(R.id.btn_sync_cookie);

        recyclerView = view.findViewById(R.id.rv_my_playlist);
        recyclerView.setHasFixedSize(true);
        // Kept in a field so getData can read the first visible position.
        llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(llm);

        progressLayout = view.findViewById(R.id.progress_layout);
        progress = view.findViewById(R.id.progress);
        pbLeft = view.findViewById(R.id.progress_left);
        pbRight = view.findViewById(R.id.progress_right);
        spb = view.findViewById(R.id.prog);
        pbLeft.setMax(RefreshView.MAX_PROGRESS);
        pbRight.setMax(RefreshView.MAX_PROGRESS);
        spb.setMax(RefreshView.MAX_PROGRESS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check is needed because EventBus throws when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // While stopped, posted Refresh events are not delivered to this fragment.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Refresh refresh) {
        // Progress codes are checked in this order: SUCCESS delivers loaded data, ERROR with an
        // error stops the spinner, -1 goes back, and any other progress with this tag falls
        // through to the last branch as animation progress.
        if (refresh.getTag().equals(TAG) && refresh.getProgress() == Constant.SUCCESS) {
            // isPlaylist picks the parser for the SUCCESS result, so getPlaylist and getData must
            // set it before that event is handled.
            if(isPlaylist) getPlayLists(refresh.getJsonArray(), refresh.getError());
            else getPlaylistItem(refresh.getJsonArray(), refresh.getError(), titleHeader, imagePlaylist);
        }
        else if(refresh.getTag().equals(TAG) && refresh.getProgress() == Constant.ERROR && refresh.getError() != null) {
            // An ERROR without an error value falls through to the later branches.
            setRefreshing(0);
        }
        else if (refresh.getProgress() == Constant.OFFLINE) {
            if(isPlaylist) getOfflineModePlaylist();
            else getOfflineModePlaylistItem();
        }
        else if(refresh.getTag().equals(TAG) && refresh.getProgress() == -1) goBack();
        else if(isVisibleToUser && refresh.getTag().equals(TAG + "login")) checkLogin();
        else if(isVisibleToUser && refresh.getTag().equals("network_state_change")) {
            // Cleared so the reload after a network change plays its entry animations again.
            isRefresh = false;
            checkLogin();
        }
        else if (refresh.getTag().equals(TAG)) showRefreshAnimation(refresh.getProgress());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        if (isVisibleToUser) {
            if (helper != null && onSnackbarActionClickListener != null && isAdapterNotSet) {
                isRefresh = false;
                checkLogin();
            }
            else if (isPlaylist) setSnackbarActionPlaylist();
            else setSnackbarActionPlaylistItem();
        }
    }

    /**
     * Each object needs id, owner_id, title, image and access_hash; a missing field throws, and
     * that entry is skipped after its stack trace is printed.
     */
    private void getPlayLists(JSONArray array, String error) {
        playlistHolder.setPlaylistOpen(false);
        this.playLists = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject playlist = array.getJSONObject(i);
                PlayList model = new PlayList(
                        playlist.getString("id"),
                        playlist.getString("owner_id"),
                        Parser.unescapeEntities(playlist.getString("title"), true),
                        Parser.unescapeEntities(playlist.getString("image"), true),
                        playlist.getString("access_hash")
                );
                playLists.add(model);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(recyclerView != null) {
            playListAdapter = new PlayListAdapter(getActivity(), playLists, (list, pos) -> getData(list.get(pos)));
            recyclerView.setAdapter(playListAdapter);
            // Restores the scroll position saved in getData, so returning lands near the playlist
            // that was opened.
            recyclerView.scrollToPosition(recyclerViewPosition);
            registerForContextMenu(recyclerView);
            setAnimationList();
        }
        setRefreshing(playLists.size());
    }

    /**
     * ProgressBar clamps values to its maximum, so any progress at or above MAX_PROGRESS swaps the
     * side bars for the smooth bar, and anything lower brings the side bars back.
     */
    private void showRefreshAnimation(int progress) {
        pbLeft.setProgress(progress);
        pbRight.setProgress(progress);
        spb.setSmoothProgressDrawableSpeed(2.5f);
        if (pbLeft.getProgress() == RefreshView.MAX_PROGRESS) {
            progressLayout.setVisibility(View.GONE);
            spb.setVisibility(View.VISIBLE);
        }
        else {
            progressLayout.setVisibility(View.VISIBLE);
            spb.setVisibility(View.GONE);
        }
    }

    /**
     * Each entry is a JSONArray read by position; an entry missing an index, or whose field 13
     * splits on "/" into fewer than six parts, throws and is skipped.
     */
    private void getPlaylistItem(JSONArray array, String error, String titleHeader, String imagePlaylist) {
        playlistHolder.setPlaylistOpen(true);
        musicList = new ArrayList<>();
        // Shifts ids down for skipped entries so they stay consecutive
        int id = 0;
        // With entry 0 valid, entry 1 failing and entry 2 valid, id drops to -1 and the two tracks
        // get ids 0 and 1.
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONArray track = array.getJSONArray(i);
                String url = track.getString(12);
                // The flag is true unless field 12 is the literal "[]".
                boolean isUrl = url == null || !url.equals("[]");
                music = new MusicItem(
                        isUrl,
                        getActivity().getResources().getString(R.string.txt_download),
                        "/p/" + track.getString(1) + "_" + playList.getId(),
                        track.getString(0),
                        track.getString(1),
                        Parser.unescapeEntities(track.getString(4), true),
                        Parser.unescapeEntities(track.getString(3), true),
                        track.getString(5),
                        track.getString(14).split(",").length == 2 ? track.getString(14).split(",")[1] : "null",
                        track.getString(1) + "_" + track.getString(0) + "_" + track.getString(13).split("/")[2] + "_" +  track.getString(13).split("/")[5],
                        "",
                        track.getString(13).split("/")[3],
                        id + i,
                        Constant.SECTION_MY_PLAYLIST
                );
                music.setPlayList(playList.toString().replace("'",  "\""));
                musicList.add(music);
            } catch (Exception e) {
                id--;
            }
        }
        if(recyclerView != null) {
            // Unlike the cache path, the header here carries the image and uses TYPE_PLAYLIST.
            musicAdapter = new MusicAdapter(getActivity(), musicList, pListener, new String[] {titleHeader, imagePlaylist, String.valueOf(musicList.size())}, TypeEnum.TYPE_PLAYLIST);
            recyclerView.setAdapter(musicAdapter);
            registerForContextMenu(recyclerView);
            setAnimationList();
        }
        setRefreshing(musicList.size());
    }

    /**
     * Returns from the track level to the playlist level and sets isPlaylist so the next SUCCESS
     * result is parsed as playlists.
     */
    private void goBack() {
        playlistHolder.setPlaylistOpen(false);
        isPlaylist = true;
        setAnimationHeadLeftToRight();
        // The header is hidden after 200 ms, so the slide-out animation can start before the view
        // disappears.
        new Handler().postDelayed(() -> head.setVisibility(View.GONE), 200L);
        // Playlists already loaded are shown again through getLastPlaylist; with none, the adapter
        // is cleared and checkLogin reloads them.
        if(playLists != null) getLastPlaylist();
        else {
            if(recyclerView != null)
                recyclerView.setAdapter(null);
            checkLogin();
        }
    }
}
