/*
 * Refreshes the session cookie by loading the login site in a hidden, script-enabled WebView kept
 * in a static field, then reports back through an OnSuccessListener. refreshCookie builds the
 * browser on first use and attaches a LoginPageClient, whose constructor shows a wait snackbar,
 * marks index as pending and arms a 5-second timeout. If a redirect matches the success pattern,
 * the cookie is saved to default shared preferences, synced and the listener is called; otherwise
 * the timeout opens LoginActivity. Both outcomes destroy the browser, so the next refresh builds a
 * new one.
 */
package ru.syvitro.dark.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;

import ru.syvitro.dark.R;
import ru.syvitro.dark.activity.LoginActivity;
import ru.syvitro.dark.helper.Helper;
import ru.syvitro.dark.listener.MusicItemListener;

@SuppressLint("SetJavaScriptEnabled")
public class MainFragment extends Fragment {

    private final static String TAG = MainFragment.class.getSimpleName();
    private static MainFragment mainFragment;
    protected Helper helper;
    /**
     * Load state shared by all instances: 0 means idle and 1 means a login page load is pending.
     * The success path and the 5-second timeout each set it back to 0.
     */
    private static int index;
    private Snackbar snackbar;
    @SuppressLint("StaticFieldLeak")
    protected static WebView browser;

    protected MusicItemListener pListener;

    /**
     * Creates the instance lazily and resets index to 0 only on that first call; later calls
     * return the same object and leave index unchanged.
     */
    public static MainFragment getInstance() {
        if (mainFragment == null) {
            index = 0;
            mainFragment = new MainFragment();
        }
        return mainFragment;
    }

    public MainFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = Helper.getInstance(getActivity());
    }

    /**
     * The WebView is never added to a layout here, so it loads pages off-screen; it reports a
     * mobile Safari user agent, runs JavaScript with DOM storage, and skips images, caching, form
     * saving, geolocation and zoom.
     */
    private void setBrowser(Context context){
        browser = new WebView(context);
        browser.setLayerType(View.LAYER_TYPE_NONE, null);
        browser.getSettings().setUserAgentString("Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) " +
                "AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1");
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setBlockNetworkImage(true);
        browser.getSettings().setDomStorageEnabled(true);
        browser.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        browser.getSettings().setSaveFormData(false);
        browser.getSettings().setLoadsImagesAutomatically(false);
        browser.getSettings().setGeolocationEnabled(false);
        browser.getSettings().setSupportZoom(false);
    }

    /**
     * Starts a refresh only when index is 0; a call made while one is pending is dropped and its
     * listener is never called. An existing browser is reused, and building LoginPageClient sets
     * index to 1 before the page starts loading.
     */
    public void refreshCookie(Context context, OnSuccessListener onSuccessListener) {
        if (index == 0) {
            if (browser == null) setBrowser(context);
            browser.setWebViewClient(new LoginPageClient(context, onSuccessListener));
            browser.loadUrl("https://login.vk.com");
        }
    }

    /**
     * On API 21 and later it allows third-party cookies for the static browser and flushes
     * CookieManager to storage; older versions sync through CookieSyncManager instead.
     */
    @SuppressWarnings("deprecation")
    public static void syncCookie() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(browser, true);
            cookieManager.flush();

        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

    private class LoginPageClient extends WebViewClient{

        private final Context context;
        private final OnSuccessListener onSuccessListener;

        LoginPageClient(Context context, OnSuccessListener onSuccessListener){
            this.onSuccessListener = onSuccessListener;
            this.context = context;
            try {
                // The context is cast to Activity; if it is not one, the exception is caught and
                // the load goes on with no snackbar shown.
                snackbar = Snackbar.make(((Activity) context).getWindow().getDecorView()
                        .getRootView(), R.string.txt_please_wait, Snackbar.LENGTH_INDEFINITE);
                Log.e(TAG + " -------------->>", "SHOW SNACKBAR");
                snackbar.show();
            }catch (Exception e){
                e.printStackTrace();
            }
            // Set before the timer is posted. The timeout acts only if the success path has not
            // reset this to 0 within 5000 ms.
            index = 1;
            startTime = System.currentTimeMillis();
            // Falls back to the login screen if no success URL was reached within 5 seconds
            new Handler().postDelayed(() -> {
                // Example: if the success path ran at 1200 ms it already set index to 0, so at
                // 5000 ms this check fails and nothing happens.
                if (index == 1){
                    context.startActivity(new Intent(context, LoginActivity.class));
                    index = 0;
                    // Destroyed and cleared so the next refreshCookie call creates a fresh
                    // WebView.
                    browser.destroy();
                    browser = null;
                    try {
                        ((Activity) context).finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 5000);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e(TAG +" OverrideUrl ----------->>", url);
            // Any URL containing setdomain= or the mobile feed address counts as a logged-in
            // session; each matching redirect posts its own callback, so several matches call
            // onSuccess several times.
            if(url.contains("setdomain=") || url.contains("https://m.vk.com/feed")) {
                String cookie = CookieManager.getInstance().getCookie("https://vk.com/");
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("cookies", cookie).apply();
                syncCookie();

                // Posted with zero delay so the listener runs and the browser is destroyed after
                // this WebView callback has returned, not inside it.
                new Handler().postDelayed(() -> {
                    onSuccessListener.onSuccess(true);
                    Log.e(TAG +" -------------->>", "DISMISS SNACKBAR");
                    if (snackbar != null) snackbar.dismiss();
                    index = 0;
                    endTime = System.currentTimeMillis();
                    if (browser != null) browser.destroy();
                    browser = null;
                }, 0);
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // A finished page that did not redirect to a success URL leaves the timeout pending.
            if (snackbar != null) snackbar.dismiss();
        }
    }

    private long startTime;
    private long endTime;

    /**
     * The host activity must implement MusicItemListener; any other host makes attachment fail
     * with a RuntimeException.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (context instanceof MusicItemListener) {
            pListener = (MusicItemListener) context;
        } else {
            throw new RuntimeException(context.toString() +" must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        pListener = null;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
