/*
 * Hosts the six tabs in a ViewPager and writes the visible tab's index to "last_section" at
 * creation and on every page change. Every row action is forwarded to a MusicItemActions instance.
 * While started, it listens for connectivity broadcasts and posts a "network_state_change" Refresh
 * when the device goes from offline to online. It turns the sign-in screen's result into a tag +
 * "login" Refresh, and a storage permission result into starting the cache or download service.
 * Subclasses run the first part of onCreate (helper, preferences, actions, network state) but skip
 * the tab layout.
 */
package ru.syvitro.dark.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

import ru.syvitro.dark.R;
import ru.syvitro.dark.adapter.DownloadedAdapter;
import ru.syvitro.dark.adapter.ViewPagerAdapter;
import ru.syvitro.dark.cons.Constant;
import ru.syvitro.dark.fragment.DownloadedFragment;
import ru.syvitro.dark.fragment.FriendsMusicFragment;
import ru.syvitro.dark.fragment.MyMusicFragment;
import ru.syvitro.dark.fragment.MyPlaylistFragment;
import ru.syvitro.dark.fragment.PopularFragment;
import ru.syvitro.dark.fragment.SearchFragment;
import ru.syvitro.dark.helper.Helper;
import ru.syvitro.dark.listener.MusicItemListener;
import ru.syvitro.dark.model.MusicItem;
import ru.syvitro.dark.model.Refresh;

/**
 * The main screen: the six tabs, in section order (search 0 ... downloads 5). The tab in view is
 * kept in "last_section", which tells the rows' section when a track is played. Subclasses that set a content of their own (FindActivity) get only the
 * row actions and the sign-in and permission results.
 */
public class MainActivity extends AppCompatActivity implements MusicItemListener {

    /**
     * This activity is the Helper's activity until another activity calls getInstance, so its
     * toasts and snackbars land here.
     */
    protected Helper helper;
    protected SharedPreferences preferences;
    /**
     * Does the work for every MusicItemListener method below.
     */
    private MusicItemActions actions;
    /**
     * The last network state seen, so only a change to online posts a refresh.
     */
    private boolean wasOnline;

    /** Tells the tabs when the network comes back, so an offline tab reloads. */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // CONNECTIVITY_ACTION also fires for changes that keep the device online; comparing
            // with wasOnline skips those.
            boolean online = helper.isNetworkReady();
            // Registering in onStart delivers the sticky broadcast at once, so a network that came
            // back while the screen was stopped also triggers a refresh.
            if (online && !wasOnline)
                EventBus.getDefault().post(new Refresh("network_state_change", 0, null, null));
            wasOnline = online;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = Helper.getInstance(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        actions = new MusicItemActions(this);
        // Set before the receiver registers in onStart, so the first broadcast is compared with
        // the real state.
        wasOnline = helper.isNetworkReady();
        // The code below builds the tab layout; subclasses set their own content and stop here.
        if (getClass() != MainActivity.class) return;

        setContentView(R.layout.activity_main);
        ViewPager viewPager = findViewById(R.id.main_pager);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // The order fixes the section numbers: search 0, popular 1, my music 2, playlists 3,
        // friends 4, downloads 5.
        adapter.addFrag(new SearchFragment(), getString(R.string.frag_title_search));
        adapter.addFrag(new PopularFragment(), getString(R.string.frag_title_popular));
        adapter.addFrag(new MyMusicFragment(), getString(R.string.frag_title_my_music));
        adapter.addFrag(new MyPlaylistFragment(), getString(R.string.frag_title_my_playlist));
        adapter.addFrag(new FriendsMusicFragment(), getString(R.string.frag_title_friends));
        adapter.addFrag(new DownloadedFragment(), getString(R.string.frag_title_downloaded));
        viewPager.setAdapter(adapter);

        TabLayout tabs = findViewById(R.id.tabs);
        // setupWithViewPager builds the tabs from the adapter, so the titles have to be set after
        // it.
        tabs.setupWithViewPager(viewPager);
        // The adapter gives no page titles, so the tabs are named here.
        int[] titles = {R.string.frag_title_search, R.string.frag_title_popular, R.string.frag_title_my_music,
                R.string.frag_title_my_playlist, R.string.frag_title_friends, R.string.frag_title_downloaded};
        // There are six titles for the six pages added above, in the same order.
        for (int i = 0; i < titles.length; i++) tabs.getTabAt(i).setText(titles[i]);

        // Also stored at creation, because onPageSelected does not fire for the initial page.
        preferences.edit().putInt("last_section", viewPager.getCurrentItem()).apply();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                preferences.edit().putInt("last_section", position).apply();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so the receiver runs only while the screen
        // is visible; the calls must stay paired or unregisterReceiver throws.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onStop() {
        unregisterReceiver(networkReceiver);
        super.onStop();
    }

    /** The main screen lists nothing itself; a subclass with a list of its own takes its events here. */
    public void onEvent(Refresh refresh) {
    }

    /** The sign-in screen that Helper.login opened tells the tab that asked for it. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful sign-in posts; for example, tag "myMusic" gives the Refresh
        // "myMusiclogin".
        if (requestCode == Helper.LOGIN_REQUEST && resultCode == RESULT_OK && data != null)
            EventBus.getDefault().post(new Refresh(data.getStringExtra("tag") + "login", 0, null, null));
    }

    /** Storage asked for downloading or for caching; a refusal zeroes the pending count. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty grantResults come from an interrupted request and are ignored.
        if ((requestCode == Constant.DOWNLOAD_PERMISSION || requestCode == Constant.CACHE_PERMISSION)
                && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Re-enters the check, which now finds access and starts the service: cache for
                // request code 14, download for 13.
                helper.checkPermissionsForStartDownService(this, requestCode == Constant.CACHE_PERMISSION);
            } else {
                // Toast.LENGTH_LONG is 1, which showToast treats as the error type with a long
                // toast.
                helper.showToast(getString(R.string.message_download_error_by_permission), Toast.LENGTH_LONG);
                // Resets the pending count of the refused job, caching or downloading, to zero.
                preferences.edit().putInt(requestCode == Constant.CACHE_PERMISSION
                        ? "total_caching_count" : "total_downloading_count", 0).apply();
            }
        }
    }

    @Override
    public void onPlayButtonPressed(MusicItem item, List<MusicItem> list, boolean isOnline) {
        // Each row action is passed unchanged to MusicItemActions.
        actions.onPlayButtonPressed(item, list, isOnline);
    }

    @Override
    public void onDownloadButtonPressed(MusicItem item) {
        actions.onDownloadButtonPressed(item);
    }

    @Override
    public void onDownloadAllButtonPressed(List<MusicItem> list) {
        actions.onDownloadAllButtonPressed(list);
    }

    @Override
    public void onRemoveButtonPressed(MusicItem musicItem, DownloadedAdapter adapter, int index) {
        actions.onRemoveButtonPressed(musicItem, adapter, index);
    }

    @Override
    public void onItemLongPressed(MusicItem item) {
        actions.onItemLongPressed(item);
    }
}
