/*
 * Hosts a two-page swipe pager with PlayerFragment first and PlayerListFragment second, and a dots
 * indicator that follows the current page. Both the system back key and the on-screen back control
 * go through exit(), which closes this activity, opens MainActivity and plays a slide-down
 * transition. Storage permission results also land here. When granted, they start the cache or
 * download service through Helper; when refused, they show a toast and set the matching stored
 * count to zero.
 */
package ru.syvitro.dark.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import java.util.List;

import ru.syvitro.dark.R;
import ru.syvitro.dark.adapter.DownloadedAdapter;
import ru.syvitro.dark.adapter.ViewPagerAdapter;
import ru.syvitro.dark.cons.Constant;
import ru.syvitro.dark.fragment.PlayerFragment;
import ru.syvitro.dark.fragment.PlayerListFragment;
import ru.syvitro.dark.helper.Helper;
import ru.syvitro.dark.listener.MusicItemListener;
import ru.syvitro.dark.main.MainActivity;
import ru.syvitro.dark.model.MusicItem;

public class PlayerActivity extends FragmentActivity implements MusicItemListener {

    private final static String                                         TAG                   = PlayerActivity.class.getSimpleName();

    private ViewPager                                                   viewPager;
    private WormDotsIndicator                                           dotsIndicator;
    private FrameLayout                                                 back;
    private Helper                                                      helper;
    private SharedPreferences                                           preferences;


    @Override
    public void onBackPressed() {
        exit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        initializeComponents();

        setStatusBarColor();
        setViewPager();

        back.setOnClickListener(v -> exit());
    }

    private void initializeComponents() {
        helper             = Helper.getInstance(this);
        preferences        = PreferenceManager.getDefaultSharedPreferences(this);

        viewPager          = findViewById(R.id.viewPager);
        back               = findViewById(R.id.back);
        dotsIndicator      = findViewById(R.id.dots_indicator);
    }

    /**
     * Clearing translucent status and requesting system bar backgrounds lets setStatusBarColor
     * take effect; that colour call only exists from API 21, hence the version check.
     */
    private void setStatusBarColor() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
    }

    private void setViewPager(){
        // Pages appear in the order they are added, so the player page sits at index 0 and the
        // list page at index 1.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(new PlayerFragment(), getResources().getString(R.string.frag_title_search));
        adapter.addFrag(new PlayerListFragment(), getResources().getString(R.string.frag_title_popular));
        viewPager.setAdapter(adapter);
        dotsIndicator.setViewPager(viewPager);
    }

    /**
     * Starts a fresh MainActivity instead of relying on the back stack; overridePendingTransition
     * must come after startActivity so the slide-down animation applies to this switch.
     */
    private void exit(){
        finish();
        startActivity(new Intent(PlayerActivity.this, MainActivity.class));
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // CACHE_PERMISSION: storage asked for caching, DOWNLOAD_PERMISSION: for downloading
        if (requestCode == Constant.CACHE_PERMISSION) {
            // An empty result array, as when the permission dialog is interrupted, leaves
            // everything unchanged; only the first entry decides between starting the service and
            // refusing.
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    helper.startCacheService(this);
                else {
                    helper.showToast(getApplicationContext().getResources().getString(R.string.message_download_error_by_permission), Toast.LENGTH_LONG);
                    // On refusal the stored caching count is set to 0 alongside the toast, so no
                    // caching is left counted.
                    preferences.edit().putInt("total_caching_count", 0).apply();
                }
            }
        } else if (requestCode == Constant.DOWNLOAD_PERMISSION) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    helper.startDownloadService(this);
                else {
                    helper.showToast(getApplicationContext().getResources().getString(R.string.message_download_error_by_permission), Toast.LENGTH_LONG);
                    // Same handling for downloads: the stored downloading count is set to 0 when
                    // access is refused.
                    preferences.edit().putInt("total_downloading_count", 0).apply();
                }
            }
        }
    }

    /**
     * These MusicItemListener callbacks have empty bodies, so item events delivered to this
     * activity have no effect.
     */
    @Override
    public void onDownloadAllButtonPressed(List<MusicItem> list) {

    }

    @Override
    public void onPlayButtonPressed(MusicItem item, List<MusicItem> list, boolean isOnline) {

    }

    @Override
    public void onDownloadButtonPressed(MusicItem item) {

    }

    @Override
    public void onRemoveButtonPressed(MusicItem musicItem, DownloadedAdapter adapter, int index) {

    }

    @Override
    public void onItemLongPressed(MusicItem item) {

    }
}
