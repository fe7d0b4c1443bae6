/*
 * Holds app-wide helpers behind one lazily created instance. Its context is replaced on every
 * getInstance call, and the latest Activity passed in is kept for toasts, snackbars and starting
 * screens. Static methods format durations, delete folders, and work out a track's size and
 * bitrate from a HEAD request or a local file. Instance methods check the network and storage
 * permission, start the cache and download services, and remove cached or downloaded files. They
 * also hand sign-in and purchase to their screens, post to the VK wall, and open the track action
 * sheet after refreshing the track's URL. A fixed pool of four threads is offered for background
 * work.
 */
package ru.syvitro.dark.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.syvitro.dark.R;
import ru.syvitro.dark.activity.LoginActivity;
import ru.syvitro.dark.activity.RemoveAdsActivity;
import ru.syvitro.dark.cons.Constant;
import ru.syvitro.dark.db.SQLite;
import ru.syvitro.dark.dialog.MusicActionDialogBottom;
import ru.syvitro.dark.listener.OnAudioUrlUpdateListener;
import ru.syvitro.dark.model.MusicItem;
import ru.syvitro.dark.model.Refresh;
import ru.syvitro.dark.service.CacheService;
import ru.syvitro.dark.service.DownloadService;
import ru.syvitro.dark.util.ApiUtils;

/**
 * Shared helpers: toasts, snackbars, network and storage checks, files, the download and cache
 * services, sign-in and purchase hand-offs, and the size and bitrate of a track.
 */
public class Helper {

    /** Request code of the sign-in screen that {@link #login} opens. */
    public static final int LOGIN_REQUEST = 4011;
    /**
     * Matches http or https, a colon, two slashes each optionally preceded by a backslash (as JSON
     * escapes them), then everything up to a quote, whitespace or angle bracket.
     */
    private static final Pattern URL_IN_BODY = Pattern.compile("https?:(?:\\\\?/){2}[^\"'\\s<>]+");

    /**
     * The single instance, created without a context that getInstance then fills in.
     */
    private static Helper helper;
    private Context context;
    /**
     * Set only when an Activity is passed to getInstance and never cleared, so it stays the last
     * such activity.
     */
    private Activity activity;
    /**
     * Open snackbars by tag, so a new snackbar for a tag replaces the old one.
     */
    private final Map<String, Snackbar> snackbars = new HashMap<>();
    private final ExecutorService executorService = Executors.newFixedThreadPool(4);
    /**
     * Created by the first startWakeLook and reused after that.
     */
    private PowerManager.WakeLock wakeLock;
    public String apkName;

    /** The latest activity passed in is the one snackbars are shown on. */
    public static synchronized Helper getInstance(Context context) {
        // Replaced on each call with the application context, which outlives any screen.
        if (helper == null) helper = new Helper();
        helper.context = context.getApplicationContext();
        if (context instanceof Activity) helper.activity = (Activity) context;
        return helper;
    }

    /**
     * The first URL an al_audio answer carries (VK points a stale session at its sign-in page),
     * or "false" when it carries none.
     */
    public static String urlBuilder(String body) {
        // A null body gives the same "false" marker as a body with no URL.
        if (body == null) return "false";
        Matcher matcher = URL_IN_BODY.matcher(body);
        return matcher.find() ? matcher.group().replace("\\/", "/") : "false";
    }

