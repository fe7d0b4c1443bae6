/*
 * Shows a music list for a logged-in user. The list is fetched online by section (recommendations
 * at section 0, new songs otherwise), or read from the local cache when the network or online mode
 * is off. checkData reads the stored user id and either shows the login button or calls getData,
 * which picks the online request or getOfflineMode and readCacheFiles. Online results come back as
 * Refresh events on the EventBus, which is registered between onStart and onStop. onEvent turns
 * those events into MusicItem lists, adapters and refresh-indicator updates. Shared preferences
 * hold the chosen section, the online_mode flag, login data and the group-follow flag, and most
 * calls read them fresh.
 */
package ru.syvitro.dark.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.google.android.gms.tasks.OnSuccessListener;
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

public class PopularFragment extends MainFragment {

    /**
     * Tags snackbars, login calls and API requests, and onEvent compares incoming event tags
     * against it; TAG + "login" marks the event that follows a login.
     */
    private static final String TAG = PopularFragment.class.getSimpleName();

    /*
     ***********************************************************************************************
     UI Columns
     ***********************************************************************************************
    */

    private Button btnLogin;
    private TextView btnRelogin, btnSyncCookie;
    private LinearLayout secSync, sectionFollow;
    private Button btnFollow;
    private SharedPreferences preferences;
    private Helper helper;
    private ProgressBar pbLeft, pbRight;
    private LinearLayout progressLayout;
    private ProgressBar centerLoading;
    private TextView emptyImage, emptyImage_;
    private RecyclerView recyclerView;
    private RecyclerRefreshLayout refLayout;
    private LinearLayoutManager llm;

    /*
     ***********************************************************************************************
     Vars
     ***********************************************************************************************
    */

    private static final int DEF_POSITION = 0;
    private String userID, token;
    /**
     * isAdapterNotSet stays true until checkData finds a stored user id; setUserVisibleHint only
     * starts a load while it is true, so showing the tab again does not refetch.
     */
    private boolean isAdapterNotSet = true, isCacheAdapterNotSet = true;
    /**
     * True after pull-to-refresh or the snackbar retry, which makes setAnimationList skip the
     * fall-down animation; visibility-triggered loads and network-change events reset it to false.
     */
    private boolean isRefresh;
    private SmoothProgressBar spb;
    private boolean isVisibleToUser;
    private OnSuccessListener onSuccessListener;
    private MusicAdapter musicAdapter;
    private List<MusicItem> musicList;
    /**
     * Scratch item reused by both parsing loops; only the list it is added to keeps the values.
     */
    private MusicItem music;
    private View.OnClickListener onSnackbarActionClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initializeComponents must run before the preference check below, because it assigns
        // preferences and helper.
        View view = inflater.inflate(R.layout.frag_popular, container, false);

        // region Initialize UI components
        initializeComponents(view);
        // endregion

        // region Initialize params
        onSuccessListener = o -> checkData((Integer) o);
        // endregion

        if (!preferences.getBoolean("is_kohne_user", false) &&
                !preferences.getString("access_token", "NA").equals("NA")) {
            // Taken when is_kohne_user is false and an access_token other than "NA" is stored: the
            // list area is replaced by emptyImage_, and none of the callbacks in the else branch
            // are attached.
            refLayout.setVisibility(View.GONE);
            emptyImage_.setVisibility(View.VISIBLE);
        } else {

            // region Initialize callback
            refLayout.setOnRefreshListener(() -> {
                // Pull-to-refresh reloads whichever section is stored in popular_section, without
                // replaying the list animation.
                isRefresh = true;
                checkData(preferences.getInt("popular_section", DEF_POSITION));
            });

            setSnackbarAction();

            // Both login buttons start the same login flow under TAG; onEvent reloads the data
            // when a Refresh tagged TAG + "login" arrives.
            btnLogin.setOnClickListener(v -> helper.login(getActivity(), TAG));
            btnRelogin.setOnClickListener(v -> helper.login(getActivity(), TAG));
            btnSyncCookie.setOnClickListener(v -> {
                // Hides the sync prompt and the list while the cookie is refreshed through the
                // MainFragment instance; its callback then reloads the stored section.
                secSync.setVisibility(View.GONE);
                recyclerView.setVisibility(View.INVISIBLE);
                MainFragment.getInstance().refreshCookie(getActivity(), message ->
                        checkData(preferences.getInt("popular_section", DEF_POSITION)));

            });
            // endregion

        }



