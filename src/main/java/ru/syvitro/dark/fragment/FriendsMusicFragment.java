/*
 * Shows a VK friends list and, when a friend is picked, that friend's tracks, both in one
 * pull-to-refresh RecyclerView with a header and back button for the track level. Online, friends
 * come from the VK friends.get request and tracks from ApiUtils. Offline, both come from the
 * SQLite cache, and the shared "online_mode" preference decides which path each load takes.
 * Refresh events arrive on the EventBus between onStart and onStop, and the isPlaylist flag routes
 * OFFLINE events and snackbar retries to whichever level is showing. onCreateView must run before
 * any load, because every loader dereferences the views and preferences it sets up.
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
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import ru.syvitro.dark.adapter.UserListAdapter;
import ru.syvitro.dark.cons.Constant;
import ru.syvitro.dark.db.SQLite;
import ru.syvitro.dark.enums.TypeEnum;
import ru.syvitro.dark.helper.Helper;
import ru.syvitro.dark.holder.PlaylistHolder;
import ru.syvitro.dark.main.MainFragment;
import ru.syvitro.dark.model.MusicItem;
import ru.syvitro.dark.model.Refresh;
import ru.syvitro.dark.model.User;
import ru.syvitro.dark.util.ApiUtils;
import ru.syvitro.dark.view.RefreshView;

public class FriendsMusicFragment extends MainFragment {

    private static final String TAG = FriendsMusicFragment.class.getSimpleName();
    /**
     * True until checkFriends finds a stored USER_ID; while it stays true, setUserVisibleHint
     * starts a friends load each time the page becomes visible.
     */
    private boolean isAdapterNotSet = true;
    /**
     * Set false once a cached friend list is shown, and true when the cache is empty.
     */
    private boolean isCacheAdapterNotSet = true;
    private Helper helper;
    private Button btnLogin;
    private LinearLayout secSync;
    private RecyclerView recyclerView;
    private FrameLayout back;
    private LinearLayout head;
    private TextView btnRelogin;
    private TextView btnSyncCookie;

    private ProgressBar progress;
    private ProgressBar pbLeft;
    private ProgressBar pbRight;
    private SmoothProgressBar spb;
    private LinearLayout progressLayout;

    private MusicAdapter musicAdapter;
    private UserListAdapter userListAdapter;

    private List<User> friendList;
    private List<MusicItem> musicList;

    private MusicItem music;
    /**
     * Retry action for the offline snackbar. It is rebound to the friends level or the track level
     * as the view changes, and onEvent also calls it directly on a network change.
     */
    private View.OnClickListener onSnackbarActionClickListener;

    private String titleHeader;
    /**
     * Read from preferences by checkFriends, with "NA" when absent. getData compares userID
     * against "NA", so checkFriends has to run first.
     */
    private String userID, token;

    /**
     * Copied from setUserVisibleHint; gates snackbars and the login and network-change events so a
     * hidden page does not react.
     */
    private boolean isVisibleToUser;
    /**
     * True while the friend list is showing and false while a friend's tracks are showing.
     */
    private boolean isPlaylist = true;
    /**
     * Friend whose tracks are open. getData, readCacheFiles, getUserItem and the cookie-sync retry
     * all read it.
     */
    private User user;

    private PlaylistHolder playlistHolder;
    private RecyclerRefreshLayout refLayout;
    private TextView emptyImage;
    /**
     * True when a load was started by pull-to-refresh or the snackbar. It suppresses the header
     * slide and the list fall-down animation so a reload does not replay them.
     */
    private boolean isRefresh;
    private SharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views are bound first because every listener set below dereferences these fields.
        View rootView = inflater.inflate(R.layout.frag_friend_music, container, false);
        initializeComponents(rootView);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        playlistHolder = PlaylistHolder.getInstance(getActivity());
  
		// The header with the back button stays hidden until a friend is opened.
		head.setVisibility(View.GONE);
        back.setOnClickListener(v -> goBack());

        btnLogin.setOnClickListener(v -> helper.login(getActivity(), TAG));
  
		btnRelogin.setOnClickListener(v -> helper.login(getActivity(), TAG));

        // Hides the sync section and, once refreshCookie calls back, retries loading the tracks of
        // the friend that is currently open.
        btnSyncCookie.setOnClickListener(v -> {
            secSync.setVisibility(View.GONE);
            recyclerView.setVisibility(View.INVISIBLE);
            MainFragment.getInstance().refreshCookie(getActivity(), s -> getData(user));
        });
  
		// Arms the friends-level retry and shows the snackbar right away if the app is already
		// offline.
		setSnackbarActionFriends();

        return rootView;
    }

    /**
     * The retry action switches online_mode back on, shows the spinner and restarts from
     * checkFriends. A missing preference counts as online, so the snackbar appears only after
     * something stored false.
     */
    private void setSnackbarActionFriends() {
        onSnackbarActionClickListener = v -> {
            isRefresh = true;
            preferences.edit().putBoolean("online_mode", true).apply();
            progress.setVisibility(View.VISIBLE);
            checkFriends();
        };

        if (helper != null && !preferences.getBoolean("online_mode", true)) {
            emptyImage.setVisibility(View.GONE);
            helper.showSnackbar(TAG, onSnackbarActionClickListener);
        }
    }

    /**
     * The refresh listener is rebound here on every load because getData rebinds it to reload
     * tracks.
     */
    private void getFriendlist() {

        refLayout.setOnRefreshListener(() -> {
            isRefresh = true;
            checkFriends();
        });
  
		setSnackbarActionFriends();
  
		if (playlistHolder == null) {
            playlistHolder = PlaylistHolder.newInstance(getActivity(), new ArrayList<>());
        }

        refLayout.setVisibility(View.VISIBLE);
        refLayout.setRefreshing(true);

        // The network path needs the fragment attached, a ready network and online_mode on; any
        // one missing falls back to the cached friends.
        if (isAdded() && helper.isNetworkReady() && preferences.getBoolean("online_mode", true)) {

            recyclerView.setVisibility(View.GONE);
            // Requests the friend list sorted by name, including each friend's 200px photo URL.
            VKRequest request = VKApi.friends().get(VKParameters.from(
                            "access_token", token,
                            "fields", "photo_200",
                            "order", "name"));
            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
    
					Log.e(TAG, "onComplete: ");

                    // A fresh list for each response, so a response that fails to parse still
                    // leaves an empty list and setRefreshing(0) shows the empty message.
                    friendList = new ArrayList<>();
        
                    try {
                        JSONObject responses = response.json.getJSONObject("response");
                        JSONArray jsonArray = responses.getJSONArray("items");
        
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // The per-item try skips any friend that lacks id, first_name,
                                // last_name or photo_200 and keeps the rest. For example, three
                                // items with one missing photo_200 give two users.
                                try {
                                    JSONObject item = jsonArray.getJSONObject(i);
                                    User user = new User(item.getString("id"),
                                            item.getString("first_name") + " " + item.getString("last_name"),
                                            item.getString("photo_200"));
                
                                    friendList.add(user);
                                } catch (Exception ignore) {
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
        
                    setRefreshing(friendList.size());
        
                    if (recyclerView != null) {
                        // Clicking a friend detaches the friend adapter first so its rows do not
                        // linger while tracks load, and it marks user music as open in the holder.
                        userListAdapter = new UserListAdapter(getActivity(), friendList, (m, s) -> {

                            if (recyclerView != null) {
                                recyclerView.setAdapter(null);
                            }

                            isRefresh = false;
                            getData(m.get(s));

                            playlistHolder.setUserMusicOpen(true);
                        });

                        recyclerView.setAdapter(userListAdapter);
                        registerForContextMenu(recyclerView);
                        setAnimationList();
                    }
                }

                @Override
                public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                    super.attemptFailed(request, attemptNumber, totalAttempts);
                    Log.e(TAG, "attemptFailed: ");
                }

                @Override
                public void onError(VKError error) {
                    super.onError(error);
    
					Log.e(TAG, String.valueOf(error));
					
                    // OFFLINE: no connection, switch to offline mode; ERROR: other error
                    if (error != null && String.valueOf(error).contains("failed to connect")) {
                        // Besides saving offline mode, the OFFLINE event posted next reaches
                        // onEvent, which reads cached friends or tracks depending on isPlaylist.
                        preferences.edit().putBoolean("online_mode", false).apply();
                        EventBus.getDefault().post(new Refresh(
                                TAG,
                                Constant.OFFLINE,
                                null,
                                String.valueOf(error)
                        ));
                    } else {
                        EventBus.getDefault().post(new Refresh(
                                TAG,
                                Constant.ERROR,
                                null,
                                String.valueOf(error)
                        ));
                    }
                }
            });
            // Marks the friend-list level so that a later OFFLINE event reloads friends, not tracks.
            isPlaylist = true;
            helper.dismissSnackbar(TAG);
        } else {
            getOfflineModeFriends();
        }
    }

    /**
     * Saves offline mode, so later loads skip the network until the snackbar retry turns it back
     * on.
     */
    private void getOfflineModeFriends() {
        if (isVisibleToUser) {
            emptyImage.setVisibility(View.GONE);
            helper.showSnackbar(TAG, onSnackbarActionClickListener);
        }
        preferences.edit().putBoolean("online_mode", false).apply();
        readCacheFriendlistFiles();
    }

    /**
     * Cached friends use a simpler click handler than the online one: it does not detach the
     * adapter or reset isRefresh before getData.
     */
    private void readCacheFriendlistFiles() {
        playlistHolder.setUserMusicOpen(false);
        friendList = new ArrayList<>();
        friendList = SQLite.getInstance(getActivity()).getCacheUserList();

        // An adapter is attached only for a non-empty cache; an empty cache leaves
        // setRefreshing(0) to show the empty text.
        if (friendList.size() > 0) {
            if (recyclerView != null) {
                userListAdapter = new UserListAdapter(getActivity(), friendList, (m, s) -> getData(m.get(s)));
                recyclerView.setAdapter(userListAdapter);

                isCacheAdapterNotSet = false;
                registerForContextMenu(recyclerView);
                setAnimationList();
            }
        } else {
            isCacheAdapterNotSet = true;
        }
        setRefreshing(friendList.size());
    }

    /**
     * Shows the friend list already in memory when coming back from a friend's tracks, with no
     * network request. goBack calls it only when friendList is non-null.
     */
    private void getLastFriends() {
        refLayout.setVisibility(View.VISIBLE);
        refLayout.setRefreshing(true);

        refLayout.setOnRefreshListener(() -> {
            isRefresh = true;
            checkFriends();
        });
  
		setRefreshing(friendList.size());
  
		if (recyclerView != null) {
            userListAdapter = new UserListAdapter(getActivity(), friendList, (m, s) -> {

                if (recyclerView != null) {
                    recyclerView.setAdapter(null);
                }

                isRefresh = false;
                getData(m.get(s));
            });
            recyclerView.setAdapter(userListAdapter);
            registerForContextMenu(recyclerView);
            setAnimationList();
        }
    }


    /**
     * Shows the cached tracks of the given friend, with the same header handling as the online
     * path.
     */
    private void readCacheFiles(User item) {
        user = item;
        playlistHolder.setUserMusicOpen(true);

        if (user.getTitle() != null) {
            titleHeader = user.getTitle();
        }

        head.setVisibility(View.VISIBLE);

        if (!isRefresh) {
            setAnimationHeadRightToLeft();
        }

        musicList = SQLite.getInstance(getActivity()).getCacheFriendItemList(item);
        Log.e(TAG, String.valueOf(musicList.size()));

        // The list is replaced only when there are cached tracks and the inherited pListener is
        // set.
        if (musicList.size() > 0 && pListener != null) {
            int index = 0;
            // Renumbers ids 0, 1, 2 and so on in cache order, so ids match adapter positions.
            for (MusicItem item1 : musicList) {
                item1.set_id(index);
                index++;
            }

            // This local variable shadows the field, so a fallback instance created here does not
            // replace the field.
            PlaylistHolder playlistHolder = PlaylistHolder.getInstance(getActivity());

            if (playlistHolder == null) {
                playlistHolder = PlaylistHolder.newInstance(getActivity(), new ArrayList<>());
            }

            // The holder's playlist is swapped for these tracks only when the playing or
            // last-played item belongs to SECTION_MY_PLAYLIST.
            if (playlistHolder.getItemPlaying() != null && playlistHolder.getItemPlaying().getSection() == Constant.SECTION_MY_PLAYLIST) {
                playlistHolder.setPlaylist(musicList);
            } else if (playlistHolder.getLastPlaying() != null && playlistHolder.getLastPlaying().getSection() == Constant.SECTION_MY_PLAYLIST) {
                playlistHolder.setPlaylist(musicList);
            }

            if (recyclerView != null) {
                recyclerView.setVisibility(View.VISIBLE);

                musicAdapter = new MusicAdapter(getActivity(),
                        musicList, pListener,
                        new String[]{titleHeader, null, String.valueOf(musicList.size())}, TypeEnum.TYPE_ONLINE);

                recyclerView.setAdapter(musicAdapter);
                registerForContextMenu(recyclerView);
                setAnimationList();
            }
        }

        setRefreshing(musicList.size());
    }

    /**
     * "NA" means no stored login. In that case the login button is shown, the list and empty text
     * are hidden, and isAdapterNotSet stays true so becoming visible retries.
     */
    private void checkFriends() {
        userID = preferences.getString("USER_ID", "NA");
        token = preferences.getString("ACCESS_TOKEN", "NA");

        if (!userID.equals("NA")) {
            isAdapterNotSet = false;
            getFriendlist();
            btnLogin.setVisibility(View.GONE);
        } else {
            isAdapterNotSet = true;
            btnLogin.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            emptyImage.setVisibility(View.GONE);

            setRefreshing(0);
        }
    }

    /**
     * Loads one friend's tracks and switches the fragment to the track level.
     */
    private void getData(User item) {
        user = item;

        // Pull-to-refresh now reloads this friend's tracks instead of the friend list.
        refLayout.setOnRefreshListener(() -> {
            isRefresh = true;
            getData(user);
        });
  
		setSnackbarActionFriendsItem();
  
		refLayout.setVisibility(View.VISIBLE);
        refLayout.setRefreshing(true);

        if (isAdded() && helper.isNetworkReady() && preferences.getBoolean("online_mode", true)) {
            if (user.getTitle() != null) {
                titleHeader = user.getTitle();
            }

            head.setVisibility(View.VISIBLE);

            if (!isRefresh) {
                setAnimationHeadRightToLeft();
            }


            // Without a stored user id it opens LoginActivity and finishes the host activity.
            if (userID.equals("NA")) {
                startActivity(new Intent(getActivity(), LoginActivity.class));
                getActivity().finish();
            } else {
                recyclerView.setVisibility(View.GONE);
                // The callback gets a Boolean. False stops the spinner and shows the sync section,
                // with the relogin and cookie-sync buttons, in place of the list.
                ApiUtils.getInstance(getActivity())
                        .getUserItem(recyclerView, userID, user.getId(), TAG,
                                s -> {
                                    if (!(Boolean) s) {
                                        setRefreshing(0);
                                        emptyImage.setVisibility(View.GONE);
                                        secSync.setVisibility(View.VISIBLE);
                                        recyclerView.setVisibility(View.INVISIBLE);
                                    }
                                });
            }

            // Marks the track level so that an OFFLINE event reloads this friend's cached tracks.
            isPlaylist = false;
            helper.dismissSnackbar(TAG);
        } else {
            getOfflineModeFriendsItem();
        }
    }

    /**
     * Saves offline mode, then shows the cached tracks of the current user.
     */
    private void getOfflineModeFriendsItem() {
        if (isVisibleToUser) {
            emptyImage.setVisibility(View.GONE);
            helper.showSnackbar(TAG, onSnackbarActionClickListener);
        }
        preferences.edit().putBoolean("online_mode", false).apply();
        readCacheFiles(user);
    }

    /**
     * Same as setSnackbarActionFriends, but the retry reloads the current friend's tracks through
     * getData.
     */
    private void setSnackbarActionFriendsItem() {
        onSnackbarActionClickListener = v -> {
            isRefresh = true;
            preferences.edit().putBoolean("online_mode", true).apply();
            progress.setVisibility(View.VISIBLE);
            getData(user);
        };

        if (helper != null && !preferences.getBoolean("online_mode", true)) {
            emptyImage.setVisibility(View.GONE);
            helper.showSnackbar(TAG, onSnackbarActionClickListener);
        }
    }

    /**
     * Slides the header in when a friend is opened; goBack uses the opposite animation.
     */
    private void setAnimationHeadRightToLeft() {
        head.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.right_to_left));
    }

    private void setAnimationHeadLeftToRight() {
        head.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.left_to_right));
    }

    /**
     * Sets a fall-down layout animation for the list's next layout, skipped during refreshes and
     * when the fragment is detached.
     */
    private void setAnimationList() {

        if (getActivity() != null) {
            if (!isRefresh) {
                LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(
                        getActivity(),
                        R.anim.layout_fall_down
                );
                recyclerView.setLayoutAnimation(controller);
            }
        }
    }

    /**
     * Returns the refresh UI to idle, and size picks list or empty text. For example, 0 hides the
     * list and shows the empty text, while 5 shows the list.
     */
    private void setRefreshing(int size) {
        refLayout.setRefreshing(false);

        pbLeft.setProgress(0);
        pbRight.setProgress(0);
        secSync.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        spb.setVisibility(View.GONE);

        progress.setVisibility(View.GONE);
        emptyImage.setVisibility(size > 0 ? View.GONE: View.VISIBLE);

        recyclerView.setVisibility(size > 0 ? View.VISIBLE : View.GONE);

        if (getActivity() != null) {
            // The empty text is reset to the default each time, so the NO_ACCESS branch of onEvent
            // sets its own message after calling this method.
            emptyImage.setText(getActivity().getResources().getString(R.string.txt_musiclist_is_empty));
        }
    }

    /**
     * Checks first because EventBus throws when the same subscriber is registered twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    // SUCCESS: user items loaded, ERROR: server error, NO_ACCESS: no access, OFFLINE: no network
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Refresh result) {
        if (result.getTag().equals(TAG)
                && result.getProgress() == Constant.SUCCESS) {
            getUserItem(result.getJsonArray(), result.getError());

        } else if (result.getTag().equals(TAG)
                && result.getProgress() == Constant.ERROR
                && result.getError() != null) {
            setRefreshing(0);

        } else if (result.getTag().equals(TAG)
                && result.getProgress() == Constant.NO_ACCESS
                && result.getError() != null) {
            setRefreshing(0);
            playlistHolder.setUserMusicOpen(true);

            if (getActivity() != null) {
                emptyImage.setText(getActivity().getResources().getString(R.string.message_no_access));
            }
        } else if (result.getProgress() == Constant.OFFLINE) {
            if (isPlaylist) {
                getOfflineModeFriends();
            } else {
                getOfflineModeFriendsItem();
            }
        } else if (result.getTag().equals(TAG)
                && result.getProgress() == -1) {
            goBack();
        } else if (isVisibleToUser
                && result.getTag().equals(TAG + "login")) {
            checkFriends();
        } else if (isVisibleToUser
                && result.getTag().equals("network_state_change")) {
            // A network change while visible acts like tapping the snackbar retry, with animations
            // left on.
            isRefresh = false;
            onSnackbarActionClickListener.onClick(recyclerView);
        } else if (result.getTag().equals(TAG)) {
            // Any other progress value for this TAG is pull-down progress forwarded to the
            // progress bars.
            showRefreshAnimation(result.getProgress());
        }
    }

    /**
     * helper and the retry listener are non-null only after onCreateView, so the first branch
     * loads friends only once views exist. Otherwise it re-arms the snackbar for the level that is
     * showing.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;

        if (isVisibleToUser) {
            if (helper != null
                    && onSnackbarActionClickListener != null
                    && isAdapterNotSet) {
                isRefresh = false;
                checkFriends();
            } else if (isPlaylist) {
                setSnackbarActionFriends();
            } else {
                setSnackbarActionFriendsItem();
            }
        }
    }

    /**
     * Fills both side bars with the pull progress. Once pbLeft reaches RefreshView.MAX_PROGRESS,
     * the side bars give way to the indeterminate SmoothProgressBar.
     */
    private void showRefreshAnimation(int prog) {
        pbLeft.setProgress(prog);
        pbRight.setProgress(prog);
        spb.setSmoothProgressDrawableSpeed(2.5f);

        if (pbLeft.getProgress() == RefreshView.MAX_PROGRESS) {
            progressLayout.setVisibility(View.GONE);
            spb.setVisibility(View.VISIBLE);
        } else {
            progressLayout.setVisibility(View.VISIBLE);
            spb.setVisibility(View.GONE);
        }
    }

    private void initializeComponents(View rootView) {
        // Must run before any click or load, since every other method dereferences these fields.
        helper = Helper.getInstance(getActivity());
        btnLogin = rootView.findViewById(R.id.btn_login);
        secSync = rootView.findViewById(R.id.sec_sync);
        btnRelogin = rootView.findViewById(R.id.btn_relogin);
        btnSyncCookie = rootView.findViewById(R.id.btn_sync_cookie);

        refLayout = rootView.findViewById(R.id.refresh_layout);
        refLayout.setRefreshStyle(RecyclerRefreshLayout.RefreshStyle.FLOAT);
  
		refLayout.setRefreshView(new RefreshView(getActivity(), TAG),
                new LinearLayout.LayoutParams(100, 100));

        emptyImage = rootView.findViewById(R.id.empty_image);

        head = rootView.findViewById(R.id.head);
        back = rootView.findViewById(R.id.back);

        recyclerView = rootView.findViewById(R.id.rv_my_playlist);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        progressLayout = rootView.findViewById(R.id.progress_layout);

        progress = rootView.findViewById(R.id.progress);

        pbLeft = rootView.findViewById(R.id.progress_left);
        pbRight = rootView.findViewById(R.id.progress_right);
        spb = rootView.findViewById(R.id.prog);

        // All three bars share RefreshView.MAX_PROGRESS, so incoming progress values can be
        // compared with it directly.
        pbLeft.setMax(RefreshView.MAX_PROGRESS);
        pbRight.setMax(RefreshView.MAX_PROGRESS);
        spb.setMax(RefreshView.MAX_PROGRESS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each entry is a positional JSONArray: indexes 0, 1, 3, 4 and 5 are read as strings, 3 and 4
     * are HTML-unescaped, 12 is the lyrics marker, and 13 and 14 are split on "/" and ",".
     */
    private void getUserItem(JSONArray jsonArray, String userItems) {
        playlistHolder.setUserMusicOpen(true);

        musicList = new ArrayList<>();
        // Lowered for every skipped entry so that ids stay consecutive
        int t = 0;

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONArray item = jsonArray.getJSONArray(i);
                String stringArray = item.getString(12);
                // Any value at index 12 other than exactly "[]" counts as having lyrics.
                boolean isLyrics = stringArray == null || !stringArray.equals("[]");

                music = new MusicItem(
                        isLyrics,
                        getActivity().getResources().getString(R.string.txt_download),
                        "/f/" + user.getId(),
                        item.getString(0),
                        item.getString(1),
                        Parser.unescapeEntities(item.getString(4), true),
                        Parser.unescapeEntities(item.getString(3), true),
                        item.getString(5),
                        item.getString(14).split(",").length == 2 ? item.getString(14).split(",")[1] : "null",
                        item.getString(1) + "_"
                                + item.getString(0) + "_"
                                + item.getString(13).split("/")[2] + "_"
                                + item.getString(13).split("/")[5],
                        "",
                        item.getString(13).split("/")[3],
                        t + i,
                        Constant.SECTION_MY_FRIENDS
                );

                // The friend is stored as text with single quotes replaced by double quotes.
                music.setUser(user.toString().replace("'", "\""));
                musicList.add(music);
            } catch (Exception e) {
                // A skipped entry shifts the later ids down, so they stay consecutive.
                t--;
            }
        }

        setRefreshing(musicList.size());

        if (recyclerView != null) {
            musicAdapter = new MusicAdapter(getActivity(),
                    musicList, pListener,
                     new String[]{titleHeader, null, String.valueOf(musicList.size())}, TypeEnum.TYPE_ONLINE);
            recyclerView.setAdapter(musicAdapter);
            registerForContextMenu(recyclerView);
            setAnimationList();
        }
    }

    /**
     * Returns to the friend level: isPlaylist is reset so OFFLINE events and retries target
     * friends again.
     */
    private void goBack() {
        playlistHolder.setUserMusicOpen(false);
        isPlaylist = true;
        setAnimationHeadLeftToRight();

        // The header is hidden after 200 ms so the left-to-right slide can play before it
        // disappears.
        new Handler().postDelayed(() -> head.setVisibility(View.GONE), 200);

        // A null friendList means friends were never loaded, so the adapter is cleared and loading
        // restarts from checkFriends.
        if (friendList != null) {
            getLastFriends();
        } else {
            if (recyclerView != null) {
                recyclerView.setAdapter(null);
            }
            checkFriends();
        }
    }
}
