/*
 * Covers downloading and caching from the track sheet of My music, the Downloads tab, and
 * whole-list downloads for unpaid and paid users. Setup signs in and clears the static state of
 * MusicService and PlaylistHolder. It also makes every media source report 200000 ms, then opens
 * tab 2. Tests start services through Device.deliverStarts and check the files under external
 * storage. They also check the Room table of queued actions, read by queued, and the cache records
 * in SQLite. Teardown closes screens and switches off the MusicService if one was started.
 * DeviceResultReceiver is the shadow for every test, so results arrive through their handlers.
 */
package ru.syvitro.dark.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;

import ru.syvitro.dark.Device;
import ru.syvitro.dark.R;
import ru.syvitro.dark.SignedIn;
import ru.syvitro.dark.activity.PaidStore;
import ru.syvitro.dark.activity.RemoveAdsActivity;
import ru.syvitro.dark.db.DBContext;
import ru.syvitro.dark.db.SQLite;
import ru.syvitro.dark.helper.Helper;
import ru.syvitro.dark.holder.PlaylistHolder;
import ru.syvitro.dark.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp", shadows = DeviceResultReceiver.class)
public class DownloadCacheTest {

    /**
     * The test application, used for permissions, system services and both databases.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private RecyclerView myMusic;
    /**
     * Set only by tests that play a track, and null otherwise when teardown hands it to
     * Device.switchOff.
     */
    private ServiceController<MusicService> music;

    @Before
    public void openMyMusic() throws Exception {
        SignedIn.asIvan();
        // Static fields keep their values between tests in the same JVM, so the player, its
        // context and the queue holder are cleared before the tab opens.
        ReflectionHelpers.setStaticField(MusicService.class, "context", null);
        ReflectionHelpers.setStaticField(MusicService.class, "mediaPlayer", null);
        ReflectionHelpers.setStaticField(PlaylistHolder.class, "playlistHolder", null);
        // MediaInfo(200000, 0) gives every data source a duration of 200000 ms and no preparation
        // delay, so playback can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        main = SignedIn.openTab(2);
        myMusic = SignedIn.page(main).findViewById(R.id.rv_my_music);
    }

    @After
    public void close() {
        SignedIn.closeScreens();
        Device.switchOff(music);
    }

    /**
     * Opens the track sheet of the row matching title in myMusic; later steps reassign myMusic and
     * main to reach a newer screen.
     */
    private View sheet(String title) {
        return SignedIn.sheetOf(main, myMusic, title);
    }

    /**
     * Counts queued rows for one action string through a fresh Room handle on the frogo_vk
     * database. Main-thread queries are allowed because tests run there. The handle is closed in
     * finally, so no connection stays open between polls.
     */
    private int queued(int action) {
        DBContext db = Room.databaseBuilder(app, DBContext.class, "frogo_vk").allowMainThreadQueries().build();
        try {
            return db.dbActions().getTotalAudioListByAction(app.getString(action)).size();
        } finally {
            db.close();
        }
    }

