/*
 * Runs one of three searches chosen by the launching intent's action ("global", "artist" or
 * "similar") and lists the results. getData() only starts the request through ApiUtils, tagged
 * with this class's simple name. The answers arrive later as Refresh events on the EventBus, which
 * this activity receives only between onStart and onStop. Events with that tag either move the
 * progress bars or, at SUCCESS, hand over a JSON array. The second getData parses that array into
 * MusicItem objects, using a layout that depends on the action, and a new MusicAdapter then
 * replaces the list. Pull-to-refresh and the cookie sync button both rerun the same search.
 */
package ru.syvitro.dark.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.PinkiePie;
import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.parser.Parser;

import ru.syvitro.dark.R;
import ru.syvitro.dark.adapter.MusicAdapter;
import ru.syvitro.dark.cons.Constant;
import ru.syvitro.dark.enums.TypeEnum;
import ru.syvitro.dark.listener.MusicItemListener;
import ru.syvitro.dark.main.MainActivity;
import ru.syvitro.dark.main.MainFragment;
import ru.syvitro.dark.model.MusicItem;
import ru.syvitro.dark.model.Refresh;
import ru.syvitro.dark.util.ApiUtils;
import ru.syvitro.dark.view.RefreshView;

public class FindActivity extends MainActivity {

    private final String                TAG                              = FindActivity.class.getSimpleName();

