/*
 * Shows the signed-in user's own music list, loading it from the network when possible and from
 * the local cache otherwise. checkData reads the stored user id and starts getData; getData either
 * asks ApiUtils for the items or switches to offline mode. The network list comes back as Refresh
 * events on EventBus, and onEvent passes them to getUserItem to be parsed and bound. The shared
 * "online_mode" preference controls the path: the offline branch writes false and the snackbar
 * action writes true. Text typed in the search field filters whichever list is loaded.
 */
package ru.syvitro.dark.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.jsoup.parser.Parser;

import ru.syvitro.dark.R;
import ru.syvitro.dark.activity.LoginActivity;
import ru.syvitro.dark.adapter.MusicAdapter;
import ru.syvitro.dark.cons.Constant;
import ru.syvitro.dark.db.SQLite;
import ru.syvitro.dark.enums.TypeEnum;
import ru.syvitro.dark.helper.Helper;
import ru.syvitro.dark.holder.PlaylistHolder;
import ru.syvitro.dark.main.MainFragment;
import ru.syvitro.dark.model.MusicItem;
import ru.syvitro.dark.model.Refresh;
import ru.syvitro.dark.util.ApiUtils;
import ru.syvitro.dark.view.RefreshView;

public class MyMusicFragment extends MainFragment {

    /**
     * Tag used for logging, snackbars and login, and as the Refresh event tag this fragment reacts
     * to (TAG itself and TAG + "login").
     */
    private static final String TAG = MyMusicFragment.class.getSimpleName();

    private MusicItem music;
    private Helper helper;
    private SharedPreferences preferences;
    private String userID;
    /**
     * isRefresh stops the fall-down layout animation from replaying on reloads; isVisibleToUser
     * limits snackbars and some events to when this page is shown.
     */
    private boolean isRefresh, isVisibleToUser;
    /**
     * True while no user id was found, so setUserVisibleHint retries checkData each time the page
     * becomes visible.
     */
    private boolean isAdapterNotSet = true;
    private boolean isCacheAdapterNotSet = true;

