/*
 * Turns results delivered to this ResultReceiver during caching into one status-bar notification,
 * plus counters kept in default shared preferences. onReceiveResult reads the item and progress
 * from the bundle and picks a method by result code. Each of those methods rebuilds the
 * notification under one fixed id, so every update replaces the one before. The
 * "last_cached_count" and "total_caching_count" preferences make up the "n/m" title: a success
 * advances the first, and an error or an emptied cache queue resets both. After a success, a Room
 * query for rows tagged with the cache action decides whether a waiting notification follows.
 */
package ru.syvitro.dark.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.room.Room;

import java.util.List;

import ru.syvitro.dark.R;
import ru.syvitro.dark.cons.Constant;
import ru.syvitro.dark.db.DBContext;
import ru.syvitro.dark.helper.Helper;
import ru.syvitro.dark.model.MusicItem;
import ru.syvitro.dark.service.CacheService;

public class CacheReceiver extends ResultReceiver {

    private static final String TAG = CacheReceiver.class.getSimpleName();

    /**
     * Item from the most recent result bundle; it stays null until a bundle carries one.
     */
    private MusicItem item;

    private final Context context;

    private final Helper helper;

    private final SharedPreferences preferences;

    private final DBContext dbContext;

    private final NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;

    private Intent cancelCacheIntent;

    private Intent pauseCacheIntent;

    private Intent resumeCacheIntent;

    private PendingIntent pCancelCacheIntent;

    private PendingIntent pPauseCacheIntent;

    private PendingIntent pResumeCacheIntent;

    /**
     * "Artist - Title" with slashes removed, taken from the last bundle that had an item, so
     * results without an item reuse the previous name.
     */
    private String fileName;

    public CacheReceiver(Context context, Handler handler) {
        super(handler);

        this.context = context;

        helper = Helper.getInstance(context);

        preferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        // allowMainThreadQueries lets the queries in clearCachedList and showNotifCacheSuccess run
        // synchronously even on the main thread; on a schema mismatch the tables are dropped and
        // recreated instead of throwing.
        dbContext = Room
                .databaseBuilder(context, DBContext.class, "frogo_vk")
                .fallbackToDestructiveMigration()
                .allowMainThreadQueries()
                .build();

        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. Importance 2 is
        // NotificationManager.IMPORTANCE_LOW, so progress updates appear without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = 2;
            NotificationChannel notificationChannel = new NotificationChannel("channel_cache_progress",
                    Constant.NOTIFICATION_CHANNEL_CACHE_PROGRESS_NAME, importance);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        createPendingIntents();
    }

    /**
     * Builds the cancel, pause and resume actions aimed at CacheService. They share request code 1
     * but differ in action, so the system keeps them as three separate PendingIntents.
     */
    private void createPendingIntents() {

        cancelCacheIntent = new Intent(context, CacheService.class);
        cancelCacheIntent.setAction("stop_action");
        cancelCacheIntent.putExtra("audio", item);
        pCancelCacheIntent = PendingIntent.getService(context, 1, cancelCacheIntent, 0);

        pauseCacheIntent = new Intent(context, CacheService.class);
        pauseCacheIntent.setAction("pause_action");
        pauseCacheIntent.putExtra("audio", item);
        pPauseCacheIntent = PendingIntent.getService(context, 1, pauseCacheIntent, 0);

        resumeCacheIntent = new Intent(context, CacheService.class);
        resumeCacheIntent.setAction("resume_action");
        resumeCacheIntent.putExtra("audio", item);
        pResumeCacheIntent = PendingIntent.getService(context, 1, resumeCacheIntent, 0);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);

