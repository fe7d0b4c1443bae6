/*
 * Runs a music search screen. A search-key press stores the query and goes through checkData to
 * getData, which asks ApiUtils for results. Results come back as Refresh events on EventBus;
 * onEvent sends those tagged with TAG to getSearchItem, which parses the rows into MusicItem
 * objects and binds a MusicAdapter. When the fragment is detached, the network is not ready, or
 * the online_mode preference is false, it loads cached search items from SQLite instead and shows
 * a snackbar that switches back to online mode. The USER_ID and online_mode preferences, together
 * with the isRefresh and isVisibleToUser flags, decide which path runs and how loading is shown.
 * initializeComponents must run before any other step, because every later step reads helper,
 * preferences or the views.
 */
package ru.syvitro.dark.fragment;

import android.content.Context;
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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

/**
 * Events are received only between onStart and onStop. All view fields are null until onCreateView
 * has run initializeComponents.
 */
@SuppressWarnings({"ConstantConditions", "deprecation", "FieldCanBeLocal"})
public class SearchFragment extends MainFragment {

    private static final String TAG = SearchFragment.class.getSimpleName();

    // Despite its name, this is a TextView: it shows the error text from failed Refresh events and
    // is made visible whenever the shown list is empty.
    private TextView emptyImage;
    private EditText sViewET;
    private Button btnLogin;
    private ImageView icSearchIM;
    private ProgressBar circleLoading;

    private RecyclerView recyclerView;
    private MusicAdapter musicAdapter;
    private RecyclerRefreshLayout refLayout;
    private LinearLayout progressLayout, secSync;
    private RelativeLayout sectionSearch;
    private TextView btnSyncCookie, btnRelogin;
    private ProgressBar pbLeft, pbRight;
    private SmoothProgressBar spb;
    private View.OnClickListener onSnackbarActionClickListener;

