/*
 * Downloads queued audio items one at a time into local storage and reports progress to a
 * ResultReceiver. The queue lives in the Room database as items whose action equals the txt_cache
 * string. startLastCaching takes the first of them, checkUrlAndDownload fetches a playable URL
 * through ApiUtils when needed, and DownloadTask streams the item on a background thread through
 * startDownloadAction. When a task ends, onPostExecute records the item through SQLite and calls
 * startLastCaching again, so the queue drains until it is empty and the wake lock is released.
 * onStartCommand and the download thread share receiverAction, which is both the control signal
 * and the result code of every report.
 */
package ru.syvitro.dark.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.room.Room;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import ru.syvitro.dark.R;
import ru.syvitro.dark.cons.Constant;
import ru.syvitro.dark.db.DBContext;
import ru.syvitro.dark.db.SQLite;
import ru.syvitro.dark.helper.Helper;
import ru.syvitro.dark.listener.OnAudioUrlUpdateListener;
import ru.syvitro.dark.model.MusicItem;
import ru.syvitro.dark.model.PlayList;
import ru.syvitro.dark.model.User;
import ru.syvitro.dark.receiver.CacheReceiver;
import ru.syvitro.dark.util.ApiUtils;

public class CacheService extends Service {
    private final String TAG = CacheService.class.getSimpleName();
    private Helper helper;
    private DBContext dbContext;
    private ResultReceiver receiver;
    /**
     * Percentage of the current download, 0 to 100. It is also sent with control replies when no
     * task is running, so it still holds the last download's value.
     */
    private int progress;
    /**
     * Written on the main thread by onStartCommand and read by the download loop on the worker
     * thread. Being volatile lets the loop see a cancel or pause on its next chunk.
     */
    private volatile int receiverAction;
    /**
     * The most recently created task. Null or FINISHED means the service is idle, and the start
     * paths check this before launching another download.
     */
    private ru.syvitro.dark.service.CacheService.DownloadTask downTask;
    private SharedPreferences preferences;
    /**
     * One flag per reported percentage, so each milestone is sent at most once per download.
     * setNotifShowDefault clears them all at the start of every download.
     */
    private boolean isShowed_1, isShowed_5, isShowed_15, isShowed_30, isShowed_40, isShowed_50, isShowed_60, isShowed_70, isShowed_80, isShowed_90, isShowed_100;
    private int index = 0;
    /**
     * Folder of the current download. It is kept so that a failure can delete the download's file
     * in it afterwards.
     */
    private String path = "";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");
        this.helper = Helper.getInstance(getApplicationContext());
        this.preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // allowMainThreadQueries is needed because queue lookups run on the main thread from
        // onStartCommand, onTaskRemoved and onPostExecute. fallbackToDestructiveMigration makes
        // Room drop and rebuild the tables when the schema version changes without a migration.
        this.dbContext = Room.databaseBuilder(getApplicationContext(), DBContext.class, "frogo_vk")
                .fallbackToDestructiveMigration().allowMainThreadQueries().build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "onBind");
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.e(TAG, "onRebind");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Only below Android O, and only while cache items are still queued, does removing the
        // app's task schedule a restart. The alarm fires on elapsed time about 1000 ms later and
        // starts this same service again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && dbContext.dbActions().getTotalAudioListByAction(getApplicationContext().getResources().getString(R.string.txt_cache)).size() > 0) {
            Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
            restartServiceIntent.setPackage(getPackageName());
            // Request code 1 with FLAG_ONE_SHOT lets the pending intent be used only once.
            PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");
        // The receiver is built once and reused for every later report. Its Handler is created
        // here on the main thread, so the receiver's callbacks are posted to the main looper.
        if (this.receiver == null)
            this.receiver = new CacheReceiver(getApplicationContext(), new Handler());
        // Each action stores a code in receiverAction. The running download reads it between
        // chunks, so "stop_action" (RECEIVER_DOWNLOAD_CANCEL) and "pause_action"
        // (RECEIVER_DOWNLOAD_PAUSE) take effect mid-transfer.
        if (intent.getAction() != null && intent.getAction().equals("start_download")) {
            Log.e(TAG, intent.getAction());
            // A start that arrives while a task is still running is ignored, so at most one
            // download is launched from this path at a time.
            if (this.downTask == null || this.downTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                if (dbContext.dbActions().getTotalAudioList().size() > 0) {
                    this.receiverAction = Constant.RECEIVER_WAIT;
                    sendToReceiver(null, this.progress);
                }
                // RECEIVER_WAIT is sent first only when any audio exists; the code is then switched
                // to RECEIVER_UPDATE_PROGRESS before the queue starts.
                this.receiverAction = Constant.RECEIVER_UPDATE_PROGRESS;
                startLastCaching();
            }
        } else if (intent.getAction() != null && intent.getAction().equals("stop_action")) {
            Log.e(TAG, intent.getAction());
            // If a task is running, it sees this code at its next chunk and sends the cancel
            // report itself. Otherwise the reply is sent here. The queue is emptied right away in
            // both cases.
            this.receiverAction = Constant.RECEIVER_DOWNLOAD_CANCEL;
            if (this.downTask == null || this.downTask.getStatus().equals(AsyncTask.Status.FINISHED))
                sendToReceiver(null, this.progress);
            clearDownloadedList();
        } else if (intent.getAction() != null && intent.getAction().equals("resume_action")) {
            Log.e(TAG, intent.getAction());
            // Resume starts from the first queued item. A paused item is still queued, because it
            // leaves the queue only on completion, so it is fetched again from byte zero into a
            // new file.
            this.receiverAction = Constant.RECEIVER_DOWNLOAD_RESUME;
            startLastCaching();
        } else if (intent.getAction() != null && intent.getAction().equals("pause_action")) {
            Log.e(TAG, intent.getAction());
            this.receiverAction = Constant.RECEIVER_DOWNLOAD_PAUSE;
            if (this.downTask == null || this.downTask.getStatus().equals(AsyncTask.Status.FINISHED))
                sendToReceiver(null, this.progress);
        } else {
            if (this.downTask == null || this.downTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                if (dbContext.dbActions().getTotalAudioList().size() > 0) {
                    this.receiverAction = Constant.RECEIVER_WAIT;
                    sendToReceiver(null, this.progress);
                }
                this.receiverAction = Constant.RECEIVER_UPDATE_PROGRESS;
                startLastCaching();
            }
        }
        // The service is not recreated by the system after being killed. Below O, the alarm in
        // onTaskRemoved is the only restart shown.
        return START_NOT_STICKY;
    }

    final void startLastCaching() {
        Log.e(TAG, "startLastCaching: " + this.dbContext.dbActions().getTotalAudioListByAction(getApplicationContext().getResources().getString(R.string.txt_cache)).size());
        // The head of the queue is always the next item. It leaves the queue only when
        // removeDownloadAudio runs during a download, so each call moves forward once the previous
        // item has completed. An empty queue ends the chain and lets go of the wake lock.
        if (this.dbContext.dbActions().getTotalAudioListByAction(getApplicationContext().getResources().getString(R.string.txt_cache)).size() > 0) {
            Log.e(TAG, "getTotalAudioListByAction CACHE size > 0");
            checkUrlAndDownload(dbContext.dbActions().getTotalAudioListByAction(getApplicationContext().getResources().getString(R.string.txt_cache)).get(0));
        } else
            this.helper.stopWakeLook();
    }

    private void checkUrlAndDownload(MusicItem current) {
        Log.e(TAG, "checkUrlAndDownload");
        // Blocked items are dropped from the queue without downloading, and the next item is tried
        // at once.
        if (current.isBlock()) {
            dbContext.dbActions().removeDownloadAudio(current.getId(), current.getOwner_id());
            startLastCaching();
            return;
        }
        if (!current.getUrl().startsWith("https://"))
            setAudioUrl(current);
        else
            downloadAudio(current);
    }

    final void downloadAudio(MusicItem item) {
        Log.e(TAG, "downloadAudio");
        // Each call replaces downTask with a new task, because an AsyncTask can be executed only
        // once.
        this.downTask = new DownloadTask(item);
        this.downTask.execute();
    }

    public void setAudioUrl(final MusicItem currentAudio) {
        Log.e(TAG, "setAudioUrl");
        // This Handler is bound to the calling thread's looper, which here is the main thread.
        // Posting defers the API call to a later pass of the main loop. The token is read from
        // default preferences and falls back to "NA".
        Handler handle = new Handler();
        handle.post(() -> ApiUtils.getInstance(this).getAudioData(currentAudio, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("ACCESS_TOKEN", "NA"), new OnAudioUrlUpdateListener() {
            @Override
            public void onSuccess(MusicItem item) {
                downloadAudio(item);
            }

            @Override
            public void onFailed() {
                startLastCaching();
            }
        }));
    }

    /**
     * onPreExecute takes the wake lock on the main thread. doInBackground runs the whole transfer
     * synchronously on a worker thread. onPostExecute then decides, back on the main thread,
     * whether to store the item and continue the queue.
     */
    private class DownloadTask extends AsyncTask<Object, Object, Object> {
        private final MusicItem item;

        public DownloadTask(MusicItem item) {
            this.item = item;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            helper.startWakeLook();
        }

        @Override
        protected Object doInBackground(Object... params) {
            startDownloadAction(item);
            return item;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            Log.e(TAG, "onPostExecute: finish!");
            // stopped, paused or failed downloads are not stored, and the wake lock is let go until
            // a resume or a new start takes it again
            if (receiverAction != Constant.RECEIVER_DOWNLOAD_CANCEL
                    && receiverAction != Constant.RECEIVER_DOWNLOAD_PAUSE
                    && receiverAction != Constant.RECEIVER_DOWNLOAD_ERROR) {
                if (!addToCacheDatabase(item)) {
                    helper.showToast(getApplicationContext().getResources().getString(R.string.message_cache_error), 2);
                    // If the database insert fails, the downloaded file is removed.
                    helper.deleteDir(path + "/" + item.getCacheName());
                }
                startLastCaching();
            } else helper.stopWakeLook();
        }
    }

    /**
     * The folder prefix picks the owner to store with the audio. A folder starting with "/p" takes
     * a playlist parsed from getPlayList, one starting with "/f" takes a user parsed from getUser,
     * and any other stores the audio with a null owner id. A missing JSON key throws and counts as
     * a failed audio insert. The method returns true only when the audio insert and any owner
     * insert both succeed.
     */
    private boolean addToCacheDatabase(MusicItem result) {
        boolean isPlaylist, isFriend, isSuccessCacheAudio;
        String cacheFolder = result.getCacheFolder();
        if (cacheFolder.startsWith("/p")) {
            isPlaylist = false;
            try {
                JSONObject jsonObject = new JSONObject(result.getPlayList());
                PlayList playList = new PlayList(jsonObject.getString("id"), jsonObject.getString("owner_id"), jsonObject.getString("title"), jsonObject.getString("image"), jsonObject.getString("access_hash"));
                isPlaylist = SQLite.getInstance(getApplicationContext()).insertCachePlaylist(playList);
                isSuccessCacheAudio = SQLite.getInstance(getApplicationContext()).insertCacheAudio(result, playList.getId());
            } catch (JSONException e) {
                e.printStackTrace();
                isSuccessCacheAudio = false;
            }
            isFriend = false;
        } else if (cacheFolder.startsWith("/f")) {
            isFriend = false;
            try {
                JSONObject jsonObject2 = new JSONObject(result.getUser());
                User user = new User(jsonObject2.getString("id"), jsonObject2.getString("title"), jsonObject2.getString("image"));
                isFriend = SQLite.getInstance(getApplicationContext()).insertCacheFriend(user);
                isSuccessCacheAudio = SQLite.getInstance(getApplicationContext()).insertCacheAudio(result, user.getId());
            } catch (Exception e) {
                e.printStackTrace();
                isSuccessCacheAudio = false;
            }
            isPlaylist = false;
        } else {
            isSuccessCacheAudio = SQLite.getInstance(getApplicationContext()).insertCacheAudio(result, null);
            isPlaylist = true;
            isFriend = true;
        }
        // Each branch leaves the flag it does not use set to false, and the plain branch sets both
        // to true. The second test is therefore true exactly when that branch's owner insert
        // failed. For example, with folder "/p1", a failed playlist insert gives false even when
        // the audio insert succeeded.
        if (!isSuccessCacheAudio || (!isPlaylist && !isFriend)) {
            helper.showToast(getApplicationContext().getResources().getString(R.string.message_something_went_wrong), 2);
            return false;
        }
        return true;
    }

    private void startDownloadAction(MusicItem item) {
        setNotifShowDefault();
        String url = item.getUrl();
        String cacheName;
        String cacheFolder = item.getCacheFolder();
        int count;
        // Data is read and written in chunks of up to 1024 bytes.
        byte[] data = new byte[1024];
        this.progress = 0;
        try {
            URL urlConnection = new URL(url);
            URLConnection connection = urlConnection.openConnection();
            connection.connect();
            // URLConnection returns -1 when the server sends no length, and the progress and
            // completion logic below treats any value of 0 or less as unknown.
            int lenghtOfFile = connection.getContentLength();
            InputStream inputStream = new BufferedInputStream(connection.getInputStream());
            // The random name is stored on the item, so the database record and the delete on
            // failure both point at this same file.
            cacheName = UUID.randomUUID() + ".frogo";
            item.setCacheName(cacheName);
            long total = 0;
            OutputStream outputStream;
            // The use_sd_card preference chooses the removable card path supplied by helper;
            // otherwise the external storage root is used. Either way the item's cacheFolder is a
            // subfolder, and path remembers it for later deletes.
            if (this.preferences.getBoolean("use_sd_card", false)) {
                File sdCard = new File(helper.getRemovableSdCardPath() + "/.VK Player/" + cacheFolder);
                if (!sdCard.exists()) {
                    sdCard.mkdirs();
                }
                this.path = sdCard.getAbsolutePath();
                Log.e(TAG + " path", this.path);
                outputStream = new FileOutputStream(sdCard.getAbsolutePath() + "/" + cacheName);
            } else {
                File file = new File(Environment.getExternalStorageDirectory().toString() + "/.VK Player/" + cacheFolder);
                if (!file.exists()) {
                    file.mkdirs();
                }
                this.path = file.getAbsolutePath();
                outputStream = new FileOutputStream(file.getAbsolutePath() + "/" + cacheName);
            }
            while ((count = inputStream.read(data)) != -1) {
                total += count;
                // total is a long, so total * 100 does not overflow for large files. For example,
                // 1,024,000 of 2,048,000 bytes gives 102,400,000 / 2,048,000 = 50. An unknown
                // length keeps progress at 0 for the whole transfer.
                progress = lenghtOfFile > 0 ? (int) ((total * 100) / lenghtOfFile) : 0;
                // On cancel or pause, the chunk just read is not written and the loop stops.
                // Cancel also empties the queue, while pause leaves the item queued.
                if (receiverAction == Constant.RECEIVER_DOWNLOAD_CANCEL) {
                    Log.e(TAG, String.valueOf(receiverAction));
                    sendToReceiver(item, this.progress);
                    clearDownloadedList();
                    break;
                } else if (receiverAction == Constant.RECEIVER_DOWNLOAD_PAUSE) {
                    Log.e(TAG, String.valueOf(receiverAction));
                    sendToReceiver(item, this.progress);
                    break;
                } else {
                    // A milestone is reported only when the integer percentage computed for a
                    // chunk equals one of these exact values and has not yet been sent. Reports go
                    // out from the worker thread.
                    if (progress == 1 && !isShowed_1) {
                        sendToReceiver(item, progress);
                        isShowed_1 = true;
                    } else if (progress == 5 && !isShowed_5) {
                        sendToReceiver(item, this.progress);
                        isShowed_5 = true;
                    } else if (progress == 15 && !isShowed_15) {
                        sendToReceiver(item, this.progress);
                        isShowed_15 = true;
                    } else if (progress == 30 && !isShowed_30) {
                        sendToReceiver(item, this.progress);
                        isShowed_30 = true;
                    } else if (progress == 40 && !isShowed_40) {
                        sendToReceiver(item, this.progress);
                        isShowed_40 = true;
                    } else if (progress == 50 && !isShowed_50) {
                        sendToReceiver(item, this.progress);
                        isShowed_50 = true;
                    } else if (progress == 60 && !isShowed_60) {
                        sendToReceiver(item, this.progress);
                        isShowed_60 = true;
                    } else if (progress == 70 && !isShowed_70) {
                        sendToReceiver(item, this.progress);
                        isShowed_70 = true;
                    } else if (progress == 80 && !isShowed_80) {
                        sendToReceiver(item, this.progress);
                        isShowed_80 = true;
                    } else if (progress == 90 && !isShowed_90) {
                        sendToReceiver(item, this.progress);
                        isShowed_90 = true;
                    } else if (progress == 100 && !isShowed_100) {
                        // At 100 the item is taken out of the queue before the report is sent, so
                        // the next startLastCaching moves to the following item. The last chunk is
                        // still written just below.
                        dbContext.dbActions().removeDownloadAudio(item.getId(), item.getOwner_id());
                        sendToReceiver(item, this.progress);
                        isShowed_100 = true;
                    }
                    // Writing comes after the milestone check, on every iteration that is not
                    // cancelled or paused.
                    outputStream.write(data, 0, count);
                }
            }
            // With no length from the server, the item is complete at the end of the stream.
            if (lenghtOfFile <= 0 && receiverAction != Constant.RECEIVER_DOWNLOAD_CANCEL
                    && receiverAction != Constant.RECEIVER_DOWNLOAD_PAUSE) {
                dbContext.dbActions().removeDownloadAudio(item.getId(), item.getOwner_id());
                this.progress = 100;
                sendToReceiver(item, this.progress);
            }
            // Streams are closed here only when the read loop ends without an exception.
            closeStreams(outputStream, inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            // RECEIVER_DOWNLOAD_ERROR is reported on any I/O error, and this item's file in the
            // folder at path is deleted.
            this.receiverAction = Constant.RECEIVER_DOWNLOAD_ERROR;
            sendToReceiver(item, this.progress);
            helper.deleteDir(path + "/" + item.getCacheName());
        }
    }

    /**
     * Removes every queued cache item, not just the current one. It then resets the two stored
     * counters to 1 and 0.
     */
    private void clearDownloadedList() {
        for (MusicItem delete : this.dbContext.dbActions().getTotalAudioListByAction(getApplicationContext().getResources().getString(R.string.txt_cache))) {
            this.dbContext.dbActions().removeDownloadAudio(delete.getId(), delete.getOwner_id());
        }
        preferences.edit().putInt("last_cached_count", 1).putInt("total_caching_count", 0).apply();
    }

    private void setNotifShowDefault() {
        isShowed_1 = false;
        isShowed_5 = false;
        isShowed_15 = false;
        isShowed_30 = false;
        isShowed_40 = false;
        isShowed_50 = false;
        isShowed_60 = false;
        isShowed_70 = false;
        isShowed_80 = false;
        isShowed_90 = false;
        isShowed_100 = false;
    }

    /**
     * Flushes before closing the output, then closes the input. Any exception is only logged, and
     * nothing is closed when outputStream is null.
     */
    private void closeStreams(OutputStream outputStream, InputStream inputStream) {
        if (outputStream != null) {
            try {
                outputStream.flush();
                outputStream.close();
                inputStream.close();
                Log.e(TAG, "Streams closed!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The result code is whatever receiverAction holds at the moment of sending, and item is null
     * for control replies. is_success_download is true only when progress is exactly 100.
     */
    private void sendToReceiver(MusicItem currentAudio, long progress) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("item", currentAudio);
        bundle.putBoolean("is_success_download", progress == 100);
        bundle.putLong("current_download_progress", progress);
        this.receiver.send(this.receiverAction, bundle);
        Log.e(TAG, "sendToReceiver: progress " + progress);
    }
}
