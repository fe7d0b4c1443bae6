/*
 * Downloads queued tracks one after another. onStartCommand begins a run when no DownloadTask is
 * active, and startLastDownload reads the queue afresh from the database and takes its head.
 * checkUrlAndDownload either drops the row, downloads a ready https URL, or first fetches the
 * audio data through ApiUtils. DownloadTask streams the file in the background, and its
 * onPostExecute removes the row and calls startLastDownload again, which keeps the loop going. The
 * wake lock is taken when a task starts and released only when the queue is empty, at which point
 * the shared preference counters are reset and the service stops.
 */
package ru.syvitro.dark.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.room.Room;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import ru.syvitro.dark.R;
import ru.syvitro.dark.db.DBContext;
import ru.syvitro.dark.helper.Helper;
import ru.syvitro.dark.listener.OnAudioUrlUpdateListener;
import ru.syvitro.dark.model.MusicItem;
import ru.syvitro.dark.util.ApiUtils;

/**
 * Works through the download queue (rows with the txt_download action) one track at a time, saving
 * each as "Artist - Title.mp3" in the downloads folder that the Downloads tab lists ("file_path",
 * by default "/VK Player" under external storage), and taking the row off the queue.
 */
public class DownloadService extends Service {
    private final String TAG = DownloadService.class.getSimpleName();
    private Helper helper;
    private DBContext dbContext;
    private SharedPreferences preferences;
    private DownloadTask downTask;

    @Override
    public void onCreate() {
        super.onCreate();
        this.helper = Helper.getInstance(getApplicationContext());
        this.preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // allowMainThreadQueries is needed because queue() and removeDownloadAudio run on the main
        // thread, from onStartCommand and onPostExecute; fallbackToDestructiveMigration drops the
        // stored data on a schema change.
        this.dbContext = Room.databaseBuilder(getApplicationContext(), DBContext.class, "frogo_vk")
                .fallbackToDestructiveMigration().allowMainThreadQueries().build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service can be started but not bound.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Only one download runs at a time; a start while one runs is left to the running queue.
        if (this.downTask == null || this.downTask.getStatus().equals(AsyncTask.Status.FINISHED))
            startLastDownload();
        // If the system kills the service it is not recreated; the queued rows stay in the
        // database until the next start.
        return START_NOT_STICKY;
    }

    private List<MusicItem> queue() {
        // Each call queries the database again, so rows added during a run are picked up at the
        // next head.
        return dbContext.dbActions().getTotalAudioListByAction(getString(R.string.txt_download));
    }

    /**
     * Takes the head of the queue. An empty queue ends the run: the counters are reset and the
     * service stops.
     */
    final void startLastDownload() {
        if (queue().size() > 0) {
            checkUrlAndDownload(queue().get(0));
        } else {
            // These counters go back to zero only once the queue is empty; successful downloads
            // raise last_downloaded_count in the meantime.
            preferences.edit().putInt("last_downloaded_count", 0).putInt("total_downloading_count", 0).apply();
            helper.stopWakeLook();
            stopSelf();
        }
    }

    private void checkUrlAndDownload(MusicItem current) {
        // Removing a blocked or URL-less row before recursing keeps the same head from being
        // chosen again.
        if (current.isBlock() || current.getUrl() == null) {
            dbContext.dbActions().removeDownloadAudio(current.getId(), current.getOwner_id());
            startLastDownload();
            return;
        }
        // Only an https URL is used as it stands; any other value, http included, is first
        // resolved through getAudioData using the saved token, or "NA" when none is saved.
        if (current.getUrl().startsWith("https://")) {
            downloadAudio(current);
            return;
        }
        // The request is posted to the current thread's looper, so it runs after this call
        // returns.
        new Handler().post(() -> ApiUtils.getInstance(this).getAudioData(current,
                preferences.getString("ACCESS_TOKEN", "NA"), new OnAudioUrlUpdateListener() {
                    @Override
                    public void onSuccess(MusicItem item) {
                        // The item handed back by the callback, not the queued one, is downloaded,
                        // and its id and owner id later remove the row.
                        downloadAudio(item);
                    }

                    @Override
                    public void onFailed() {
                        // A failed lookup drops the row, so the queue does not stall on it.
                        dbContext.dbActions().removeDownloadAudio(current.getId(), current.getOwner_id());
                        helper.showToast(getString(R.string.message_no_access) + ": "
                                + current.getArtist() + " - " + current.getTitle(), 2);
                        startLastDownload();
                    }
                }));
    }

    private void downloadAudio(MusicItem item) {
        // onStartCommand checks this field to decide whether a run is already in progress.
        this.downTask = new DownloadTask(item);
        this.downTask.execute();
    }

    /** The folder the Downloads tab reads. */
    private File downloadFolder() {
        String path = preferences.getString("file_path", "/VK Player");
        // Only the exact default string is mapped under external storage; any other stored value
        // is used as a path as given.
        return path.equals("/VK Player")
                ? new File(Environment.getExternalStorageDirectory().toString() + "/VK Player")
                : new File(path);
    }

    private class DownloadTask extends AsyncTask<Object, Object, Boolean> {
        private final MusicItem item;

        DownloadTask(MusicItem item) {
            this.item = item;
        }

        @Override
        protected void onPreExecute() {
            helper.startWakeLook();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            File folder = downloadFolder();
            if (!folder.exists()) folder.mkdirs();
            // "/" can't stand in a file name; the name must keep its single " - ".
            File file = new File(folder, (item.getArtist() + " - " + item.getTitle()).replace("/", "_") + ".mp3");
            // Each pass writes exactly the count bytes that read returned, at most 8192.
            byte[] data = new byte[8192];
            int count;
            try {
                URLConnection connection = new URL(item.getUrl()).openConnection();
                connection.connect();
                try (InputStream input = new BufferedInputStream(connection.getInputStream());
                     OutputStream output = new FileOutputStream(file)) {
                    while ((count = input.read(data)) != -1) output.write(data, 0, count);
                }
                return true;
            } catch (Exception e) {
                Log.e(TAG, "download failed: " + item.getUrl(), e);
                // The partly written file is deleted, so no truncated mp3 is left in the folder.
                file.delete();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The row is removed on failure too, so a failed track is not retried in this run.
            dbContext.dbActions().removeDownloadAudio(item.getId(), item.getOwner_id());
            if (success) {
                preferences.edit().putInt("last_downloaded_count",
                        preferences.getInt("last_downloaded_count", 0) + 1).apply();
                helper.showToast(getString(R.string.message_download_successful, item.getArtist() + " - " + item.getTitle()), 0);
            } else {
                helper.showToast(getString(R.string.message_something_went_wrong), 2);
            }
            // Continues the loop on the main thread with the next head of the queue.
            startLastDownload();
        }
    }
}