    private LinearLayout                progressLayout;
    private com.dinuscxj.refresh.RecyclerRefreshLayout refLayout;
    private RecyclerView                recyclerView;
    private TextView                    emptyImage;
    private ProgressBar                 pbLeft, pbRight;
    private SmoothProgressBar           spb;
    private SharedPreferences           preferences;
    private TextView                    btnSyncCookie;
    /**
     * Filled in onCreate; the owner ID and token fall back to "NA" when the preferences hold none.
     */
    private String                      token, action, ownerID, title, artist, targetAudio;
    private FrameLayout                 back;
    private MusicItemListener           pListener;
    private List<MusicItem>             musicList;
    private MusicAdapter                musicAdapter;
    private AdView                      bannerView;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find);
        initializeComponents();

        action          = getIntent().getAction();
        title           = getIntent().getStringExtra("title_name");
        artist          = getIntent().getStringExtra("artist_name");
        targetAudio     = getIntent().getStringExtra("target_audio");
        // List items report back to this activity through the MusicItemListener type it gets from
        // MainActivity.
        pListener       = this;
        preferences     = PreferenceManager.getDefaultSharedPreferences(this);
        ownerID         = preferences.getString("USER_ID", "NA");
        token           = preferences.getString("ACCESS_TOKEN", "NA");

        // Pull-to-refresh repeats the request; its results still come back through onEvent rather
        // than this callback.
        refLayout.setOnRefreshListener(this::getData);
        getData();

        back.setOnClickListener(v -> finish());

        // Hides the button and the list while the cookie is refreshed, then repeats the search
        // once the callback fires.
        btnSyncCookie.setOnClickListener(v -> {
            btnSyncCookie.setVisibility(View.GONE);
            recyclerView.setVisibility(View.INVISIBLE);
            MainFragment.getInstance().refreshCookie(this, s -> {
                getData();
            });
        });

        checkAds();
    }

    /**
     * Nothing is shown here. Each branch passes TAG so onEvent can pick out its own results. For
     * "global" the query is artist and title joined by a space, e.g. "Artist Song". "similar"
     * sends the target audio and the stored token instead of the owner ID.
     */
    private void getData(){
        switch (action){
            case "global":
                ApiUtils.getInstance(this).searchGlobal(null, ownerID, artist+" "+title, TAG);
                break;
            case "artist":
                // The callback reports whether the search produced data; when it did not, the
                // refresh stops, the empty label shows, and the cookie sync button takes the
                // list's place so the user can retry.
                ApiUtils.getInstance(this).search(null, ownerID, artist, TAG, isPopulated -> {
                    if (!(boolean)isPopulated) {
                        setRefreshing(0);
                        btnSyncCookie.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.INVISIBLE);
                    }
                });
                break;
            case "similar":
                ApiUtils.getInstance(this).getSimilarTracks(targetAudio, token, TAG);
                break;
        }
    }

    private void initializeComponents(){
        bannerView          = findViewById(R.id.adView);
        recyclerView        = findViewById(R.id.rv_search);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(FindActivity.this, RecyclerView.VERTICAL, false));
        refLayout           = findViewById(R.id.refresh_layout);
        refLayout.setRefreshStyle(RecyclerRefreshLayout.RefreshStyle.FLOAT);
        refLayout.setRefreshView(new RefreshView(this, TAG), new LinearLayout.LayoutParams(100, 100));

        pbLeft              = findViewById(R.id.progress_left);
        pbRight             = findViewById(R.id.progress_right);
        progressLayout      = findViewById(R.id.progress_layout);
        spb                 = findViewById(R.id.prog);
        pbLeft.setMax(RefreshView.MAX_PROGRESS);
        pbRight.setMax(RefreshView.MAX_PROGRESS);
        spb.setMax(RefreshView.MAX_PROGRESS);
        back                = findViewById(R.id.back);
        btnSyncCookie       = findViewById(R.id.btn_sync_cookie);
        emptyImage          = findViewById(R.id.empty_image);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The guard is needed because EventBus throws when the same subscriber registers twice;
        // since onStop unregisters, events that arrive while the screen is stopped are not
        // delivered here.
        if (!EventBus.getDefault().isRegistered(this)) { EventBus.getDefault().register(this); }
    }


    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Refresh message) {
        // Progress SUCCESS marks the final event, which carries the result array. Any other progress
        // with this TAG only advances the bars. Tags from other screens matter only when they end
        // in "isAmk".
        if (message.getTag().equals(TAG) && message.getProgress() == Constant.SUCCESS) {
            getData(message.getJsonArray(), message.getError());
        } else if (message.getTag().equals(TAG)) {
            showRefreshAnimation(message.getProgress());
        } else if (message.getTag().endsWith("isAmk")){
            checkAds();
        }
    }

    /**
     * When the "is_amk" preference is true the banner is destroyed and hidden; otherwise an ad
     * request is built. onEvent calls this again for any tag ending in "isAmk", so the banner
     * follows later changes of the flag.
     */
    private void checkAds(){
        if (!preferences.getBoolean("is_amk", false)) {
            new AdRequest.Builder().build();
            PinkiePie.DianePie();
        } else {
            bannerView.destroy();
            bannerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rebuilds the list from scratch on every successful event. "global" and "similar" read JSON
     * objects by key, while "artist" reads nested arrays by index. Any row with missing or
     * malformed fields throws, is skipped, and does not stop the loop.
     */
    private void getData(JSONArray jsonArrayGlobal, String error){
        musicList               = new ArrayList<>();
        // counts down for every item that could not be parsed, so the following positions close the gap
        int failed = 0;
        String duration;
        for (int i = 0; i < jsonArrayGlobal.length(); i++) {
            try {
                switch (action){
                    case "global":
                        JSONObject object = jsonArrayGlobal.getJSONObject(i);
                        duration                = object.getString("parse_duration");
                        String downURL          = object.getString("download_url");
                        // A fresh random UUID is made for each item on every parse, so the same
                        // track gets a different value after each refresh.
                        String offlineToken     = UUID.randomUUID().toString();
                        String ttitle           = object.getString("name");
                        String artist           = object.getString("artist_name");
                        musicList.add(new MusicItem(false, getResources().getString(R.string.txt_download), "/f", object.getString("id"), offlineToken, artist, ttitle, duration, "null", downURL, "", "", i + failed, Constant.SECTION_FIND));
                        break;
                    case "artist":
                        JSONArray jsonArray     = jsonArrayGlobal.getJSONArray(i);
                        // The value at index 12 sets the item's first flag, which is true unless
                        // that entry is the text "[]".
                        String checker          = jsonArray.getString(12);
                        duration                = jsonArray.getString(5);
                        downURL                 = jsonArray.getString(14);
                        // Entries 4 and 3 have their HTML entities decoded. Entry 14 is split on
                        // commas, and its second part is used only when there are exactly two
                        // parts; otherwise the text "null" is used. Entry 13 is split on "/": for
                        // "a/b/c/d/e/f" the parts at 2, 3 and 5 are "c", "d" and "f". The ID
                        // becomes entry 1, "_", entry 0, then "_c_f". A path with fewer than six
                        // parts throws, and the row is skipped.
                        musicList.add(new MusicItem(checker == null || !checker.equals("[]"), getResources().getString(R.string.txt_download), "/f", jsonArray.getString(0), jsonArray.getString(1), Parser.unescapeEntities(jsonArray.getString(4), true), Parser.unescapeEntities(jsonArray.getString(3), true), duration, downURL.split(",").length == 2? jsonArray.getString(14).split(",")[1] : "null", jsonArray.getString(1) + "_" + jsonArray.getString(0) + "_" + jsonArray.getString(13).split("/")[2] + "_" + jsonArray.getString(13).split("/")[5], "", jsonArray.getString(13).split("/")[3], i + failed, Constant.SECTION_FIND));
                        break;
                    case "similar":
                        object = jsonArrayGlobal.getJSONObject(i);
                        duration                = object.getString("duration");
                        downURL                 = object.getString("url");
                        // Rows of this layout carry no owner, so the stored user ID fills that
                        // slot.
                        musicList.add(new MusicItem(false, getResources().getString(R.string.txt_download), "/f", object.getString("id"), ownerID, object.getString("artist"), object.getString("title"), duration, "null", downURL, "", "", i + failed, Constant.SECTION_FIND));
                        break;
                }
            } catch (Exception e){
                // Example: rows 0, 1 and 2 arrive and row 1 fails. Row 0 gets position 0, failed
                // becomes -1, and row 2 gets 2 + -1 = 1.
                failed--;
            }
        }

        // Runs before the adapter is built, so whether the list or the empty label shows depends
        // on how many rows parsed, not on how many arrived.
        setRefreshing(musicList.size());
        if (recyclerView != null) {
            switch (action){
                case "global":
                    // The header array always holds the item count as text in its third slot; the
                    // other slots differ per action, and "artist" uses the default branch.
                    musicAdapter = new MusicAdapter(this, musicList, pListener, new String[]{title, null, String.valueOf(musicList.size()), artist}, TypeEnum.TYPE_ONLINE);
                    break;
                case "similar":
                    musicAdapter = new MusicAdapter(this, musicList, pListener, new String[]{getResources().getString(R.string.txt_find_similar), null, String.valueOf(musicList.size()), null}, TypeEnum.TYPE_ONLINE);
                    break;
                default:
                    musicAdapter = new MusicAdapter(this, musicList, pListener, new String[]{null, null, String.valueOf(musicList.size()), artist}, TypeEnum.TYPE_ONLINE);
                    break;
            }
            recyclerView.setAdapter(musicAdapter);
            registerForContextMenu(recyclerView);
            // The fall-down layout animation is attached after the new adapter, so the fresh rows
            // animate when they are laid out.
            setAnimationList();
        }
    }

    /**
     * Both side bars follow the reported progress. Once they reach RefreshView.MAX_PROGRESS, they
     * are hidden and the smooth bar is shown in their place until setRefreshing resets them.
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
     * Ends a load: it stops the refresh spinner, resets the side bars to zero, and shows the list
     * when size is above zero or the empty label when it is not.
     */
    private void setRefreshing(int size){
        refLayout.setRefreshing(false);
        pbLeft.setProgress(0);
        pbRight.setProgress(0);
        progressLayout.setVisibility(View.VISIBLE);
        spb.setVisibility(View.GONE);
        emptyImage.setVisibility(size > 0? View.GONE : View.VISIBLE);
        recyclerView.setVisibility(size > 0? View.VISIBLE : View.GONE);
    }

    private void setAnimationList() {
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_fall_down);
        recyclerView.setLayoutAnimation(controller);
    }

}