    // query holds the text from the last search-key press and stays null until the first one.
    // getData only calls the API when query is non-empty.
    private String userID, query;
    private MusicItem music;
    private List<MusicItem> musicList;
    private Helper helper;
    // Set false once checkData finds a stored USER_ID. While it is true, becoming visible triggers
    // a fresh checkData.
    private boolean isAdapterNotSet = true;
    private boolean isCacheAdapterNotSet = true;
    private boolean isVisibleToUser;
    // A true value marks a pull-to-refresh or snackbar reload, which hides the centre spinner and
    // skips the fall-down list animation.
    private boolean isRefresh;
    private SharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_search, container, false);
        initializeComponents(view);
        // The search UI is wired only when is_kohne_user is true or no access_token is stored
        // ("NA" is the default). Otherwise only the refresh layout is hidden and no listener is
        // attached.
        if (preferences.getBoolean("is_kohne_user", false)
                || preferences.getString("access_token", "NA").equals("NA")) {
            searchViewTextChangeListener();
            searchViewEditorClickListener();

            // The tag is "close" only while the field has text, so a tap clears the field;
            // afterTextChanged then switches the icon back to "search".
            icSearchIM.setOnClickListener(v -> {
                if (icSearchIM.getTag() != null && icSearchIM.getTag().toString().equals("close"))
                    sViewET.setText("");
            });

            // On the first load query is still null, so online this only resets the progress
            // views, while offline it shows the cache.
            isRefresh = false;
            checkData();

            refLayout.setOnRefreshListener(() -> {
                isRefresh = true;
                checkData();
            });

            setSnackbarAction();

            btnLogin.setOnClickListener(v -> helper.login(getActivity(), TAG));

            btnRelogin.setOnClickListener(v -> helper.login(getActivity(), TAG));

            // The cookie-refresh callback calls checkData whatever its result, so the search is
            // retried after every sync attempt.
            btnSyncCookie.setOnClickListener(view1 -> {
                secSync.setVisibility(View.GONE);
                recyclerView.setVisibility(View.INVISIBLE);
                MainFragment.getInstance().refreshCookie(getActivity(), result -> checkData());
            });
        } else refLayout.setVisibility(View.GONE);
        return view;
    }

    // The listener turns online_mode back on before reloading, so getData takes the online path
    // again. The snackbar is shown only while online_mode is false; the flag defaults to true.
    private void setSnackbarAction() {
        onSnackbarActionClickListener = view -> {
            isRefresh = true;
            preferences.edit().putBoolean("online_mode", true).apply();
            circleLoading.setVisibility(View.VISIBLE);
            checkData();
        };
        if (helper != null && !preferences.getBoolean("online_mode", true))
            helper.showSnackbar(TAG, onSnackbarActionClickListener);
    }

    // A USER_ID of "NA", the default, means no user is stored: the login button is shown, the
    // search row is hidden and the list is cleared.
    private void checkData() {
        userID = preferences.getString("USER_ID", "NA");
        if (!userID.equals("NA")) {
            isAdapterNotSet = false;
            getData();
            btnLogin.setVisibility(View.GONE);
            sectionSearch.setVisibility(View.VISIBLE);
        } else {
            isAdapterNotSet = true;
            btnLogin.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            musicList = new ArrayList<>();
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
                // setBackground needs API 16. Every edit first sets the close icon, and an empty
                // field then overrides it with the search icon, so the last check decides the
                // final state.
                if (Build.VERSION.SDK_INT >= 16) {
                    icSearchIM.setBackground(getActivity().getResources().getDrawable(R.drawable.close));
                    icSearchIM.setTag("close");
                }
                if (String.valueOf(editable).isEmpty() && Build.VERSION.SDK_INT >= 16) {
                    icSearchIM.setBackground(getActivity().getResources().getDrawable(R.drawable.search));
                    icSearchIM.setTag("search");
                }
            }
        });
    }

    private void searchViewEditorClickListener() {
        // Only IME_ACTION_SEARCH is consumed (true is returned); any other action returns false,
        // so the default editor handling still runs.
        sViewET.setOnEditorActionListener((v, actionId, event) -> {
            switch (actionId) {
                case EditorInfo.IME_ACTION_SEARCH:
                    if (!preferences.getBoolean("online_mode", true))
                        helper.showToast(getActivity().getResources().getString(R.string.message_offline), 2);
                    else {
                        // The keyboard is closed through whatever view holds focus; if nothing is
                        // focused, it is left open.
                        View view = getActivity().getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        // query is stored even when empty, but then only a toast is shown and no
                        // search runs.
                        query = sViewET.getText().toString();
                        isRefresh = false;
                        if (query.length() > 0) checkData();
                        else
                            helper.showToast(getActivity().getResources().getString(R.string.message_query_empty), 2);
                    }
                    return true;
            }
            return false;
        });
    }

    // All three conditions must hold for the online path; if any fails, the offline cache path
    // runs instead.
    private void getData() {
        if (isAdded() && helper.isNetworkReady() && preferences.getBoolean("online_mode", true)) {
            if (query != null && query.length() > 0) {
                if (userID.equals("NA")) {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    if (getActivity() != null) getActivity().finish();
                } else {
                    recyclerView.setVisibility(View.GONE);
                    if (!isRefresh) circleLoading.setVisibility(View.VISIBLE);
                    emptyImage.setVisibility(View.INVISIBLE);
                    // The callback reacts only to a false result by showing the cookie-sync
                    // section; list content arrives later through onEvent on a SUCCESS event
                    // tagged with TAG.
                    ApiUtils.getInstance(getActivity()).search(recyclerView, userID, query, TAG, o -> {
                        if (!(Boolean) o) {
                            setRefreshing(0);

                            secSync.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            } else setRefreshing(0);

            // The offline snackbar is dismissed whenever the online path runs, even with no query.
            helper.dismissSnackbar(TAG);
        } else getOfflineMode();
    }

    // Storing online_mode false makes every later getData call take this cache path until the
    // snackbar action sets it back to true.
    private void getOfflineMode() {
        if (isVisibleToUser) helper.showSnackbar(TAG, onSnackbarActionClickListener);
        musicList = new ArrayList<>();
        preferences.edit().putBoolean("online_mode", false).apply();
        readCacheFiles();
    }

    // Cached items are renumbered 0..n-1 (three items get ids 0, 1, 2). They are shown only when
    // pListener is set; otherwise the empty view appears even if the cache holds items.
    private void readCacheFiles() {
        musicList = SQLite.getInstance(getActivity()).getCacheItemList(Constant.SECTION_SEARCH);
        Log.e(TAG, String.valueOf(musicList.size()));
        if (musicList.size() > 0 && pListener != null) {
            int i = 0;
            for (MusicItem musicItem : musicList) musicItem.set_id(i++);
            PlaylistHolder playerQueue = PlaylistHolder.getInstance(getActivity());
            // If no playlist holder exists yet, one is created with an empty list.
            if (playerQueue == null) playerQueue = PlaylistHolder.newInstance(getActivity(), new ArrayList<>());

            // The play queue is replaced with the cached list only when the current item, or
            // failing that the last played item, belongs to the search section.
            if (playerQueue.getItemPlaying() != null && playerQueue.getItemPlaying().getSection() == Constant.SECTION_SEARCH)
                playerQueue.setPlaylist(musicList);
            else if (playerQueue.getLastPlaying() != null && playerQueue.getLastPlaying().getSection() == Constant.SECTION_SEARCH)
                playerQueue.setPlaylist(musicList);

            if (recyclerView != null) {
                musicAdapter = new MusicAdapter(getActivity(), musicList, pListener, new String[]{
                        getString(R.string.frag_title_search), null,
                        String.valueOf(musicList.size())}, TypeEnum.TYPE_ONLINE);
                recyclerView.setAdapter(musicAdapter);
                isCacheAdapterNotSet = false;
                registerForContextMenu(recyclerView);
                setAnimationList();
            }
        } else isCacheAdapterNotSet = true;
        setRefreshing(pListener != null ? musicList.size() : 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if a subscriber registers twice, so the check keeps repeated onStart
        // calls safe.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    // ThreadMode.MAIN delivers events on the UI thread, so every branch may touch views directly.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Refresh refresh) {
        // Branch order matters. The OFFLINE check ignores the tag, so it applies to events from any
        // sender. Codes TIMEOUT, EMPTY and ERROR that arrive with no error text reach the last
        // branch and are passed on as progress.
        if (refresh.getTag().equals(TAG) && refresh.getProgress() == Constant.SUCCESS) {
            getSearchItem(refresh.getJsonArray(), refresh.getError());
        } else if (refresh.getTag().equals(TAG) && refresh.getProgress() == Constant.TIMEOUT && refresh.getError() != null) {
            // Each tagged failure clears the list and shows the event's error text in the empty
            // view.
            musicList = new ArrayList<>();
            emptyImage.setText(refresh.getError());
            setRefreshing(0);
        } else if (refresh.getTag().equals(TAG) && refresh.getProgress() == Constant.EMPTY && refresh.getError() != null) {
            musicList = new ArrayList<>();
            emptyImage.setText(refresh.getError());
            setRefreshing(0);
        } else if (refresh.getTag().equals(TAG) && refresh.getProgress() == Constant.ERROR && refresh.getError() != null) {
            musicList = new ArrayList<>();
            emptyImage.setText(refresh.getError());
            setRefreshing(0);
        } else if (refresh.getProgress() == Constant.OFFLINE) getOfflineMode();
        else if (isVisibleToUser && refresh.getTag().endsWith("login")) checkData();
        else if (isVisibleToUser && refresh.getTag().equals("network_state_change")) {
            refLayout.setVisibility(View.VISIBLE);
            refLayout.setRefreshing(true);
            isRefresh = false;
            checkData();
        } else if (refresh.getTag().equals(TAG)) showRefreshAnimation(refresh.getProgress());
    }

    // The else belongs to the inner if, so setSnackbarAction runs only when the fragment becomes
    // visible. Checking helper first ensures the views exist before refLayout is used.
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        isVisibleToUser = visible;
        if (visible)
            if (helper != null && onSnackbarActionClickListener != null && isAdapterNotSet) {
                refLayout.setVisibility(View.VISIBLE);
                refLayout.setRefreshing(true);
                isRefresh = false;
                checkData();
            } else setSnackbarAction();
    }

    // The second parameter is not read. Each element must be a JSONArray that has indexes up to at
    // least 14.
    private void getSearchItem(JSONArray array, String downloadUrl) {
        musicList = new ArrayList<>();
        int i = 0;
        for (int j = 0; j < array.length(); j++) {
            try {
                JSONArray jsonArray = array.getJSONArray(j);
                // urlExists is false only when index 12 is the literal string "[]".
                String url = jsonArray.getString(12);
                boolean urlExists = url == null || !url.equals("[]");

                // Index 14 "a,b" yields "b", while any other comma count yields the string "null".
                // Index 13 "x/y/A/B/C/D" splits into parts A (2), B (3) and D (5), which give the
                // id string index1_index0_A_D and the separate value B. With rows 0, 1 and 2 where
                // row 1 fails, the ids are 0 and 1.
                music = new MusicItem(
                        urlExists,
                        getActivity().getResources().getString(R.string.txt_download),
                        "/s",
                        jsonArray.getString(0),
                        jsonArray.getString(1),
                        Parser.unescapeEntities(jsonArray.getString(4), true),
                        Parser.unescapeEntities(jsonArray.getString(3), true),
                        jsonArray.getString(5),
                        jsonArray.getString(14).split(",").length == 2 ? jsonArray.getString(14).split(",")[1] : "null",
                        jsonArray.getString(1) + "_"
                                + jsonArray.getString(0) + "_"
                                + jsonArray.getString(13).split("/")[2] + "_"
                                + jsonArray.getString(13).split("/")[5],
                        "",
                        jsonArray.getString(13).split("/")[3],
                        j + i,
                        Constant.SECTION_SEARCH);
                // A row with fewer than six slash parts at index 13, or a missing index, throws
                // before it is added, so it is skipped.
                musicList.add(music);
            } catch (Exception e) {
                // Skipped entries shift the following ids back
                i--;
            }
        }
        if (recyclerView != null) {
            // Unlike the cache path, the header title here is a fixed literal rather than a string
            // resource.
            musicAdapter = new MusicAdapter(getActivity(), musicList, pListener, new String[]{
                    "Search list", null,
                    String.valueOf(musicList.size())}, TypeEnum.TYPE_ONLINE);
            recyclerView.setAdapter(musicAdapter);
            registerForContextMenu(recyclerView);
            setAnimationList();
        }
        setRefreshing(musicList.size());
    }

    private void setAnimationList() {
        // Fresh loads animate the list; refreshes (isRefresh true) keep the current layout
        // animation.
        if (getActivity() != null && !isRefresh) {
            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_fall_down);
            recyclerView.setLayoutAnimation(controller);
        }
    }

    // Resets every loading indicator. A size of 0 shows the empty view and removes the list from
    // layout; any positive size shows the list instead.
    private void setRefreshing(int listSize) {
        refLayout.setRefreshing(false);
        pbLeft.setProgress(0);
        pbRight.setProgress(0);
        progressLayout.setVisibility(View.VISIBLE);
        spb.setVisibility(View.GONE);
        circleLoading.setVisibility(View.GONE);
        emptyImage.setVisibility(listSize == 0 ? View.VISIBLE : View.INVISIBLE);
        recyclerView.setVisibility(listSize > 0 ? View.VISIBLE : View.GONE);
    }

    private void showRefreshAnimation(int progress) {
        pbLeft.setProgress(progress);
        pbRight.setProgress(progress);
        spb.setSmoothProgressDrawableSpeed(2.5f);
        // ProgressBar clamps progress to its max, which initializeComponents sets to MAX_PROGRESS,
        // so any value at or above that swaps the two bars for the indeterminate bar.
        if (pbLeft.getProgress() == RefreshView.MAX_PROGRESS) {
            progressLayout.setVisibility(View.GONE);
            spb.setVisibility(View.VISIBLE);
        } else {
            progressLayout.setVisibility(View.VISIBLE);
            spb.setVisibility(View.GONE);
        }
    }

    private void initializeComponents(View view) {
        // helper and preferences are set here before any listener can run; setSnackbarAction and
        // setUserVisibleHint check helper for null before relying on it.
        helper = Helper.getInstance(getActivity());
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        sectionSearch = view.findViewById(R.id.rl_search);
        btnLogin = view.findViewById(R.id.btn_login);
        sViewET = view.findViewById(R.id.et_search);
        icSearchIM = view.findViewById(R.id.icon_search);
        refLayout = view.findViewById(R.id.refresh_layout);

        refLayout.setRefreshStyle(RecyclerRefreshLayout.RefreshStyle.FLOAT);
        // LayoutParams values are in pixels, so the refresh indicator is 100x100 px on every
        // screen density.
        refLayout.setRefreshView(new RefreshView(getActivity(), TAG),
                new LinearLayout.LayoutParams(100, 100));
        emptyImage = view.findViewById(R.id.empty_image);
        recyclerView = view.findViewById(R.id.rv_search);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        progressLayout = view.findViewById(R.id.progress_layout);
        circleLoading = view.findViewById(R.id.progress);

        pbLeft = view.findViewById(R.id.progress_left);
        pbRight = view.findViewById(R.id.progress_right);
        spb = view.findViewById(R.id.prog);
        secSync = view.findViewById(R.id.sec_sync);

        btnRelogin = view.findViewById(R.id.btn_relogin);
        btnSyncCookie = view.findViewById(R.id.btn_sync_cookie);

        // All three bars share MAX_PROGRESS, so the equality test in showRefreshAnimation can be
        // reached.
        pbLeft.setMax(RefreshView.MAX_PROGRESS);
        pbRight.setMax(RefreshView.MAX_PROGRESS);
        spb.setMax(RefreshView.MAX_PROGRESS);
    }
}