    @Test
    public void aDownloadIsSavedWhereTheDownloadsTabReads() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted beforehand, so the click goes straight to starting the
        // service.
        sheet("Gruppa krovi").findViewById(R.id.rl_download).performClick();
        // Delivers the start the sheet requested; null asks the helper for a new controller.
        Device.deliverStarts(DownloadService.class, null);
        File file = new File(Environment.getExternalStorageDirectory(), "VK Player/Kino - Gruppa krovi.mp3");
        // Both conditions must hold together: the file reaches 285 × 16000 = 4,560,000 bytes, and
        // the download queue is empty.
        Device.waitFor(() -> file.length() == 285 * 16000 && queued(R.string.txt_download) == 0);
    }

    @Test
    public void aRefusedPermissionDropsThePendingCount() {
        // No permission is granted in this test, so the click asks for it.
        sheet("Gruppa krovi").findViewById(R.id.rl_download).performClick();
        // The request code 13 is the one the permission answer below must carry.
        assertEquals(13, shadowOf(main).getLastRequestedPermission().requestCode);
        // The pending count is already 1 before the permission is answered.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getInt("total_downloading_count", 0));
        // Robolectric does not answer permission requests itself, so the denial is delivered by
        // hand.
        main.onRequestPermissionsResult(13, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        Device.waitFor(() -> main.getString(R.string.message_download_error_by_permission).equals(ShadowToast.getTextOfLatestToast()));
        // The default of -1 makes a missing key fail, since the count must be written back as 0.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(main).getInt("total_downloading_count", -1));
    }

    @Test
    public void aCachedTrackPlaysOfflineAndCanBeCleared() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sheet("Gruppa krovi").findViewById(R.id.rl_cache).performClick();
        // The controller is kept to read its downTask field, to send later starts to the same
        // service, and to destroy it at the end.
        ServiceController<CacheService> cache = Device.deliverStarts(CacheService.class, null);
        // The id, owner and section identify the record that caching writes to SQLite.
        ru.syvitro.dark.model.MusicItem probe = new ru.syvitro.dark.model.MusicItem();
        probe.setId("501");
        probe.setOwner_id("1001");
        probe.setSection(2);
        // Waits for the record and an empty cache queue together, so the job is fully done.
        Device.waitFor(() -> SQLite.getInstance(app).checkItemExists(probe) && queued(R.string.txt_cache) == 0);
        // The file name comes from the probe's getCacheName, under the .VK Player/m folder.
        File cached = new File(Environment.getExternalStorageDirectory(), ".VK Player/m/" + probe.getCacheName());
        assertEquals(285 * 16000, cached.length());
        // a track that fails to download in the same folder leaves the cached one and is not recorded
        ru.syvitro.dark.model.MusicItem missing = new ru.syvitro.dark.model.MusicItem(false, app.getString(R.string.txt_cache), "/m",
                "599", "1001", "Kino", "Missing", "200", "null", "https://cs1.vkuseraudio.net/audio/1001_599.mp3", "", "h", 0, 2);
        // Queued under the cache action in the same "/m" folder as the cached track, then the
        // handle is closed before the service runs.
        DBContext db = Room.databaseBuilder(app, DBContext.class, "frogo_vk").allowMainThreadQueries().build();
        db.dbActions().addDownloadAudio(missing);
        db.close();
        // Remembered so the wait can tell a new task from the finished first one.
        Object done = ReflectionHelpers.getField(cache.get(), "downTask");
        Helper.getInstance(main).startCacheService(main);
        // Passing the existing controller sends this start to the service already running.
        Device.deliverStarts(CacheService.class, cache);
        Device.waitFor(() -> {
            android.os.AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(cache.get(), "downTask");
            // Three conditions: a different task object, that task finished, and the cache queue
            // empty.
            return task != done && task.getStatus() == android.os.AsyncTask.Status.FINISHED && queued(R.string.txt_cache) == 0;
        });
        assertTrue(cached.exists());
        assertFalse(SQLite.getInstance(app).checkItemExists(missing));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // At least one notification is still shown after the jobs finish.
        assertTrue(notifications.getActiveNotifications().length > 0);

        // the row shows the cached mark, and without network it plays from the cache
        RecyclerView list = SignedIn.page(SignedIn.openTab(2)).findViewById(R.id.rv_my_music);
        // A second My music screen is opened, and at least one track row besides the header must
        // load.
        Device.waitFor(() -> SignedIn.rows(list).size() > 1);
        // Child 0 is the header, so child 1 is the first track.
        View row = list.getChildAt(1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ic_cache).getVisibility());
        // With no network, playing the row has to use the cached file.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row.performClick();
        // The row click requests a MusicService start, delivered here and kept for teardown.
        music = Device.deliverStarts(MusicService.class, null);
        Device.waitFor(MusicService::isPlaying);
        android.media.MediaPlayer player = ReflectionHelpers.getStaticField(MusicService.class, "mediaPlayer");
        // The player's data source must be the cached file's absolute path.
        assertEquals(DataSource.toDataSource(cached.getAbsolutePath()), shadowOf(player).getDataSource());

        // clearing the cache removes file and record
        myMusic = list;
        // The sheet helper reads myMusic and main, so both now point at the newer list and its
        // activity.
        main = (MainActivity) list.getContext();
        View sheet = sheet("Gruppa krovi");
        // Once the track is cached, the sheet's cache item reads clear cache.
        assertEquals(main.getString(R.string.txt_clear_cache), ((TextView) sheet.findViewById(R.id.txt_cache)).getText().toString());
        // The removal takes effect within the click, since the checks below do not wait.
        sheet.findViewById(R.id.rl_cache).performClick();
        assertFalse(cached.exists());
        assertFalse(SQLite.getInstance(app).checkItemExists(probe));
        // The cache service is not in a field, so it is destroyed here rather than in teardown.
        cache.destroy();
    }

    @Test
    public void downloadingAWholeListAsksForActivationUnpaid() {
        // Row 0 holds the download-all button.
        Device.waitFor(() -> myMusic.getChildCount() > 0);
        myMusic.getChildAt(0).findViewById(R.id.download_all).performClick();
        // The dialog fragment is attached asynchronously, so the test waits first for the tag,
        // then for its view.
        Device.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        androidx.fragment.app.DialogFragment all = (androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        Device.waitFor(() -> all.getView() != null);
        all.getView().findViewById(R.id.rl_download).performClick();
        // Unpaid, the download choice opens an activation dialog whose positive button leads to
        // RemoveAdsActivity.
        MaterialDialog activate = (MaterialDialog) ShadowDialog.getLatestDialog();
        activate.getActionButton(DialogAction.POSITIVE).performClick();
        Device.waitFor(() -> true);
        assertEquals(RemoveAdsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Nothing is queued without payment.
        assertEquals(0, queued(R.string.txt_download));
    }

    @Test
    public void theDownloadsTabListsSortsFiltersDeletesAndPlays() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = new File(Environment.getExternalStorageDirectory(), "VK Player");
        // The same folder the first test downloads into.
        folder.mkdirs();
        String[] names = {"Splean - Vykhoda net.mp3", "Kino - Zvezda.mp3", "Aria - Angel.mp3"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(folder, names[i]);
            try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
                // 16000-byte files; only their presence and names matter.
                f.setLength(16000);
            }
            // Each file is one minute older than the last, so date order matches the array order.
            file.setLastModified(1_000_000_000_000L - i * 60_000L);
            // the device reads the file's length from its tags
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(file)),
                    android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "185000");
        }
        main = SignedIn.openTab(5);
        View page = SignedIn.page(main);
        RecyclerView list = page.findViewById(R.id.rv_downloaded);
        // 185000 ms in the tags is 3:05, the duration shown in the first row; rows read "title |
        // artist | m:ss", taken from "artist - title.mp3".
        Device.waitFor(() -> SignedIn.rows(list).size() == 3 && String.join("", SignedIn.rows(list)).contains("Splean"));
        // by date: newest first
        assertTrue(String.join("\n", SignedIn.rows(list)), SignedIn.rows(list).get(0).startsWith("Vykhoda net | Splean | 3:05"));

        // the spinner reports its restored choice first, which the tab ignores
        long settled = System.currentTimeMillis() + 500;
        // Half a second lets the restored choice be reported and ignored before the new selection
        // is made.
        Device.waitFor(() -> System.currentTimeMillis() > settled);
        ((Spinner) page.findViewById(R.id.spinner_sort)).setSelection(1);
        // Under sort choice 1, the Aria file comes first.
        Device.waitFor(() -> SignedIn.rows(list).get(0).startsWith("Angel | Aria"));

        ((TextView) page.findViewById(R.id.et_search)).setText("kino");
        // The lowercase query matches the "Kino" artist, so the filter ignores case and searches
        // the artist part of the name.
        Device.waitFor(() -> SignedIn.rows(list).size() == 1 && SignedIn.rows(list).get(0).startsWith("Zvezda"));
        ((TextView) page.findViewById(R.id.et_search)).setText("");
        // Clearing the filter brings all three files back.
        Device.waitFor(() -> SignedIn.rows(list).size() == 3);

        // Child 0 is still the Aria file under the current sort; its fl_download button, once the
        // dialog is confirmed, removes the row and the file on disk.
        list.getChildAt(0).findViewById(R.id.fl_download).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Device.waitFor(() -> SignedIn.rows(list).size() == 2);
        assertFalse(new File(folder, "Aria - Angel.mp3").exists());

        // Plays the first remaining row from the Downloads tab.
        list.getChildAt(0).performClick();
        music = Device.deliverStarts(MusicService.class, null);
        Device.waitFor(MusicService::isPlaying);
        // The playing item carries section 5, the same number as this tab's index.
        assertEquals(5, PlaylistHolder.getInstance(main).getItemPlaying().getSection());
    }

    @Test
    @Config(shadows = {DeviceResultReceiver.class, PaidStore.class})
    public void paidDownloadingAWholeListQueuesEveryTrack() {
        // Built with the btn_click action and the user id under the PaidStore shadow; the test
        // then waits for is_amk to become true.
        Robolectric.buildActivity(RemoveAdsActivity.class, new android.content.Intent("btn_click")
                .putExtra("USER_ID", "1001")).setup();
        Device.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("is_amk", false));
        // Called once the paid flag is set, before the list is used.
        PaidStore.cancelRestart();

        Device.waitFor(() -> myMusic.getChildCount() > 1);
        // The child count minus the header row gives the number of tracks on screen.
        int tracks = myMusic.getChildCount() - 1;
        myMusic.getChildAt(0).findViewById(R.id.download_all).performClick();
        Device.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        androidx.fragment.app.DialogFragment all = (androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        Device.waitFor(() -> all.getView() != null);
        all.getView().findViewById(R.id.rl_download).performClick();
        // Paid, each of those tracks is queued as soon as the download choice is made.
        assertEquals(tracks, queued(R.string.txt_download));
    }

    @Test
    public void theCachingNotificationPausesAndResumes() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sheet("Zvezda po imeni Solntse").findViewById(R.id.rl_cache).performClick();
        // The controller is reused, so pause and resume reach the same running service.
        ServiceController<CacheService> cache = Device.deliverStarts(CacheService.class, null);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The pause action appears on the caching notification once the job is running.
        Device.waitFor(() -> actionOf(notifications, main.getString(R.string.txt_pause)) != null);

        // Sending the pause intent produces a service start, delivered to the same controller.
        send(actionOf(notifications, main.getString(R.string.txt_pause)));
        Device.deliverStarts(CacheService.class, cache);
        Device.waitFor(() -> actionOf(notifications, main.getString(R.string.txt_resume)) != null);
        // While paused, the track stays in the cache queue.
        assertEquals(1, queued(R.string.txt_cache));

        send(actionOf(notifications, main.getString(R.string.txt_resume)));
        Device.deliverStarts(CacheService.class, cache);
        ru.syvitro.dark.model.MusicItem probe = new ru.syvitro.dark.model.MusicItem();
        probe.setId("502");
        probe.setOwner_id("1001");
        probe.setSection(2);
        // After resuming, the record appears and the queue empties.
        Device.waitFor(() -> SQLite.getInstance(app).checkItemExists(probe) && queued(R.string.txt_cache) == 0);
        // Removes the record this test created.
        SQLite.getInstance(app).deleteCacheItem(probe);
        cache.destroy();
    }

    /** The action of that title on the caching notification, or null. */
    private static android.app.PendingIntent actionOf(NotificationManager notifications, String title) {
        for (android.service.notification.StatusBarNotification shown : notifications.getActiveNotifications()) {
            // Only notification id 106 is searched, skipping ones without actions; the first
            // matching title wins.
            if (shown.getId() != 106 || shown.getNotification().actions == null) continue;
            for (android.app.Notification.Action action : shown.getNotification().actions)
                if (title.contentEquals(action.title)) return action.actionIntent;
        }
        return null;
    }

    private static void send(android.app.PendingIntent intent) {
        try {
            intent.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            // A cancelled intent fails the test as an AssertionError, so callers need no checked
            // exception.
            throw new AssertionError(e);
        }
    }
}
