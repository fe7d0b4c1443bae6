/*
 * Runs a splash screen that opens MainActivity, plus a server-driven flow for app updates, a
 * companion-app offer and a promo image. checkUpdate fetches JSON through Retrofit and keeps
 * version, APK and promo fields. It then shows the update panel or the companion offer, or falls
 * through to getAds, and every null-body, parse or network failure also ends in getAds. getAds
 * saves the promo JSON to a file and to SharedPreferences, and checkAds then waits before either
 * starting MainActivity or calling PinkiePie.DianePie; the keys "is_first_open", "last_time" and
 * "clicked_ads" carry that decision across launches. The update button launches an installed app,
 * opens a store URL, or downloads an APK with DownloadApk and installs it from the shared path
 * field, asking for storage permission first when needed.
 */
package ru.syvitro.dark.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import com.PinkiePie;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import ru.syvitro.dark.R;
import ru.syvitro.dark.app.App;
import ru.syvitro.dark.cons.Constant;
import ru.syvitro.dark.helper.Helper;
import ru.syvitro.dark.main.MainActivity;

/**
 * Holds the parsed server response in fields so the click handlers and the download task can use
 * it later without a second request.
 */
public class SplashScreenActivity extends AppCompatActivity {

    private Helper helper;
    private ProgressBar loading;
    /**
     * Compared with 27 in checkUpdate and also used to build the APK file name, for example 30
     * gives "Frogo_VK_30".
     */
    private int lastAppVersionCode;
    private String lastAppId;
    private String lastAppApkName;
    private String lastAppUrl;
    private String[] lastAppNewsLines;
    private String[] chameleonDesc;
    private String chameleonApkName;
    private String chameleonId;
    private String chameleonTitle;
    private String chameleonIcon;
    private String chameleonUrl;
    /**
     * Put in front of each news fragment, so the fragments "a" and "b" render as "\n  - a\n  - b".
     */
    private String seperator = "\n  - ";
    private ProgressBar progress;
    /**
     * Set by updateApp or downloadChameleonApp before a download or install, and read by
     * startInstallTask, including when a permission grant resumes the flow.
     */
    private String path;
    private String slash = "/";
    private RelativeLayout sectionUpdate;
    private TextView txtNews;
    private TextView txtTitle;
    private Button btnUpdate;
    private LinearLayout btnSkip;
    private ImageView icon;
    /**
     * Filled from "update_skip_visibility"; showUpdate uses INVISIBLE rather than GONE when it is
     * false, so the button keeps its layout space.
     */
    private boolean isSkipButtonVisible = false;
    private String promoRepost;
    private String promoAudio;
    private SharedPreferences pref;
    private String adsImgUrl;
    private String adsUrl;
    private Button btnCloseAds;
    /**
     * 172,800,000 ms is 48 hours; checkAds compares it with the milliseconds elapsed since the
     * stored "last_time".
     */
    private static final long INTERVAL_SHOW_ADS = 172800000L;