        // new Handler() binds to the calling thread's Looper, so that thread must have one; the
        // handling runs after onReceiveResult has returned.
        new Handler().post(() -> {

            item = resultData.getParcelable("item");
            long currentProgress = resultData.getLong("current_download_progress");
            resultData.getBoolean("is_success_download", false);

            // For example, artist "AC/DC" and title "Back" give "ACDC - Back".
            if (item != null) {
                fileName = item.getArtist().replace("/", "")
                        + " - " + item.getTitle().replace("/", "");
            }

            // Both RECEIVER_UPDATE_PROGRESS and RECEIVER_DOWNLOAD_RESUME go through
            // showNotifCacheProgress, so a progress of 100 from either path completes the item.
            if (resultCode == Constant.RECEIVER_UPDATE_PROGRESS) {
                Log.e(TAG, "RECEIVER_UPDATE_PROGRESS");
                showNotifCacheProgress(currentProgress);
            } else if (resultCode == Constant.RECEIVER_DOWNLOAD_ERROR) {
                Log.e(TAG, "RECEIVER_DOWNLOAD_ERROR");
                showNotifCacheError();
            } else if (resultCode == Constant.RECEIVER_DOWNLOAD_CANCEL) {
                Log.e(TAG, "RECEIVER_DOWNLOAD_CANCEL");
                cancelCacheNotif();
            } else if (resultCode == Constant.RECEIVER_DOWNLOAD_RESUME) {
                Log.e(TAG, "RECEIVER_DOWNLOAD_RESUME");
                showNotifCacheProgress(currentProgress);
            } else if (resultCode == Constant.RECEIVER_DOWNLOAD_PAUSE) {
                Log.e(TAG, "RECEIVER_DOWNLOAD_PAUSE");
                showNotifCachePause(currentProgress);
            } else if (resultCode == Constant.RECEIVER_WAIT) {
                Log.e(TAG, "RECEIVER_DOWNLOAD_PAUSE");
                showNotifWait();
            }
        });
    }

    /**
     * Indeterminate bar, dismissible, with cancel as its only action. With no counters stored, the
     * title reads "1/1".
     */
    private void showNotifWait() {

        int lastCached = preferences.getInt("last_cached_count", 1);
        int totalCaching = preferences.getInt("total_caching_count", 1);

        String lastProgress = context.getResources()
                .getString(R.string.message_wait_caching) + " " + lastCached + "/" + totalCaching;

        notificationBuilder = new NotificationCompat
                .Builder(context, "channel_cache_progress")
                .setProgress(100, 0, true)
                .setContentTitle(lastProgress)
                .setOngoing(false)
                .addAction(R.drawable.icon_stop,
                        context.getResources().getString(R.string.txt_cancel),
                        pCancelCacheIntent)
                .setSmallIcon(android.R.drawable.stat_sys_download);
        notificationManager.notify(Constant.NOTIFICATION_CACHE_PROGRESS_ID, notificationBuilder.build());

    }

    /**
     * Drops every queued cache row by its own id and owner id. Counters then return to their
     * reset values.
     */
    private void clearCachedList() {
        List<MusicItem> cacheList = dbContext.dbActions()
                .getTotalAudioListByAction(context.getResources().getString(R.string.txt_cache));
        for (MusicItem item : cacheList) {
            dbContext.dbActions().removeDownloadAudio(item.getId(),
                    item.getOwner_id());
        }
        // showNotifCacheSuccess writes the same 1/0 pair when the queue empties, so the next
        // batch's title starts at 1.
        preferences.edit()
                .putInt("last_cached_count", 1)
                .putInt("total_caching_count", 0)
                .apply();
    }

    /**
     * Only removes the notification; the queue and the counters are left as they were.
     */
    private void cancelCacheNotif() {
        notificationManager.cancel(Constant.NOTIFICATION_CACHE_PROGRESS_ID);
    }

    /**
     * Same layout as the progress notification, except that the second action resumes instead of
     * pausing. The bar stays at the paused value; for example, 42 shows 42 of 100.
     */
    private void showNotifCachePause(long currentProgress) {

        int lastCached = preferences.getInt("last_cached_count", 1);
        int totalCaching = preferences.getInt("total_caching_count", 1);

        String lastProgress = context.getResources()
                .getString(R.string.txt_caching) + " " + lastCached + "/" + totalCaching;

        notificationBuilder = new NotificationCompat
                .Builder(context,
                "channel_cache_progress")
                .setProgress(100, (int) currentProgress, false)
                .setContentTitle(lastProgress)
                .setContentText(fileName)
                .setOngoing(true)
                .addAction(R.drawable.icon_stop,
                        context.getResources().getString(R.string.txt_cancel),
                        pCancelCacheIntent)
                .addAction(R.drawable.icon_play,
                        context.getResources().getString(R.string.txt_resume),
                        pResumeCacheIntent)
                .setSmallIcon(android.R.drawable.stat_sys_download);
        notificationManager.notify(Constant.NOTIFICATION_CACHE_PROGRESS_ID, notificationBuilder.build());
    }

    /**
     * The old notification is cancelled first. clearCachedList then runs before the error is
     * posted, so one failure empties the whole queue and resets both counters, not just the failed
     * item.
     */
    private void showNotifCacheError() {
        notificationManager.cancel(Constant.NOTIFICATION_CACHE_PROGRESS_ID);
        notificationBuilder = new NotificationCompat
                .Builder(context, "channel_cache_progress")
                .setContentTitle(context.getResources().getString(R.string.message_cache_error))
                .setContentText(fileName.replace(".frogo", ""))
                .setOngoing(false)
                .setSmallIcon(R.drawable.error);

        // The ".frogo" suffix is stripped wherever it occurs in fileName.
        clearCachedList();

        notificationManager.notify(Constant.NOTIFICATION_CACHE_PROGRESS_ID, notificationBuilder.build());
    }

    /**
     * Only exactly 100 counts as completion. Any other value, 99 or 101 alike, is cast to int and
     * drawn as a determinate bar with cancel and pause actions.
     */
    private void showNotifCacheProgress(long currentProgress) {
        if (currentProgress == 100) {
            showNotifCacheSuccess();
        } else {

            int lastCached = preferences.getInt("last_cached_count", 1);
            int totalCaching = preferences.getInt("total_caching_count", 1);

            String lastProgress = context.getResources()
                    .getString(R.string.txt_caching) + " " + lastCached + "/" + totalCaching;

            notificationBuilder = new NotificationCompat
                    .Builder(context,
                    "channel_cache_progress")
                    .setProgress(100, (int) currentProgress, false)
                    .setContentTitle(lastProgress)
                    .setContentText(fileName)
                    .setOngoing(true)
                    .addAction(R.drawable.icon_stop,
                            context.getResources().getString(R.string.txt_cancel),
                            pCancelCacheIntent)
                    .addAction(R.drawable.icon_pause,
                            context.getResources().getString(R.string.txt_pause),
                            pPauseCacheIntent)
                    .setSmallIcon(android.R.drawable.stat_sys_download);
            notificationManager.notify(Constant.NOTIFICATION_CACHE_PROGRESS_ID, notificationBuilder.build());
        }
    }

    /**
     * Posts the success notification, advances last_cached_count, shows a toast, then checks the
     * remaining queue. If the queue is non-empty, showNotifWait reuses the same id and replaces
     * the success notice. For example, counters 2/5 become 3, and the wait title then reads "3/5".
     */
    private void showNotifCacheSuccess() {
        notificationManager.cancel(Constant.NOTIFICATION_CACHE_PROGRESS_ID);
        notificationBuilder = new NotificationCompat
                .Builder(context, "channel_cache_progress")
                .setContentTitle(context.getResources()
                        .getString(R.string.message_cache_successful))
                .setContentText(fileName.replace(".frogo", ""))
                .setOngoing(false)
                .setSmallIcon(R.drawable.success);
        notificationManager.notify(Constant.NOTIFICATION_CACHE_PROGRESS_ID, notificationBuilder.build());

        int lastCached = preferences.getInt("last_cached_count", 1);
        preferences.edit().putInt("last_cached_count", lastCached + 1).apply();

        String successToastMessage = context.getResources()
                .getString(R.string.message_cache_successful);
        helper.showToast(fileName + " " + successToastMessage, Toast.LENGTH_SHORT);

        List<MusicItem> audioList = dbContext.dbActions()
                .getTotalAudioListByAction(context.getResources().getString(R.string.txt_cache));
        // An empty queue resets the counters and leaves the success notification showing.
        if (audioList.size() == 0) {
            preferences.edit()
                    .putInt("last_cached_count", 1)
                    .putInt("total_caching_count", 0)
                    .apply();
        } else {
            showNotifWait();
        }
    }
}