    private LinearLayout progressLayout, secSync;
    private ProgressBar centerLoading, pbLeft, pbRight;
    private RecyclerView recyclerView;
    /**
     * Static and replaced by every network or cache load; the search watcher reloads whichever
     * adapter is current.
     */
    public static MusicAdapter musicAdapter;
    private RelativeLayout sectionSearch;
    private List<MusicItem> musicList;
    private TextView emptyImage, btnRelogin, btnSyncCookie;
    private Button btnLogin;
    private EditText sViewET;
    private ImageView icSearchIM;
    private SmoothProgressBar spb;
    private RecyclerRefreshLayout refLayout;
    private View.OnClickListener onSnackbarActionClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_my_music, container, false);
        initializeComponents(view);
        searchViewTextChangeListener();
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Clears the query only while the icon is tagged "close". The emptied text then reaches
        // the watcher, and because contains("") is true for every item, the full list comes back.
        icSearchIM.setOnClickListener(v -> {
            if (icSearchIM.getTag() != null) {
                if (icSearchIM.getTag().toString().equals("close")) {
                    sViewET.setText("");
                }
            }
        });

        // Pull-to-refresh marks the load as a refresh so setAnimationList skips the layout
        // animation.
        refLayout.setOnRefreshListener(() -> {
            isRefresh = true;
            checkData();
        });

        setSnackbarAction();

        btnLogin.setOnClickListener(v -> helper.login(getActivity(), TAG));
        btnRelogin.setOnClickListener(v -> helper.login(getActivity(), TAG));

        // Hides the sync prompt and list, refreshes the cookie, then reloads through checkData
        // once the callback fires.
        btnSyncCookie.setOnClickListener(v -> {
            secSync.setVisibility(View.GONE);
            recyclerView.setVisibility(View.INVISIBLE);
            MainFragment.getInstance().refreshCookie(getActivity(), result -> checkData());
        });
        return view;
    }

    /**
     * Builds the snackbar action that turns online mode back on and reloads. The snackbar is shown
     * at once only when helper exists and online mode is already off.
     */
    private void setSnackbarAction() {
        Log.e(TAG, "setSnackbarAction: my music");
        onSnackbarActionClickListener = v -> {
            isRefresh = true;
            preferences.edit().putBoolean("online_mode", true).apply();
            centerLoading.setVisibility(View.VISIBLE);
            checkData();
        };
        if (helper != null)
            if (!preferences.getBoolean("online_mode", true))
                helper.showSnackbar(TAG, onSnackbarActionClickListener);
    }

    /**
     * "NA" is the default for a missing USER_ID and means no login. Then the login button shows,
     * the list and search are hidden, and isAdapterNotSet stays true so a later visibility change
     * tries again.
     */
    private void checkData() {
        userID = preferences.getString("USER_ID", "NA");
        if (!userID.equals("NA")) {
            isAdapterNotSet = false;
            getData();
            btnLogin.setVisibility(View.GONE);
        } else {
            isAdapterNotSet = true;
            btnLogin.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            sectionSearch.setVisibility(View.GONE);
            setRefreshing(0);
        }
    }

    private void searchViewTextChangeListener() {
        sViewET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The icon switches to "close" on any edit and back to "search" when the text is
                // empty, so this order leaves the right icon.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    icSearchIM.setBackground(getActivity().getResources().getDrawable(R.drawable.close));
                    icSearchIM.setTag("close");
                }
                if (String.valueOf(editable).isEmpty()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        icSearchIM.setBackground(getActivity().getResources().getDrawable(R.drawable.search));
                        icSearchIM.setTag("search");
                    }
                }

                // Filtering runs only once a list is loaded. For example, the query "Rock" becomes
                // "rock" and matches an artist "ROCK Band".
                if (musicList != null && musicList.size() > 0) {
                    // compared against lowercased artist and title, so the query is lowercased too
                    String query = String.valueOf(editable).toLowerCase();
                    List<MusicItem> searchList = new ArrayList<>();
                    for (MusicItem musicItem : musicList) {
                        if (musicItem.getArtist().toLowerCase().contains(query) || musicItem.getTitle().toLowerCase().contains(query)) {
                            searchList.add(musicItem);
                        }
                    }

                    // The reload is queued through recyclerView.post so the adapter change runs on
                    // the main thread.
                    getActivity().runOnUiThread(() -> recyclerView.post(() -> musicAdapter.reloadList(searchList)));
                }
            }
        });
    }

    /**
     * Online loading needs the fragment to be attached, a ready network and online_mode (default
     * true); any failure falls back to the cache. Success is not handled here: the items arrive
     * later as a SUCCESS event.
     */
    private void getData() {
        refLayout.setVisibility(View.VISIBLE);
        refLayout.setRefreshing(true);

        if (isAdded() && helper.isNetworkReady() && preferences.getBoolean("online_mode", true)) {
            if (userID.equals("NA")) {
                startActivity(new Intent(getActivity(), LoginActivity.class));
                getActivity().finish();
            } else {
                recyclerView.setVisibility(View.GONE);
                // A false result shows the cookie sync section and hides the list; the spinner is
                // stopped first.
                ApiUtils.getInstance(getActivity()).getUserItem(recyclerView, userID, userID, TAG, result -> {
                    if (!(boolean) result) {
                        setRefreshing(0);
                        secSync.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.INVISIBLE);
                    }
                });
            }

            helper.dismissSnackbar(TAG);
        } else getOfflineMode();
    }

    /**
     * Stores online_mode as false, so later getData calls stay offline until the snackbar action
     * sets it true again.
     */
    private void getOfflineMode() {
        if (isVisibleToUser)
            helper.showSnackbar(TAG, onSnackbarActionClickListener);
        preferences.edit().putBoolean("online_mode", false).apply();
        readCacheFiles();
    }

    /**
     * Reads cached items for this section and renumbers their ids 0..n-1 in list order. Nothing is
     * bound when the list is empty or pListener is null.
     */
    private void readCacheFiles() {
        SQLite sqLite = SQLite.getInstance(getActivity());
        musicList = sqLite.getCacheItemList(Constant.SECTION_MY_MUSIC);
        Log.e(TAG, String.valueOf(musicList.size()));
        if (musicList.size() > 0 && pListener != null) {
            int index = 0;
            for (MusicItem item : musicList) {
                item.set_id(index);
                index++;
            }
            PlaylistHolder playlistHolder = PlaylistHolder.getInstance(getActivity());
            if (playlistHolder == null)
                playlistHolder = PlaylistHolder.newInstance(getActivity(), new ArrayList<>());

            // The player's queue is replaced only if the current or last played item belongs to
            // this section, so playback of another section is left alone.
            if (playlistHolder.getItemPlaying() != null && playlistHolder.getItemPlaying().getSection() == Constant.SECTION_MY_MUSIC)
                playlistHolder.setPlaylist(musicList);
            else if (playlistHolder.getLastPlaying() != null && playlistHolder.getLastPlaying().getSection() == Constant.SECTION_MY_MUSIC)
                playlistHolder.setPlaylist(musicList);

            if (recyclerView != null) {
                musicAdapter = new MusicAdapter(getActivity(), musicList, pListener, new String[]{getString(R.string.frag_title_my_music), null, String.valueOf(musicList.size())}, TypeEnum.TYPE_ONLINE);
                recyclerView.setAdapter(musicAdapter);
                isCacheAdapterNotSet = false;
                registerForContextMenu(recyclerView);
                setAnimationList();
            }
        } else isCacheAdapterNotSet = true;

        // Runs on both branches, so an empty cache hides the list and search field.
        setRefreshing(musicList.size());
    }

    private void setAnimationList() {
        // Skipped on refreshes, so the animation plays only on a first or network-change load.
        if (getActivity() != null && !isRefresh) {
            LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_fall_down);
            recyclerView.setLayoutAnimation(animation);
        }
    }

    /**
     * Resets all loading indicators and the sync prompt. The list and search field show only for a
     * positive size: 0 hides both, 3 shows both.
     */
    private void setRefreshing(int musicSize) {
        refLayout.setRefreshing(false);
        pbLeft.setProgress(0);
        pbRight.setProgress(0);
        secSync.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        spb.setVisibility(View.GONE);
        centerLoading.setVisibility(View.GONE);
        recyclerView.setVisibility(musicSize > 0 ? View.VISIBLE : View.GONE);
        sectionSearch.setVisibility(musicSize > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if the same subscriber is registered twice, hence the check before
        // registering.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Runs on the main thread. OFFLINE is handled whatever the tag is, while login and
     * network-change events are used only when the page is visible.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Refresh refresh) {
        // Progress values SUCCESS, ERROR and OFFLINE are signals, not progress. The plain tag match
        // stays last so those values never reach showRefreshAnimation.
        if (refresh.getTag().equals(TAG) && refresh.getProgress() == Constant.SUCCESS) {
            getUserItem(refresh.getJsonArray(), refresh.getError());
        } else if (refresh.getTag().equals(TAG) && refresh.getProgress() == Constant.ERROR) {
            setRefreshing(0);
        } else if (refresh.getProgress() == Constant.OFFLINE) {
            getOfflineMode();
        } else if (isVisibleToUser && refresh.getTag().equals(TAG + "login")) {
            checkData();
        } else if (isVisibleToUser && refresh.getTag().equals("network_state_change")) {
            isRefresh = false;
            checkData();
        } else if (refresh.getTag().equals(TAG)) {
            showRefreshAnimation(refresh.getProgress());
        }
    }

    /**
     * helper and the snackbar listener being non-null shows the views were created. Only then,
     * with no adapter yet, does a visible page load; otherwise the snackbar action is rebuilt.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        if (isVisibleToUser) {
            if (helper != null && onSnackbarActionClickListener != null && isAdapterNotSet) {
                isRefresh = false;
                checkData();
            } else setSnackbarAction();
        }
    }

    /**
     * Both side bars take the same value. When they reach RefreshView.MAX_PROGRESS they are hidden
     * and the smooth bar shows instead.
     */
    private void showRefreshAnimation(int progress) {
        pbLeft.setProgress(progress);
        pbRight.setProgress(progress);
        spb.setSmoothProgressDrawableSpeed(2.5f);

        if (pbLeft.getProgress() == RefreshView.MAX_PROGRESS) {
            progressLayout.setVisibility(View.GONE);
            spb.setVisibility(View.VISIBLE);
        } else {
            progressLayout.setVisibility(View.VISIBLE);
            spb.setVisibility(View.GONE);
        }
    }

    /**
     * helper is set first; setUserVisibleHint and setSnackbarAction use its non-null state as
     * proof the views exist.
     */
    private void initializeComponents(View view) {
        helper = Helper.getInstance(getActivity());
        sectionSearch = view.findViewById(R.id.rl_search);
        btnLogin = view.findViewById(R.id.btn_login);

        sViewET = view.findViewById(R.id.et_search);
        icSearchIM = view.findViewById(R.id.icon_search);
        secSync = view.findViewById(R.id.sec_sync);
        btnRelogin = view.findViewById(R.id.btn_relogin);
        btnSyncCookie = view.findViewById(R.id.btn_sync_cookie);

        refLayout = view.findViewById(R.id.refresh_layout);
        refLayout.setRefreshStyle(RecyclerRefreshLayout.RefreshStyle.FLOAT);
        refLayout.setRefreshView(new RefreshView(getActivity(), TAG), new LinearLayout.LayoutParams(100, 100));

        emptyImage = view.findViewById(R.id.empty_image);
        recyclerView = view.findViewById(R.id.rv_my_music);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        progressLayout = view.findViewById(R.id.progress_layout);
        centerLoading = view.findViewById(R.id.progress);
        pbLeft = view.findViewById(R.id.progress_left);
        pbRight = view.findViewById(R.id.progress_right);
        spb = view.findViewById(R.id.prog);

        //drawable progress
        pbLeft.setMax(RefreshView.MAX_PROGRESS);
        pbRight.setMax(RefreshView.MAX_PROGRESS);
        spb.setMax(RefreshView.MAX_PROGRESS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each row is a JSON array read by position. Field 13 is split on "/": for "a/b/c/d/e/f",
     * parts "c" and "f" build the id along with fields 1 and 0, and "d" is passed separately.
     * Field 14 gives its second comma part, or "null" unless it has exactly two parts.
     */
    private void getUserItem(JSONArray jsonArray, String error) {
        musicList = new ArrayList<>();
        int index = 0;
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONArray array = jsonArray.getJSONArray(i);
                String json = array.getString(12);
                // Only the exact text "[]" in field 12 marks the item as not MP3; null counts as
                // MP3.
                boolean isMP3 = json == null || !json.equals("[]");
                music = new MusicItem(isMP3, getActivity().getResources().getString(R.string.txt_download), "/m", array.getString(0), array.getString(1), Parser.unescapeEntities(array.getString(4), true), Parser.unescapeEntities(array.getString(3), true),
                        array.getString(5), array.getString(14).split(",").length == 2 ? array.getString(14).split(",")[1] : "null", array.getString(1) + "_" + array.getString(0) + "_" + array.getString(13).split("/")[2] + "_" + array.getString(13).split("/")[5], "",
                        array.getString(13).split("/")[3], index + i, Constant.SECTION_MY_MUSIC);
                musicList.add(music);
            } catch (Exception e) {
                // A row that throws (for example, one with too few fields) is skipped and index
                // drops by one so positions stay contiguous. If row 1 fails, row 2 gets position
                // 1.
                index--;
            }
        }
        // Unlike the cache path, an adapter is bound even for an empty list.
        if (recyclerView != null) {
            musicAdapter = new MusicAdapter(getActivity(), musicList, pListener, new String[]{getString(R.string.frag_title_my_music), null, String.valueOf(musicList.size())}, TypeEnum.TYPE_ONLINE);
            recyclerView.setAdapter(musicAdapter);
            registerForContextMenu(recyclerView);
            setAnimationList();
        }
        setRefreshing(musicList.size());
    }
}