        return view;
    }

    /**
     * Builds the retry action for the offline snackbar and shows the snackbar right away if
     * online_mode is already false.
     */
    private void setSnackbarAction() {

        // region Set action to snackbar
        onSnackbarActionClickListener = v -> {
            isRefresh = true;
            // Switching online_mode back to true lets getData take the online branch on the reload
            // below, provided the network is ready.
            preferences.edit().putBoolean("online_mode", true).apply();
            centerLoading.setVisibility(View.VISIBLE);

            checkData(preferences.getInt("popular_section", DEF_POSITION));
        };

        // offer to go back online while in offline mode
        if (helper != null && !preferences.getBoolean("online_mode", true)) {
            helper.showSnackbar(TAG, onSnackbarActionClickListener);
        }
        // endregion

    }

    private void checkData(int position) {

        Log.e(TAG, "checkData");

        // "NA" is the default that marks a missing user; the token read here is the one the group
        // requests send.
        userID = preferences.getString("USER_ID", "NA");
        token = preferences.getString("ACCESS_TOKEN", "NA");

        if (!userID.equals("NA")) {
            isAdapterNotSet = false;
            getData(position);
            btnLogin.setVisibility(View.GONE);
        } else {
            isAdapterNotSet = true;
            btnLogin.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            // With no user, setRefreshing(0) stops the spinner and keeps the list hidden.
            setRefreshing(0);
        }
    }

    private void joinGroup() {

        // Sends a join request for the fixed group id; both outcomes store is_followed_group so
        // checkGroup can decide whether to offer the follow section again.
        VKApi.groups().join(VKParameters.from("access_token", token, "group_id", "178695581")).executeWithListener(new VKRequest.VKRequestListener() {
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
     * Asks the API whether the stored user belongs to the fixed group and shows or hides the
     * follow section from the answer; it also attaches the follow button's click handler on each
     * call.
     */
    private void checkGroup() {

        VKParameters groupParams = new VKParameters();
        groupParams.put("access_token", token);
        groupParams.put("owner_id", userID);
        groupParams.put("group_id", "178695581");
        VKRequest groupRequest = new VKRequest("groups.isMember", groupParams);
        groupRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {

                    // A response of 0 shows the follow section unless is_followed_group is already
                    // stored as true; any other value hides it.
                    if (response.json.getInt("response") == 0) {
                        if (!preferences.getBoolean("is_followed_group", false))
                            sectionFollow.setVisibility(View.VISIBLE);
                        else
                            sectionFollow.setVisibility(View.GONE);
                    } else {
                        sectionFollow.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    // A response without an integer "response" field leaves the follow section as
                    // it was.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
            }
        });

        // Reassigned on every checkGroup call, so each load replaces the button's previous
        // listener.
        btnFollow.setOnClickListener(v -> joinGroup());


    }

    /**
     * Shows the refresh spinner first, so each outcome must end in setRefreshing, which
     * getRecomItem, the error event and readCacheFiles all call.
     */
    private void getData(int section) {

        refLayout.setVisibility(View.VISIBLE);
        refLayout.setRefreshing(true);

        // Online loading needs all three: the fragment attached, the network ready and online_mode
        // not switched off; otherwise the cached list is used.
        if (isAdded() && helper.isNetworkReady() &&
                preferences.getBoolean("online_mode", true)) {

            checkGroup();

            /*
             ***********************************************************************************************
             Load data if network is available
             ***********************************************************************************************
            */

            if (userID.equals("NA")) {
                startActivity(new Intent(getActivity(), LoginActivity.class));
                getActivity().finish();
            } else {

                recyclerView.setVisibility(View.GONE);

                // Section 0 loads recommendations into recyclerView; any other section asks for
                // new songs, which are sent with TAG to the API utility.
                if (section == 0) {
                    ApiUtils.getInstance(getActivity()).getRecoms(recyclerView, userID, TAG, message -> {
                        // A false result means the recommendations could not be fetched, so the
                        // cookie-sync prompt is offered in place of the list.
                        if (!(Boolean) message) {
                            setRefreshing(0);
                            secSync.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.INVISIBLE);
                        }
                    });
                }
                // Fetch new songs
                else {
                    ApiUtils.getInstance(getActivity()).getNewSongs(TAG);
                }

            }


            // A successful switch to online work removes any offline snackbar still on screen.
            helper.dismissSnackbar(TAG);

        } else {
            getOfflineMode();
        }

    }

    /**
     * The snackbar appears only when the tab is visible. Storing online_mode as false keeps later
     * getData calls offline until the snackbar action turns it back on.
     */
    private void getOfflineMode() {

        if (isVisibleToUser)
            helper.showSnackbar(TAG, onSnackbarActionClickListener);
        preferences.edit().putBoolean("online_mode", false).apply();

        readCacheFiles();
    }

    /**
     * Loads the cached recommendation items and shows them only when the list is non-empty and
     * pListener is set; an empty cache just ends the refresh with the list hidden.
     */
    private void readCacheFiles() {

        musicList = SQLite.getInstance(getActivity()).getCacheItemList(Constant.SECTION_RECOM);
        Log.e(TAG, String.valueOf(musicList.size()));

        // region Initialize Music ListView
        if (musicList.size() > 0 && pListener != null) {

            // Renumbers the cached items 0, 1, 2, … so their ids match their positions in this
            // list.
            int itemCount = 0;
            for (MusicItem musicItem : musicList) {
                musicItem.set_id(itemCount);
                itemCount++;
            }

            PlaylistHolder plHolder = PlaylistHolder.getInstance(getActivity());
            if (plHolder == null)
                plHolder = PlaylistHolder.newInstance(getActivity(), new ArrayList<>());
            // The shared playlist is replaced only when the current or last played item belongs to
            // the recommendation section, so the playback queue matches the cached list.
            if (plHolder.getItemPlaying() != null && plHolder.getItemPlaying().getSection() == Constant.SECTION_RECOM) {
                plHolder.setPlaylist(musicList);
            } else if (plHolder.getLastPlaying() != null && plHolder.getLastPlaying().getSection() == Constant.SECTION_RECOM) {
                plHolder.setPlaylist(musicList);
            }

            if (recyclerView != null) {
                // The header array carries the title, a null entry and the item count as text.
                musicAdapter = new MusicAdapter(getActivity(), musicList, pListener, new String[]{getString(R.string.frag_title_popular), null, String.valueOf(musicList.size())}, TypeEnum.TYPE_ONLINE);
                recyclerView.setAdapter(musicAdapter);
                isCacheAdapterNotSet = false;
                registerForContextMenu(recyclerView);
                setAnimationList();
            }
        } else {
            // isCacheAdapterNotSet is only written, in this branch and after the adapter is set
            // above.
            isCacheAdapterNotSet = true;
        }
        // endregion

        setRefreshing(musicList.size());
    }

    /**
     * Plays the fall-down animation only for loads that are not refreshes, and only while attached
     * to an activity.
     */
    private void setAnimationList() {
        if (getActivity() != null && !isRefresh) {
            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_fall_down);
            recyclerView.setLayoutAnimation(controller);
        }
    }

    /**
     * Resets every loading indicator after a load. The list is shown only for a positive length:
     * setRefreshing(12) makes it VISIBLE, while setRefreshing(0) sets it to GONE.
     */
    private void setRefreshing(int length) {
        refLayout.setRefreshing(false);
        pbLeft.setProgress(0);
        pbRight.setProgress(0);
        secSync.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        spb.setVisibility(View.GONE);
        centerLoading.setVisibility(View.GONE);
        recyclerView.setVisibility(length > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when a subscriber registers twice, so registration is guarded against a
        // repeated onStart.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Delivered on the main thread, so the handlers can change views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Refresh refresh) {

        // Branch order matters. OFFLINE switches to offline mode whatever the tag is, and the last
        // branch treats any other progress for this TAG as pull-to-refresh progress. A new
        // sentinel value must be tested before that last branch.
        if (refresh.getTag().equals(TAG) && refresh.getProgress() == Constant.SUCCESS) {
            getRecomItem(refresh.getJsonArray(), refresh.getError());
        } else if (refresh.getTag().equals(TAG) && refresh.getProgress() == Constant.MORE) {
            getMoreItem(refresh.getJsonArray(), refresh.getError());
        } else if (refresh.getTag().equals(TAG) && refresh.getProgress() == Constant.ERROR && refresh.getError() != null) {
            setRefreshing(0);
        } else if (refresh.getProgress() == Constant.OFFLINE) {
            getOfflineMode();
        } else if (isVisibleToUser && refresh.getTag().equals(TAG + "login")) {
            checkData(preferences.getInt("popular_section", DEF_POSITION));
        } else if (isVisibleToUser && refresh.getTag().equals("network_state_change")) {
            // A network change reloads the section with the list animation enabled again.
            isRefresh = false;
            checkData(preferences.getInt("popular_section", DEF_POSITION));
        } else if (refresh.getTag().equals(TAG)) {
            showRefreshAnimation(refresh.getProgress());
        }
    }

    /**
     * Triggers the first load when the tab becomes visible. It does so only after onCreateView has
     * set helper and the snackbar action and while no user data has been loaded; otherwise it just
     * refreshes the snackbar state.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        this.isVisibleToUser = isVisibleToUser;

        if (isVisibleToUser) {

            if (helper != null && onSnackbarActionClickListener != null && isAdapterNotSet) {
                isRefresh = false;
                checkData(preferences.getInt("popular_section", DEF_POSITION));
            } else {
                setSnackbarAction();
            }
        }

    }

    /**
     * Mirrors pull distance on both bars. When the pull reaches RefreshView.MAX_PROGRESS, the bars
     * give way to the indeterminate smooth bar.
     */
    private void showRefreshAnimation(int progress) {

        // Update progress bars
        pbLeft.setProgress(progress);
        pbRight.setProgress(progress);
        spb.setSmoothProgressDrawableSpeed(2.5f);

        // ProgressBar clamps to its max, so a progress of MAX_PROGRESS + 10 reads back as
        // MAX_PROGRESS and also switches to the smooth bar.
        if (pbLeft.getProgress() == RefreshView.MAX_PROGRESS) {
            progressLayout.setVisibility(View.GONE);
            spb.setVisibility(View.VISIBLE);
        } else {
            progressLayout.setVisibility(View.VISIBLE);
            spb.setVisibility(View.GONE);
        }
    }

    /**
     * Assigns helper and preferences, then looks up every view; the rest of the fragment assumes
     * these fields are set.
     */
    private void initializeComponents(View view) {
        helper = Helper.getInstance(getActivity());
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        btnLogin = view.findViewById(R.id.btn_login);
        secSync = view.findViewById(R.id.sec_sync);
        btnRelogin = view.findViewById(R.id.btn_relogin);
        btnSyncCookie = view.findViewById(R.id.btn_sync_cookie);

        sectionFollow = view.findViewById(R.id.follow_group);
        btnFollow = view.findViewById(R.id.follow);

        refLayout = view.findViewById(R.id.refresh_layout);
        refLayout.setRefreshStyle(RecyclerRefreshLayout.RefreshStyle.FLOAT);
        // The refresh view is built with TAG, and onEvent treats other Refresh events with this
        // tag as pull progress.
        refLayout.setRefreshView(new RefreshView(getActivity(), TAG), new LinearLayout.LayoutParams(100, 100));

        emptyImage = view.findViewById(R.id.empty_image);
        emptyImage_ = view.findViewById(R.id.empty_image_);
        recyclerView = view.findViewById(R.id.rv_my_music);
        recyclerView.setHasFixedSize(true);
        llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(llm);
        progressLayout = view.findViewById(R.id.progress_layout);
        centerLoading = view.findViewById(R.id.progress);
        pbLeft = view.findViewById(R.id.progress_left);
        pbRight = view.findViewById(R.id.progress_right);
        spb = view.findViewById(R.id.prog);

        // All three bars share RefreshView.MAX_PROGRESS as their max, which is what the equality
        // check in showRefreshAnimation relies on.
        pbLeft.setMax(RefreshView.MAX_PROGRESS);
        pbRight.setMax(RefreshView.MAX_PROGRESS);
        spb.setMax(RefreshView.MAX_PROGRESS);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Appends a further page to the existing adapter, so musicAdapter must already have been
     * created by getRecomItem or readCacheFiles.
     */
    private void getMoreItem(JSONArray jsonArray, String error) {
        musicList = new ArrayList<>();
        int skip = 0;

        for (int i = 0; i < jsonArray.length(); i++) {
            try {

                JSONArray object = jsonArray.getJSONArray(i);

                // Each row is a JSON array. Fields 0 and 1 and parts 2 and 5 of field 13 split on
                // "/" build the composite key, part 3 of field 13 is passed as well, and fields 3
                // and 4 have HTML entities unescaped. Field 14 contributes its second comma part
                // only when it splits into exactly two; otherwise the text "null" is used.
                music = new MusicItem(false, getActivity().getResources().getString(R.string.txt_download), "/r",
                        object.getString(0), object.getString(1),
                        Parser.unescapeEntities(object.getString(4), true),
                        Parser.unescapeEntities(object.getString(3), true),
                        object.getString(5), object.getString(14).split(",").length == 2 ?
                        object.getString(14).split(",")[1] : "null",
                        object.getString(1) + "_" + object.getString(0) +
                                "_" + object.getString(13).split("/")[2] + "_" + object.getString(13).split("/")[5],
                        "", object.getString(13).split("/")[3], i + skip, Constant.SECTION_RECOM);

                musicList.add(music);
            } catch (Exception e) {
                // A row that fails to parse lowers skip, so the next rows keep contiguous
                // positions: if row 2 of 0–3 fails, row 3 gets position 3 + (−1) = 2.
                skip--;
            }
        }

        musicAdapter.addNewPage(musicList);
    }

    /**
     * Parses the first page of results and replaces the adapter, unlike getMoreItem, which appends
     * to it.
     */
    private void getRecomItem(JSONArray jsonArray, String error) {
        musicList = new ArrayList<>();
        int skip = 0;

        for (int i = 0; i < jsonArray.length(); i++) {

            try {
                JSONArray object = jsonArray.getJSONArray(i);

                music = new MusicItem(false, getActivity().getResources().getString(R.string.txt_download), "/r",
                        object.getString(0), object.getString(1),
                        Parser.unescapeEntities(object.getString(4), true),
                        Parser.unescapeEntities(object.getString(3), true),
                        object.getString(5), object.getString(14).split(",").length == 2 ?
                        object.getString(14).split(",")[1] : "null",
                        object.getString(1) + "_" + object.getString(0) +
                                "_" + object.getString(13).split("/")[2] + "_" + object.getString(13).split("/")[5],
                        "", object.getString(13).split("/")[3], i + skip, Constant.SECTION_RECOM);

                musicList.add(music);
            } catch (Exception e) {
                skip--;
            }
        }

        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
            musicAdapter = new MusicAdapter(getActivity(),musicList, pListener, new String[]{getString(R.string.frag_title_popular), null, String.valueOf(musicList.size())}, TypeEnum.TYPE_ONLINE);
            // onSuccessListener casts its argument to Integer and passes it to checkData as the
            // section to load.
            musicAdapter.setOnSuccessListener(onSuccessListener);
            recyclerView.setAdapter(musicAdapter);
            registerForContextMenu(recyclerView);
            setAnimationList();
        }

        // An empty or fully unparseable response leaves the list hidden.
        setRefreshing(musicList.size());
    }
}