    /** Seconds as "m:ss", or "h:mm:ss" from an hour on. */
    public static String getDurationString(long seconds) {
        // Example: 3725 gives 1 hour, 125 % 60… that is 2 minutes and 5 seconds, so "1:02:05"; 125
        // gives "2:05".
        long hours = seconds / 3600, minutes = seconds % 3600 / 60, secs = seconds % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Seconds as "mm:ss". */
    public static String convertSecondsToMinutes(int seconds) {
        // Minutes do not wrap at an hour, so 3725 gives "62:05".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * HEAD fetches headers only, so the file is not downloaded; -1 comes back when the server
     * sends no length and on any failure.
     */
    private static long contentLength(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            long length = connection.getContentLengthLong();
            connection.disconnect();
            return length;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    private static String sizeText(long bytes) {
        // Divides by 1048576 (2^20) and keeps two decimals, so 5242880 gives "5.00 MB"; a negative
        // length gives "" so callers can hide the field.
        return bytes < 0 ? "" : String.format(Locale.US, "%.2f MB", bytes / 1048576f);
    }

    /** Kilobits per second of a file of that many bytes lasting durationSec seconds. */
    private static String qualityText(long bytes, String durationSec) {
        try {
            long seconds = Long.parseLong(durationSec);
            // Example: 4800000 bytes over 240 s is 38400000 bits / 240 = 160000 per second, then /
            // 1000 = "160"; an unknown size or a zero, negative or unparsable duration gives "".
            return bytes < 0 || seconds <= 0 ? "" : String.valueOf(bytes * 8 / seconds / 1000);
        } catch (Exception e) {
            return "";
        }
    }

    /** Size of the file behind the URL; "" when it can't be read. Not for the main thread. */
    public static String getSize(String url) {
        return sizeText(contentLength(url));
    }

    /**
     * Makes its own HEAD request, the same as getSize, so it also stays off the main thread.
     */
    public static String getQuality(String url, String durationSec) {
        return qualityText(contentLength(url), durationSec);
    }

    /**
     * A missing file counts as an unknown length and gives "".
     */
    public static String getSizeUri(Context context, String path) {
        File file = new File(path);
        return sizeText(file.exists() ? file.length() : -1);
    }

    public static String getQualityUri(Context context, String path, String durationSec) {
        File file = new File(path);
        return qualityText(file.exists() ? file.length() : -1, durationSec);
    }

    /**
     * Only write access is checked; the request below asks for both write and read.
     */
    public static boolean isReadWritePermissionGranted(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void sendStoragePermissionRequest(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
    }

    /** Deletes the folder's content and the folder. */
    public static boolean deleteDir(File dir) {
        if (dir == null) return false;
        // listFiles returns null for a plain file or an unreadable folder, so the loop is skipped
        // and the entry is deleted directly.
        File[] children = dir.listFiles();
        if (children != null) {
            // The children's results are ignored; a child left behind makes the final delete fail
            // and return false.
            for (File child : children) deleteDir(child);
        }
        return dir.delete();
    }

    public boolean deleteDir(String path) {
        return path != null && deleteDir(new File(path));
    }

    public void deleteRecursive(File fileOrDirectory) {
        deleteDir(fileOrDirectory);
    }

    /** type: 0 success, 1 error, 2 warning; a short toast for success, a long one otherwise. */
    public void showToast(String message, int type) {
        // Toast needs the main thread; any type other than 0, including 1 and 2, gives a long
        // toast.
        Runnable show = () -> Toast.makeText(context, message,
                type == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
        // Without an activity the app's main looper is used, so the call also works from a
        // background thread.
        if (activity != null) activity.runOnUiThread(show);
        else new android.os.Handler(context.getMainLooper()).post(show);
    }

    public boolean isNetworkReady() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is up, and a network that is still
        // connecting counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isAppInstalled(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void goToAppInPlayMarket(String packageName) {
        goToAppInPlayMarketURL("https://play.google.com/store/apps/details?id=" + packageName);
    }

    public void goToAppInPlayMarketURL(String url) {
        // NEW_TASK is needed because context is the application context, not an activity.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void setApkName(String apkName) {
        this.apkName = apkName;
    }

    /**
     * The authority must match a FileProvider declared in the manifest; the read grant lets the
     * installer open the content URI.
     */
    public void installApk(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(activity, "ru.syvitro.dark.apk", new File(path)),
                        "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    public synchronized void startWakeLook() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial lock keeps the CPU running with the screen off.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "player:download");
        }
        // The isHeld check keeps repeated starts from stacking acquisitions, so a single stop
        // releases the lock.
        if (!wakeLock.isHeld()) wakeLock.acquire();
    }

    public synchronized void stopWakeLook() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }

    /** Root of the removable card, or of the primary storage when there is none. */
    public String getRemovableSdCardPath() {
        // Entry 0 is primary storage; a second non-null entry is the mounted removable card.
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        if (dirs.length > 1 && dirs[1] != null) {
            String path = dirs[1].getAbsolutePath();
            int android = path.indexOf("/Android/");
            // Cuts off the app-private tail, so /storage/card/Android/data/pkg/files becomes
            // /storage/card.
            return android > 0 ? path.substring(0, android) : path;
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public void startCacheService(Activity activity) {
        // Both services are started with the same action, "start_download".
        activity.startService(new Intent(activity, CacheService.class).setAction("start_download"));
    }

    public void startDownloadService(Activity activity) {
        activity.startService(new Intent(activity, DownloadService.class).setAction("start_download"));
    }

    /** Starts the cache or download service, asking for storage first (13 download, 14 cache). */
    public void checkPermissionsForStartDownService(Activity activity, boolean isCache) {
        if (!isReadWritePermissionGranted(activity)) {
            // The request code tells onRequestPermissionsResult which service to start once access
            // is granted.
            sendStoragePermissionRequest(activity, isCache ? Constant.CACHE_PERMISSION : Constant.DOWNLOAD_PERMISSION);
        } else if (isCache) {
            startCacheService(activity);
        } else {
            startDownloadService(activity);
        }
    }

    /** Removes the cached copy of the item: its file and its cache record. */
    public void clearCache(Activity activity, MusicItem item) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // The storage root is chosen by the "use_sd_card" setting.
        String root = pref.getBoolean("use_sd_card", false) ? getRemovableSdCardPath()
                : Environment.getExternalStorageDirectory().toString();
        SQLite.getInstance(activity).checkItemExists(item);
        // The path is root + "/.VK Player" + the cache folder + "/" + the cache name; the file
        // delete's result is ignored, so the toast reflects only the database row.
        new File(root + "/.VK Player" + item.getCacheFolder() + "/" + item.getCacheName()).delete();
        if (SQLite.getInstance(activity).deleteCacheItem(item)) {
            // Clearing the name marks the in-memory item as no longer cached.
            item.setCacheName(null);
            showToast(activity.getString(R.string.message_successful), 0);
        } else {
            showToast(activity.getString(R.string.message_something_went_wrong), 2);
        }
    }

    /** Deletes a downloaded track's file. */
    public void deleteAudio(Activity activity, MusicItem item) {
        // A null uri and a failed delete both show the warning toast.
        if (item.getUri() != null && new File(item.getUri()).delete())
            showToast(activity.getString(R.string.txt_deleted), 0);
        else
            showToast(activity.getString(R.string.message_something_went_wrong), 2);
    }

    /**
     * Lets the screens under tag re-read "is_amk" (a Refresh tagged tag + "isAmk"), and without it
     * opens the purchase screen, which starts the purchase at once.
     */
    public void checkIsAmk(String tag) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Posted before the check, so listeners re-read "is_amk" whether or not the purchase
        // screen opens.
        EventBus.getDefault().post(new Refresh(tag + "isAmk", 0, null, null));
        if (!pref.getBoolean("is_amk", false)) {
            // Profile extras come from what LoginActivity stored, with "NA" and null as the
            // defaults.
            Intent intent = new Intent(context, RemoveAdsActivity.class)
                    .setAction("btn_click")
                    .putExtra("USER_ID", pref.getString("USER_ID", "NA"))
                    .putExtra("name", pref.getString("name", null))
                    .putExtra("surname", pref.getString("surname", null))
                    .putExtra("image_200", pref.getString("photo200", null));
            // Starting a screen from a context that is not an activity needs NEW_TASK.
            if (activity != null) activity.startActivity(intent);
            else context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** Opens the sign-in screen; the activity gets the result and tells the tab under tag. */
    public void login(FragmentActivity activity, String tag) {
        // The result returns to this activity's onActivityResult under LOGIN_REQUEST, which
        // forwards the tag.
        activity.startActivityForResult(new Intent(activity, LoginActivity.class).putExtra("tag", tag), LOGIN_REQUEST);
    }

    /** One offline snackbar per tag, on the current screen, whose action goes back online. */
    public void showSnackbar(String tag, View.OnClickListener onClickListener) {
        // A snackbar needs an activity's content view; without one nothing is shown.
        if (activity == null) return;
        // Any earlier snackbar for the tag is dismissed before its replacement is made.
        dismissSnackbar(tag);
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content),
                R.string.message_offline, Snackbar.LENGTH_INDEFINITE);
        // Without a listener the snackbar has no button and stays until dismissSnackbar.
        if (onClickListener != null) snackbar.setAction(R.string.message_network_retry, onClickListener);
        snackbars.put(tag, snackbar);
        snackbar.show();
    }

    public void dismissSnackbar(String tag) {
        Snackbar snackbar = snackbars.remove(tag);
        if (snackbar != null) snackbar.dismiss();
    }

    /** Posts the track to the signed-in user's wall. */
    public void shareAudioWithMessageOnWall(MusicItem item) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Posts to the user's own wall; the message defaults to "Artist - Title" unless
        // "wall_message" is set, and owner 5 with id 17 attaches audio5_17.
        VKApi.wall().post(VKParameters.from(
                "access_token", pref.getString("ACCESS_TOKEN", "NA"),
                "owner_id", pref.getString("USER_ID", "NA"),
                "message", pref.getString("wall_message", item.getArtist() + " - " + item.getTitle()),
                "attachments", "audio" + item.getOwner_id() + "_" + item.getId()))
                .executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        showToast(context.getString(R.string.message_successful), 0);
                    }

                    @Override
                    public void onError(VKError error) {
                        // Any failure, including a missing token, shows the no-access toast.
                        showToast(context.getString(R.string.message_no_access), 1);
                    }
                });
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * Opens the track's action sheet. An online track without a playable URL gets it from
     * audio.getById first, so the sheet can measure the file.
     */
    public void checkUrlAndShowBottomActionDialog(Activity activity, FragmentManager fragmentManager, MusicItem item) {
        String url = item.getUrl();
        // Opens the sheet directly for a null, empty or https URL or when offline; only other
        // non-empty URLs are refreshed first.
        if (url == null || url.isEmpty() || url.startsWith("https://") || !isNetworkReady()) {
            showBottomActionDialog(fragmentManager, item);
            return;
        }
        // getAudioData answers asynchronously; on success the sheet opens with the updated item,
        // and on failure it does not open.
        ApiUtils.getInstance(activity).getAudioData(item, PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("ACCESS_TOKEN", "NA"), new OnAudioUrlUpdateListener() {
            @Override
            public void onSuccess(MusicItem updated) {
                showBottomActionDialog(fragmentManager, updated);
            }

            @Override
            public void onFailed() {
                showToast(activity.getString(R.string.message_no_access), 1);
            }
        });
    }

    private void showBottomActionDialog(FragmentManager fragmentManager, MusicItem item) {
        Bundle args = new Bundle();
        // The item travels as a Parcelable argument, so the FragmentManager can recreate the
        // dialog.
        args.putParcelable("item", item);
        MusicActionDialogBottom dialog = new MusicActionDialogBottom();
        dialog.setArguments(args);
        dialog.show(fragmentManager, "dialog");
    }
}