    /**
     * реклама на aliexpress
     **/
    private boolean adsStatus;
    /**
     * Shown, together with btnCloseAds, only once Glide has delivered the image.
     */
    private ImageView adsImg;
    // если нажал на рекламу
    private boolean isClicked = false;
    /**
     * When false, updateApp sends the user to lastAppUrl in the store instead of downloading an
     * APK.
     */
    private boolean lastAppIsApk;
    /**
     * When false, downloadChameleonApp opens chameleonUrl in the store instead of downloading an
     * APK.
     */
    private boolean chameleonIsApk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so the splash layout is drawn without the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        // Must run first, because start and every callback use pref, helper and the views it looks
        // up.
        intializeComponents();
        // Opens MainActivity at once and finishes this activity.
        start();
    }

    /**
     * получаем с сервера алика
     **/
    private void getAds() {
        // Async request; every branch below ends in checkAds, so the splash always moves on
        // whether or not the promo data arrives.
        App.getFrogoApi().getAliexpressData().enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // With no body nothing is parsed or saved, and checkAds works from whatever
                // preferences earlier runs stored.
                if (response.body() == null) {
                    checkAds();
                    return;
                }
                try {
                    // ResponseBody.string() consumes the body, so it is read exactly once here.
                    JSONObject json = new JSONObject(response.body().string());
                    // Writes the whole JSON before any field is read, so the file is saved even
                    // when "singleUrl" is missing and the code below throws.
                    saveFile(json);
                    JSONObject data = json.getJSONObject("singleUrl");
                    // Records the time only when none exists, so the 48-hour window counts from
                    // the first successful fetch.
                    if (pref.getLong("last_time", 0) == 0) {
                        pref.edit().putLong("last_time", System.currentTimeMillis()).apply();
                    }
                    adsStatus = data.getBoolean("status");
                    adsUrl = data.getString("ads_url");
                    adsImgUrl = data.getString("ads_img");

                    // Persisted so that showAds can later read the image, the link and the status
                    // from preferences alone.
                    pref.edit()
                            .putBoolean("status", adsStatus)
                            .putString("ads_url", adsUrl)
                            .putString("ads_img", adsImgUrl).apply();
                    checkAds();

                } catch (Exception e) {
                    e.printStackTrace();
                    checkAds();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The message can be null, and only a non-null message is logged.
                if (t.getMessage() != null)
                    Log.e("onFailure", t.getMessage());
                checkAds();
            }
        });
    }

    /**
     * сохраняем json локально
     **/
    private void saveFile(JSONObject json) {
        // getBytes uses the platform default charset.
        String data = json.toString();
        byte[] bytes = data.getBytes();

        File root = Environment.getExternalStorageDirectory();
        // If the ".ads" directory cannot be created, opening the stream below throws and the catch
        // block handles it.
        File dire = new File(root + "/.ads");
        if (!dire.exists()) {
            dire.mkdir();
        }

        try {
            // Overwrites "frogo_parse.json" on every fetch, so only the latest response is kept.
            FileOutputStream fos = new FileOutputStream(root + "/.ads/frogo_parse.json");
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            bos.write(bytes);
            bos.flush();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void intializeComponents() {
        // Helper is taken as a shared instance here and again in several methods through
        // getInstance.
        helper = Helper.getInstance(this);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        loading = findViewById(R.id.loading);
        progress = findViewById(R.id.prog_snackbar);
        sectionUpdate = findViewById(R.id.section_update);
        // Stays hidden until showUpdate or showChameleonApp fills it and makes it visible.
        sectionUpdate.setVisibility(View.GONE);
        txtNews = findViewById(R.id.txt_news);
        txtTitle = findViewById(R.id.txt_notes);
        btnSkip = findViewById(R.id.btn_skip);
        btnUpdate = findViewById(R.id.btn_update_now);
        icon = findViewById(R.id.icon);
        adsImg = findViewById(R.id.img_ads);
        btnCloseAds = findViewById(R.id.btn);
    }

    private void checkAds() {
        // Waits 1500 ms on the main thread before deciding, so the splash stays on screen at least
        // that long.
        new Handler().postDelayed(() -> {
            // When offline, "is_first_open" is reset to true, so the next launch with a network
            // counts as a first open again.
            if (!Helper.getInstance(SplashScreenActivity.this).isNetworkReady()) {
                pref.edit().putBoolean("is_first_open", true).apply();
                start();
                return;
            }
            // The default is true, so a fresh install skips PinkiePie.DianePie once and only
            // clears the flag.
            boolean is_first = pref.getBoolean("is_first_open", true);
            if (is_first) {
                pref.edit().putBoolean("is_first_open", false).apply();
                start();
                return;
            }
            long last_time_show_ads = pref.getLong("last_time", 0);
            // Example: with "last_time" 49 hours ago, 176,400,000 > 172,800,000, so the timer
            // restarts and "clicked_ads" is cleared before DianePie is called.
            if (System.currentTimeMillis() - last_time_show_ads > INTERVAL_SHOW_ADS) {
                pref.edit()
                        .putLong("last_time", System.currentTimeMillis())
                        .putBoolean("clicked_ads", false).apply();
                PinkiePie.DianePie();
            } else {
                // Inside the window, DianePie is called only while "clicked_ads" is false, which
                // closeAds sets after a promo click.
                boolean is_clicked = pref.getBoolean("clicked_ads", false);
                if (!is_clicked) {
                    PinkiePie.DianePie();
                } else {
                    start();
                }
            }
        }, 1500);
    }

    private void showAds() {
        // "demo" is the default when nothing is stored, and a "demo" image or link sends the user
        // straight to MainActivity.
        String img = pref.getString("ads_img", "demo");
        String url = pref.getString("ads_url", "demo");
        // && binds tighter than ||, so either value equal to "demo" is enough to skip.
        if (img != null && img.equals("demo") || url != null && url.equals("demo")) {
            start();
            return;
        }
        // The file extension picks the GIF decoder; any other extension goes through the plain
        // drawable loader.
        boolean isGif = img.endsWith(".gif");
        boolean status = pref.getBoolean("status", false);
        // When status is false no image is loaded, so adsImg never becomes visible even though the
        // touch listener is still attached.
        if (status) {
            if (isGif) {
                loadGif(img);
            } else {
                loadDrawable(img);
            }
        }
        // One tap can deliver several touch events; isClicked lets only the first open the link,
        // and returning false leaves the event unconsumed.
        adsImg.setOnTouchListener((v, event) -> {
            if (!isClicked) {
                isClicked = true;
                eventLog();
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                // Opens a Custom Tab when the Chrome package is installed and otherwise sends a
                // plain ACTION_VIEW intent for the same URL.
                if (helper.isAppInstalled("com.android.chrome")) {
                    customTabsIntent.launchUrl(SplashScreenActivity.this, Uri.parse(url));
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
            return false;
        });
    }

    // статистика Firebase Analytics
    private void eventLog() {
        // Logs "click_promo_aliexpress" with method "showAds" each time the promo link opens.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, "showAds");
        FirebaseAnalytics.getInstance(this).logEvent("click_promo_aliexpress", bundle);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving for the browser after a promo click pauses this activity, and closeAds then
        // records the click and hides the promo.
        if (isClicked) {
            closeAds();
        }
    }

    /**
     * Makes the image and close button visible only in onResourceReady; a failed load leaves them
     * hidden, and returning false lets Glide still set the image on adsImg.
     */
    private void loadDrawable(String url) {
        Glide
                .with(getApplicationContext())
                .load(url)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        adsImg.setVisibility(View.VISIBLE);
                        btnCloseAds.setVisibility(View.VISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                }).into(adsImg);
    }

    /**
     * Same flow as loadDrawable, but asGif decodes an animated GifDrawable.
     */
    private void loadGif(String url) {
        Glide
                .with(getApplicationContext())
                .asGif()
                .load(url)
                .listener(new RequestListener<GifDrawable>() {
                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                        adsImg.setVisibility(View.VISIBLE);
                        btnCloseAds.setVisibility(View.VISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                        return false;
                    }
                }).into(adsImg);
    }

    private void closeAds() {
        // The zero-delay post runs after the current message; setting "clicked_ads" to true makes
        // checkAds skip DianePie until the 48-hour window resets.
        new Handler().postDelayed(() -> {
            pref.edit()
                    .putBoolean("clicked_ads", true).apply();
            btnCloseAds.setVisibility(View.GONE);
            adsImg.setVisibility(View.GONE);
        }, 0);
    }

    /**
     * получаем с сервера frogo хар-ки
     **/
    private void checkUpdate() {
        // Every outcome, including a null body, parse errors and network failure, ends in
        // showUpdate, showChameleonApp or getAds.
        App.getFrogoApi().getUpdateData().enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() == null) {
                    getAds();
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    // Any missing key makes getInt, getString or getBoolean throw JSONException,
                    // and the catch falls through to getAds.
                    lastAppVersionCode = json.getInt("last_app_version_code");
                    lastAppId = json.getString("last_app_id");
                    lastAppIsApk = json.getBoolean("last_app_is_apk");
                    isSkipButtonVisible = json.getBoolean("update_skip_visibility");
                    lastAppApkName = json.getString("last_app_apk_name");
                    lastAppUrl = json.getString("last_app_url");
                    String lastAppNews = json.getString("last_app_news");
                    // Splits on " - ", so "fixes - new player" becomes ["fixes", "new player"] for
                    // the bullet list.
                    lastAppNewsLines = lastAppNews.split(" - ");

                    // The stored name has no extension; DownloadApk writes under it and
                    // onPostExecute appends ".apk".
                    Helper.getInstance(SplashScreenActivity.this).setApkName("Frogo_VK_" + lastAppVersionCode);

                    chameleonIsApk = json.getBoolean("chameleon_is_apk");
                    chameleonApkName = json.getString("chameleon_apk_name");
                    String chameleonNews = json.getString("chameleon_desc");
                    chameleonDesc = chameleonNews.split(" - ");
                    chameleonId = json.getString("chameleon_id");
                    chameleonTitle = json.getString("chameleon_title");
                    chameleonIcon = json.getString("chameleon_icon");
                    chameleonUrl = json.getString("chameleon_url");

                    // Saved for other screens; if either key is missing, the exception path goes
                    // to getAds.
                    pref.edit().putString("promo_repost", json.getString("promo_repost"))
                            .putString("promo_audio", json.getString("promo_audio")).apply();

                    // 27 — код текущей версии приложения
                    if (lastAppVersionCode > 27) { // если версия больше, показываем обновление
                        // Example: a server code of 27 with an empty chameleon_id goes to getAds;
                        // 28 shows the update; 27 with an id that is not installed shows the
                        // offer.
                        showUpdate();
                    } else if (lastAppVersionCode == 27
                            && !chameleonId.isEmpty() && !isApkInstalled(chameleonId)) {
                        // показываем предложение установить чамелеона
                        showChameleonApp();
                    } else {
                        getAds();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    getAds();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t.getMessage() != null)
                    Log.e("onFailure", t.getMessage());
                getAds();
            }
        });
    }

    private void showUpdate() {
        // Cleared first because each line is appended to the current text.
        txtNews.setText("");
        for (String line : lastAppNewsLines) {
            line = seperator + line;
            txtNews.setText(txtNews.getText().toString() + line);
        }
        sectionUpdate.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);
        // Skipping is only possible when the server allowed it.
        btnSkip.setVisibility(isSkipButtonVisible ? View.VISIBLE : View.INVISIBLE);
    }

    private void showChameleonApp() {
        // Reuses the update panel. The Integer tag set here never equals the txt_update String, so
        // onClickBtnUpdate routes the button to downloadChameleonApp.
        Glide.with(getApplicationContext()).load(chameleonIcon).into(icon);
        txtNews.setText("");
        txtTitle.setText(chameleonTitle);
        btnUpdate.setText(R.string.txt_download);
        btnUpdate.setTag(R.string.txt_download);
        for (String line : chameleonDesc) {
            line = seperator + line;
            txtNews.setText(txtNews.getText().toString() + line);
        }
        sectionUpdate.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);
        // Unlike the update panel, the offer can always be skipped.
        btnSkip.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code picks which step to retry: DOWNLOAD_APK_PERMISSION restarts the
        // download and INSTALL_APK_PERMISSION resumes the install.
        if (requestCode == Constant.DOWNLOAD_APK_PERMISSION) {
            // grantResults can be empty when the dialog is cancelled, so its length is checked
            // before index 0 is read.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new DownloadApk(btnUpdate, progress).execute();
            } else {
                Helper.getInstance(this).showToast(getResources().getString(R.string.message_permission), 1);
            }
        } else if (requestCode == Constant.INSTALL_APK_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startInstallTask();
            } else {
                Helper.getInstance(this).showToast(getResources().getString(R.string.message_permission), 1);
            }
        }
    }

    /**
     * проверка установлен ли вк чамелеон или фрого
     **/
    private boolean isApkInstalled(String appName) {
        // Any installed package returns info; only NameNotFoundException means the app is absent.
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void start() {
        // finish removes the splash from the back stack after the fade transition; failures are
        // only printed.
        try {
            Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * при возврате после клика по рекламе переходим в маинактивити
     **/
    @Override
    protected void onResume() {
        super.onResume();
        // Runs when the user comes back from the promo link: the flag is cleared and MainActivity
        // opens without the fade.
        if (isClicked) {
            isClicked = false;
            startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
            finish();
        }
    }

    public void onClickBtnUpdate(View view) {
        // Only a tag equal to the txt_update string calls updateApp; any other tag starts the
        // companion download.
        if (btnUpdate.getTag().equals(getResources().getString(R.string.txt_update))) {
            updateApp();
        } else {
            downloadChameleonApp();
        }
    }

    /**
     * скачивание чамелеона
     **/
    private void downloadChameleonApp() {
        // если скачивание через плей маркет
        if (!chameleonIsApk) {
            // goToAppInPlayMarketURL receives the server-provided chameleonUrl.
            helper.goToAppInPlayMarketURL(chameleonUrl);
            return;
        }
        // Example: chameleonApkName "x.apk" gives ".../VK Player/x.apk", which is the name
        // DownloadApk produces after its rename.
        path = getFilesDir().getAbsolutePath()
                + slash + "/VK Player" + slash + chameleonApkName;
        // если файла на телефоне нет
        if (!new File(path).exists()) {
            // Without permission, the request result comes back through
            // onRequestPermissionsResult, which then starts the download.
            if (Helper.isReadWritePermissionGranted(this)) {
                new DownloadApk(btnUpdate, progress).execute();
            } else {
                Helper.sendStoragePermissionRequest(this, Constant.DOWNLOAD_APK_PERMISSION);
            }
        } else {
            // A file from an earlier download is installed again instead of being fetched.
            startInstallTask();
        }
    }

    /**
     * обновляем приложение
     **/
    private void updateApp() {
        Intent launchIntent = null;
        // Returns null when lastAppId is not installed or has no launcher activity.
        launchIntent = getPackageManager().getLaunchIntentForPackage(lastAppId);
        // запускаем основное приложение вк
        if (lastAppId != null && launchIntent != null && !lastAppId.equals("com.frogovk.apk")) {
            // Starting the installed app replaces the update; the package "com.frogovk.apk" is
            // always sent on to the download path.
            startActivity(launchIntent);
            return;
        }
        // если скачивание через плей маркет
        if (!lastAppIsApk) {
            helper.goToAppInPlayMarketURL(lastAppUrl);
            return;
        }
        // Example: version 30 gives ".../VK Player/Frogo_VK_30.apk", which matches the file
        // DownloadApk renames on success.
        path = getFilesDir().getAbsolutePath()
                + slash + "/VK Player" + slash + helper.apkName + ".apk";
        // если файла на телефоне нет
        if (!new File(path).exists()) {
            if (Helper.isReadWritePermissionGranted(this)) {
                new DownloadApk(btnUpdate, progress).execute();
            } else {
                Helper.sendStoragePermissionRequest(this, Constant.DOWNLOAD_APK_PERMISSION);
            }
        } else {
            startInstallTask();
        }
    }

    private void startInstallTask() {
        // Installing needs storage permission; otherwise the INSTALL_APK_PERMISSION request
        // resumes here once it is granted.
        if (Helper.isReadWritePermissionGranted(this)) {
            Helper.getInstance(this).installApk(this, path);
        } else {
            Helper.sendStoragePermissionRequest(this, Constant.INSTALL_APK_PERMISSION);
        }
    }

    public void onClickGoWebsite(View view) {
        // The site address is handed to goToAppInPlayMarketURL only when the network is ready, and
        // otherwise a toast appears.
        if (Helper.getInstance(this).isNetworkReady()) {
            Helper.getInstance(this).goToAppInPlayMarketURL("https://player-site.example/");
        } else {
            Helper.getInstance(this).showToast(getResources().getString(R.string.message_network), 2);
        }
    }

    public void onClickSkip(View view) {
        // Skipping moves on to the promo check rather than straight to MainActivity.
        getAds();
    }

    @SuppressLint("StaticFieldLeak")
    private class DownloadApk extends AsyncTask {
        private Button btnUpdateNow;
        private ProgressBar progressView;
        /**
         * This task's own path, without ".apk" until onPostExecute renames the file;
         * startInstallTask reads the activity's field instead.
         */
        private String path;

        public DownloadApk(Button btnUpdateNow, ProgressBar progressView) {
            this.btnUpdateNow = btnUpdateNow;
            this.progressView = progressView;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            btnUpdateNow.setVisibility(View.INVISIBLE);
            progressView.setIndeterminate(true);
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // The tag decides the source: lastAppUrl for an update and chameleonUrl for the
                // companion app.
                boolean isUpdateFrogo = btnUpdate.getTag().equals(getResources().getString(R.string.txt_update));
                URL url = new URL(isUpdateFrogo ? lastAppUrl : chameleonUrl);
                URLConnection conection = url.openConnection();
                conection.connect();
                // getContentLength is -1 when the server sends no length, and the progress then
                // stays at 0.
                int lengthOfFile = conection.getContentLength();
                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(conection.getInputStream());
                // Output stream to write file
                path = getFilesDir().getAbsolutePath() + slash + "/VK Player";
                // An existing "VK Player" folder is deleted and recreated, so only the newest
                // download is kept.
                File file = new File(path);
                if (!file.exists()) {
                    file.mkdirs();
                } else {
                    Helper.getInstance(SplashScreenActivity.this).deleteRecursive(file);
                    file.mkdirs();
                }
                if (isUpdateFrogo) {
                    // Example: apkName "Frogo_VK_30" is written as ".../VK Player/Frogo_VK_30" and
                    // gains ".apk" only after a successful download.
                    path = file.getAbsolutePath() + slash + Helper.getInstance(SplashScreenActivity.this).apkName;
                } else {
                    path = file.getAbsolutePath() + slash + chameleonApkName.replace(".apk", "");
                }
                OutputStream output = new FileOutputStream(path);
                // Copies in 1024-byte chunks until read returns -1.
                byte data[] = new byte[1024];
                long total = 0;
                int firstTimeProgress = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    int progress = lengthOfFile > 0 ? (int) (total * 100 / lengthOfFile) : 0;
                    // The bar switches to determinate only when exactly 1 is hit; with a
                    // 50,000-byte file the first 1024-byte chunk already gives 2, so it stays
                    // indeterminate.
                    if (progress == 1 && firstTimeProgress == 0) {
                        runOnUiThread(() -> progressView.setIndeterminate(false));
                        firstTimeProgress++;
                    }
                    progressView.setProgress(progress);
                    // writing data to file
                    output.write(data, 0, count);
                }
                // flushing output
                output.flush();
                // closing streams
                output.close();
                input.close();
                // View changes from this background thread go through runOnUiThread.
                runOnUiThread(() -> btnUpdateNow.setVisibility(View.VISIBLE));
                // true tells onPostExecute to rename the file and install it.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after any exception, including one thrown after a partial file was written.
            return false;
        }

        @Override
        protected void onPostExecute(Object output) {
            super.onPostExecute(output);
            // The Object result is the Boolean returned by doInBackground.
            if ((boolean) output) {
                File oldFile = new File(path);
                // Appending ".apk" turns "Frogo_VK_30" into "Frogo_VK_30.apk", the path that
                // updateApp checks.
                File newFile = new File(path + ".apk");
                if (oldFile.exists()) {
                    oldFile.renameTo(newFile);
                }
                // Installs from the activity's path field, which updateApp or downloadChameleonApp
                // set before this task started.
                startInstallTask();
                return;
            }
            // Passes the partial file path to helper.deleteDir, then restores the button and hides
            // the progress bar.
            helper.deleteDir(path);
            btnUpdateNow.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            helper.showToast(getResources().getString(R.string.message_something_went_wrong), 1);
        }
    }
}
