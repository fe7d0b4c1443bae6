/*
 * Runs the app's audio playback as an Android service. Commands arrive as intents: either an Event
 * under "command" with an optional MusicItem under "audio", or a bare action string from the
 * notification buttons. onStartCommand routes each command to play, pause, resume, next, previous
 * or stop. checkMusic decides whether an item is skipped, needs its URL fetched, or goes straight
 * to play, which resets one shared MediaPlayer, picks its source and prepares it asynchronously
 * under a 10 second watchdog. State changes go out as "action_audio" broadcasts, PlaylistHolder
 * supplies the list and current item, and the notification and MediaSession are rebuilt as play,
 * pause and resume take effect.
 */
package ru.syvitro.dark.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.TaskStackBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import ru.syvitro.dark.R;
import ru.syvitro.dark.activity.PlayerActivity;
import ru.syvitro.dark.cons.Constant;
import ru.syvitro.dark.helper.Event;
import ru.syvitro.dark.helper.Helper;
import ru.syvitro.dark.holder.PlaylistHolder;
import ru.syvitro.dark.listener.OnAudioUrlUpdateListener;
import ru.syvitro.dark.model.MusicItem;
import ru.syvitro.dark.receiver.RemoteControlReceiver;
import ru.syvitro.dark.util.ApiUtils;

/**
 * The service is itself the prepared, completion, error and audio-focus listener, so the shared
 * MediaPlayer and the AudioManager report back to this instance.
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = MusicService.class.getSimpleName();
    /**
     * Filled by getInstance with a plain new, so it is not the instance the system starts and
     * never gets lifecycle callbacks; its start helpers only build and send intents.
     */
    private static MusicService musicService = null;
    /**
     * Set by the first start helper call and never replaced. onCreate, PlaylistHolder lookups and
     * resource loading all read it, so a helper must run before the service is first started.
     */
    private static Context context = null;
    /**
     * Set true by every onStartCommand and false only by killMusicService.
     */
    private static boolean isServiceRunning = false;
    /**
     * One player for the whole process. It is created lazily in play, reset for each new track,
     * and set to null by releaseMP; the static isPlaying reads it.
     */
    private static MediaPlayer mediaPlayer = null;
    private Timer timer;
    private TimerTask tTask;
    private Event event;
    /**
     * Set true when pauseMusic actually pauses and false when resumeMusic starts again; onPrepared
     * leaves it as it is.
     */
    private boolean isPaused = false;
    /**
     * True from the point play begins loading until onPrepared. While it is set, pause is
     * deferred, resume does nothing and the watchdog may fire.
     */
    private boolean isLoading = false;
    private Binder mBinder = new MusicServiceBinder();
    private MusicItem musicItem;
    private MusicItem next;
    private MusicItem prev;
    private int currentPlaying;
    private int index = 0;
    private boolean isPlaying = false;
    /**
     * Cover URL chosen by the last LoadImageAsync.onPreExecute and read by its doInBackground;
     * null makes the task fall back to the default icon.
     */
    private String lastCover = null;
    private PlaylistHolder playlistHolder;
    private Intent notifIntent;
    private PendingIntent result;
    private TaskStackBuilder tStackBuilder;
    private NotificationManager mNotificationManager;
    private Bitmap icon;
    private Bitmap lastCoverBmp;
    private Notification.Builder builder;
    private Notification notif;
    private Intent response;
    private Intent bufferIntent;
    private Intent durIntent;
    private SharedPreferences pref;
    /**
     * One-shot watchdog armed after prepareAsync; stopTimeoutTask cancels it at the start of the
     * next play.
     */
    private Timer mTimeoutTimer;
    private TimerTask mTimeoutTask;
    private String slash = "/";
    /**
     * Suffix for downloaded file names that are rebuilt from artist and title when a download's
     * Uri is a tree path.
     */
    private String type_download = ".mp3";
    private String type_cache = ".frogo";
    private Helper helper;
    /**
     * Registered for headset plug broadcasts in onCreate and unregistered in onDestroy.
     */
    private RemoteControlReceiver headsetStateReceiver;
    private AudioManager mAudioManager;
    /**
     * Doubles as the "session already built" test in onStartCommand.
     */
    private MediaSessionManager m_objMediaSessionManager;
    private MediaSession m_objMediaSession;
    /** A pause asked for while a track loads, carried out by onPrepared. */
    private boolean pauseWhenPrepared;
    /** Blocked items skipped in a row; a whole round of them ends the skipping. */
    private int blockedSkips;
    /**
     * Created anew on each showNotification call on Android O and later.
     */
    private NotificationChannel mChannel;

    /**
     * A loss (any value of zero or less) pauses playback and uses the isPlaying field to remember
     * that music was playing. A gain resumes only when nothing plays now and that flag is set.
     * Example: playing, then -1 leads to pauseMusic with the flag true; then 1, with the player
     * paused, leads to resumeMusic. The static isPlaying() reads the player, while the field is
     * only this memory.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        try {
            if (focusChange <= 0) {
                if (isPlaying()) {
                    pauseMusic();
                    isPlaying = true;
                } else {
                    isPlaying = false;
                }
            } else {
                if (!isPlaying()) {
                    if (isPlaying) {
                        resumeMusic();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lazily makes a plain object with new. That object never goes through onCreate, so it holds
     * no helper, preferences or player of its own; it is only useful for the start helpers.
     */
    public static MusicService getInstance() {
        if (musicService == null) {
            musicService = new MusicService();
        }
        return musicService;
    }

    /**
     * Keeps the first context seen, then sends MP_PLAY with the item. On O and later the service
     * is started as a foreground service, and play's showNotification leads to startForeground
     * through LoadImageAsync.
     */
    public void startMusicService(Context context, MusicItem musicItem) {
        if (MusicService.context == null) {
            MusicService.context = context;
        }
        Intent startIntent = new Intent(context, MusicService.class);
        startIntent.putExtra("command", Event.MP_PLAY);
        startIntent.putExtra("audio", musicItem);
        startIntent.setAction("start_action");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(startIntent);
        } else {
            context.getApplicationContext().startService(startIntent);
        }
    }

    /**
     * The intent carries extras, so onStartCommand takes the extras branch and acts on MP_PAUSE.
     * The "stop_action" action matters only for intents without extras.
     */
    public void pauseMusicService(Context context) {
        if (MusicService.context == null) {
            MusicService.context = context;
        }
        Intent startIntent = new Intent(context, MusicService.class);
        startIntent.putExtra("command", Event.MP_PAUSE);
        startIntent.setAction("stop_action");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(startIntent);
        } else {
            context.getApplicationContext().startService(startIntent);
        }
    }

    /**
     * Sends MP_RESUME with no audio extra, so the service keeps the item it already holds.
     */
    public void resumeMusicService(Context context) {
        if (MusicService.context == null) {
            MusicService.context = context;
        }
        Intent startIntent = new Intent(context, MusicService.class);
        startIntent.putExtra("command", Event.MP_RESUME);
        startIntent.setAction("start_action");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(startIntent);
        } else {
            context.getApplicationContext().startService(startIntent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // helper and pref are only set if a start helper has already stored the static context.
        // Otherwise they stay null here.
        if (helper == null) {
            if (context != null) {
                helper = Helper.getInstance(context);
            }
        }
        if (pref == null) {
            if (context != null) {
                pref = PreferenceManager.getDefaultSharedPreferences(context);
            }
        }
        headsetStateReceiver = new RemoteControlReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        ComponentName myEventReceiver = new ComponentName(this, RemoteControlReceiver.class);
        // Legacy media-button routing to RemoteControlReceiver, undone in onDestroy.
        if (audio != null) {
            audio.registerMediaButtonEventReceiver(myEventReceiver);
        }
        registerReceiver(headsetStateReceiver, intentFilter);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null) {
            // Focus is requested on service creation and again whenever playback starts, and
            // abandoned in onDestroy.
            mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isServiceRunning = true;
        if (intent != null) {
            if (intent.getExtras() != null) {
                try {
                    event = (Event) intent.getSerializableExtra("command");
                    // Pause and resume carry no audio, so they keep the item already here.
                    if (intent.hasExtra("audio")) musicItem = intent.getParcelableExtra("audio");
                    // initMediaSessions reads musicItem's title and artist, so it must run after
                    // musicItem is taken from the intent, and only once there is one.
                    if (m_objMediaSessionManager == null && musicItem != null) {
                        initMediaSessions();
                    }
                    if (event.equals(Event.MP_PLAY)) {
                        // While paused, a play request for the same id as PlaylistHolder's last
                        // playing item continues from the paused position. Any other item restarts
                        // loading through checkMusic.
                        if (isPaused) {
                            if (musicItem.get_id() == PlaylistHolder.getInstance(MusicService.context).getLastPlaying().get_id()) {
                                resumeMusic();
                            } else {
                                checkMusic(musicItem, "play_action");
                            }
                        } else {
                            checkMusic(musicItem, "play_action");
                        }
                    } else if (event.equals(Event.MP_STOP)) {
                        killMusicService();
                    } else if (event.equals(Event.MP_PAUSE)) {
                        // A pause arriving while nothing is playing is ignored here. This includes
                        // a track still preparing, because MediaPlayer.isPlaying is false until
                        // start.
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            pauseMusic();
                        }
                    } else if (event.equals(Event.MP_RESUME)) {
                        resumeMusic();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Bare actions from the notification buttons built by retreivePlaybackAction.
                if (intent.getAction() != null) {
                    if (intent.getAction().equals("prev_action")) {
                        playPrevious();
                    } else if (intent.getAction().equals("play_action")) {
                        // The single play/pause button toggles on the player's real state.
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            pauseMusic();
                        } else {
                            resumeMusic();
                        }
                    } else if (intent.getAction().equals("next_action")) {
                        playNext();
                    } else if (intent.getAction().equals("stop_action")) {
                        killMusicService();
                    }
                }
            }
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Removes the notification and leaves the foreground state, but keeps the player and service
     * alive. Clearing builder makes the next showNotification build a fresh one.
     */
    private void killMusicService() {
        isServiceRunning = false;
        builder = null;
        pauseMusic();
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A newly bound client is told the current state at once. The "audio" extra is overwritten
        // with PlaylistHolder's playing item, or failing that its last item. Position ticks then
        // start through setDuration.
        if (PlaylistHolder.getInstance(context) != null) {
            if (isLoading) {
                response = new Intent("action_audio")
                        .putExtra("service_command", Event.MP_PREPARING)
                        .putExtra("audio", musicItem)
                        .putExtra("is_paused", isPaused);
            } else {
                response = new Intent("action_audio")
                        .putExtra("service_command", Event.MP_PREPARED)
                        .putExtra("audio", musicItem)
                        .putExtra("is_paused", isPaused);
            }
            if (PlaylistHolder.getInstance(context).getItemPlaying() != null) {
                response.putExtra("audio", PlaylistHolder.getInstance(context).getItemPlaying());
            } else if (PlaylistHolder.getInstance(context).getLastPlaying() != null) {
                response.putExtra("audio", PlaylistHolder.getInstance(context).getLastPlaying());
            }
            sendBroadcast(response);
            setDuration();
        }
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        // Same state report as onBind, plus is_loading, for a client that binds again after
        // onUnbind returned true.
        if (PlaylistHolder.getInstance(context) != null) {
            if (isLoading) {
                response = new Intent("action_audio")
                        .putExtra("service_command", Event.MP_PREPARING)
                        .putExtra("is_paused", isPaused)
                        .putExtra("audio", musicItem)
                        .putExtra("is_loading", isLoading);
            } else {
                response = new Intent("action_audio")
                        .putExtra("service_command", Event.MP_PREPARED)
                        .putExtra("is_paused", isPaused)
                        .putExtra("audio", musicItem)
                        .putExtra("is_loading", isLoading);
            }
            if (PlaylistHolder.getInstance(context).getItemPlaying() != null) {
                response.putExtra("audio", PlaylistHolder.getInstance(context).getItemPlaying());
            } else if (PlaylistHolder.getInstance(context).getLastPlaying() != null) {
                response.putExtra("audio", PlaylistHolder.getInstance(context).getLastPlaying());
            }
            sendBroadcast(response);
            setDuration();
        }
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stops the position ticks, since no client is bound, and sends one final state broadcast.
        // Returning true asks the system to call onRebind for the next bind.
        finishTimer();
        if (isLoading) {
            response = new Intent("action_audio")
                    .putExtra("service_command", Event.MP_PREPARING)
                    .putExtra("is_paused", isPaused)
                    .putExtra("audio", musicItem)
                    .putExtra("is_loading", isLoading);
        } else {
            response = new Intent("action_audio")
                    .putExtra("service_command", Event.MP_PREPARED)
                    .putExtra("is_paused", isPaused)
                    .putExtra("audio", musicItem)
                    .putExtra("is_loading", isLoading);
        }
        sendBroadcast(response);
        return true;
    }

    private void setDuration() {
        // Cancels any earlier tick timer, then schedules a task with no delay every 10 ms, so
        // about 100 MP_TICK broadcasts a second. The task runs on the Timer thread, which is why
        // getCurrentPosition is synchronized.
        finishTimer();
        timer = new Timer();
        tTask = new TimerTask() {
            @Override
            public void run() {
                durIntent = new Intent("action_audio");
                durIntent
                        .putExtra("service_command", Event.MP_TICK)
                        .putExtra("playing_ms", getCurrentPosition())
                        .putExtra("is_paused", isPaused);
                sendBroadcast(durIntent);
            }
        };
        timer.schedule(tTask, 0, 10);
    }

    private void setBufferPosition() {
        if (mediaPlayer != null) {
            // The percent is turned into milliseconds from the item's duration string, read as
            // seconds. Example: duration "240" and percent 50 gives 240 * 1000 = 240000, then * 50
            // = 12000000, then / 100 = 120000 ms. Multiplying before dividing keeps integer
            // precision.
            mediaPlayer.setOnBufferingUpdateListener((player, percent) -> {
                int bufferMs;
                bufferIntent = new Intent("action_audio");
                if (PlaylistHolder.getInstance(context).getItemPlaying() != null) {
                    bufferMs = Integer.parseInt(PlaylistHolder.getInstance(context).getItemPlaying().getDuration()) * 1000 * percent / 100;
                } else if (PlaylistHolder.getInstance(context).getLastPlaying() != null) {
                    bufferMs = Integer.parseInt(PlaylistHolder.getInstance(context).getLastPlaying().getDuration()) * 1000 * percent / 100;
                } else {
                    bufferMs = 0;
                }
                bufferIntent.putExtra("service_command", Event.MP_BUFFER)
                        .putExtra("buffer_ms", bufferMs)
                        .putExtra("is_paused", isPaused);
                sendBroadcast(bufferIntent);
            });
        }
    }

    private void finishTimer() {
        // A cancelled Timer cannot be reused, so setDuration always makes a new one. purge drops
        // the cancelled task from the queue.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    @Override
    public void onDestroy() {
        // The player is released before the receivers and the session. Focus is given back last.
        releaseMP();
        unregisterReceiver(headsetStateReceiver);
        if (m_objMediaSession != null) m_objMediaSession.release();
        mAudioManager.unregisterMediaButtonEventReceiver(new ComponentName(this, RemoteControlReceiver.class));
        mAudioManager.abandonAudioFocus(this);
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion after an error, so a failed track
        // moves on according to the repeat setting.
        return false;
    }

    public void checkMusic(MusicItem musicItem, String action) {
        // The item becomes PlaylistHolder's playing item before any other check, even if it is
        // blocked and about to be skipped.
        PlaylistHolder.getInstance(context).setItemPlaying(musicItem);
        if (musicItem.isBlock()) {
            // A blocked item is skipped in the direction of travel, at most once round the list,
            // so a list of blocked items ends. With "play_action" nothing plays.
            if (++blockedSkips > PlaylistHolder.getInstance(context).getPlaylist().size()) {
                blockedSkips = 0;
                return;
            }
            if (action.equals("next_action")) {
                playNext();
                return;
            } else if (action.equals("prev_action")) {
                playPrevious();
                return;
            }
            return;
        }
        // A playable item ends any run of skips, so the next blocked run gets a full round again.
        blockedSkips = 0;
        // Only an https URL goes straight to play. An item without one plays if it has a Uri or a
        // cache name, and otherwise its URL is fetched first.
        if (musicItem.getUrl() != null && musicItem.getUrl().startsWith("https://")) {
            play(musicItem);
        } else {
            if ((musicItem.getUri() == null || musicItem.getUri().equals("")) &&
                    (musicItem.getCacheName() == null || musicItem.getCacheName().equals(""))) {
                updateUrlAndPlay(musicItem, action);
            } else {
                play(musicItem);
            }
        }
    }

    private void updateUrlAndPlay(MusicItem musicItem, String action) {
        // Asks ApiUtils for fresh audio data using the stored ACCESS_TOKEN, or "NA" when there is
        // none. Success plays the returned item. Failure does nothing, so playback stays as it
        // was.
        ApiUtils.getInstance(this).getAudioData(musicItem, PreferenceManager.getDefaultSharedPreferences(this).
                getString("ACCESS_TOKEN", "NA"), new OnAudioUrlUpdateListener() {
            @Override
            public void onSuccess(MusicItem item) {
                play(item);
            }

            @Override
            public void onFailed() {

            }
        });
    }

    private void play(MusicItem musicItem) {
        // The steps run in a fixed order. First the item is stored, the UI is told loading has
        // begun and the notification shown. Then loading state is set, the old watchdog stopped
        // and the player reset. After that the source is chosen, and last comes prepareAsync with
        // a new watchdog.
        this.musicItem = musicItem;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        playlistHolder = PlaylistHolder.getInstance(context);
        response = new Intent("action_audio");
        // Sent before isLoading is set below, so is_loading here carries the value from before
        // this call.
        response.putExtra("service_command", Event.MP_PREPARING)
                .putExtra("buffer_ms", 0)
                .putExtra("audio", musicItem)
                .putExtra("is_paused", isPaused)
                .putExtra("is_loading", isLoading);
        sendBroadcast(response);
        // Shown before preparation, so a foreground start requested through startForegroundService
        // is followed soon by startForeground.
        showNotification(true, true);
        try {
            // Helper.deleteDir is handed the app's cache directory on every play. Any exception is
            // ignored so loading carries on.
            Helper.deleteDir(getCacheDir());
        } catch (Exception ignored) {
        }
        isLoading = true;
        pauseWhenPrepared = false;
        stopTimeoutTask();
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        try {
            // reset returns a used player to the idle state, where setDataSource is allowed; a new
            // player is already idle.
            mediaPlayer.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        int id = mediaPlayer.getAudioSessionId();
        // The player's audio session id is stored in preferences under "audio_session_id" for
        // other readers.
        pref.edit().putInt("audio_session_id", id).apply();
        if (musicItem != null) {
            try {
                // Items outside the downloads section first look for a cached file. Its path is
                // built from the cache folder and cache name under either the removable SD card or
                // external storage, as the "use_sd_card" preference says. Only when the file is
                // absent is the network URL used.
                if (musicItem.getSection() != Constant.SECTION_DOWNLOADS) {
                    File cache = null;
                    if (pref.getBoolean("use_sd_card", false)) {
                        cache = new File(helper.getRemovableSdCardPath() + "/.VK Player"
                                + slash + musicItem.getCacheFolder() + slash + musicItem.getCacheName());
                    } else {
                        cache = new File(Environment.getExternalStorageDirectory().toString() + "/.VK Player"
                                + slash + musicItem.getCacheFolder() + slash
                                + musicItem.getCacheName());
                    }
                    if (!cache.exists()) {
                        if (helper.isNetworkReady()) {
                            // With no URL no source is set. prepareAsync on an idle player then
                            // throws IllegalStateException, and the catch below releases the
                            // player and moves to the next item.
                            if (musicItem.getUrl() != null) {
                                mediaPlayer.setDataSource(musicItem.getUrl());
                            }
                        } else {
                            helper.showToast(context.getResources().getString(R.string.message_network), 2);
                            // Without network the method returns here. Nothing is prepared, no
                            // watchdog is armed, and isLoading stays true.
                            return;
                        }
                    } else {
                        mediaPlayer.setDataSource(cache.getAbsolutePath());
                    }
                } else {
                    // A download whose Uri starts with "/tree" is played from a path rebuilt from
                    // the "file_path" preference. Example: artist "A" and title "B" give file_path
                    // followed by "/A - B.mp3".
                    if (musicItem.getUri().startsWith("/tree")) {
                        String path = "/" + musicItem.getArtist() + " - " + musicItem.getTitle() + type_download;
                        String pth = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                .getString("file_path", "/VK Player");
                        Uri uri = Uri.parse(pth + path);
                        mediaPlayer.setDataSource(getApplicationContext(), uri);
                    } else {
                        mediaPlayer.setDataSource(getApplicationContext(),
                                Uri.parse(musicItem.getUri()));
                    }
                }
            } catch (Exception e) {
                // Source failures are only logged; prepareAsync still runs and decides what
                // happens next.
                e.printStackTrace();
            }
        }
        // A new buffering listener is installed for each track on the reset player.
        setBufferPosition();
        if (mediaPlayer != null) {
            try {
                // prepareAsync returns at once. Either onPrepared starts playback, or after 10000
                // ms the watchdog skips the track.
                mediaPlayer.prepareAsync();
                startTimeoutTask();
            } catch (Exception e) {
                e.printStackTrace();
                releaseMP();
                playNext();
            }
        }
    }

    private void stopTimeoutTask() {
        // A cancelled timer stays referenced, but it can no longer fire.
        if (mTimeoutTimer != null) {
            mTimeoutTimer.cancel();
            mTimeoutTimer.purge();
        }
    }

    private void startTimeoutTask() {
        // Each call creates a fresh Timer and a one-shot task. On timeout the player is released,
        // the next item is loaded and a slow-connection toast is shown.
        mTimeoutTimer = new Timer();
        mTimeoutTask = new TimerTask() {
            public void run() {
                // isLoading is cleared by onPrepared, so this acts only when preparation took
                // longer than 10000 ms. It runs on the Timer thread and hands the work to the main
                // thread, where the player is used.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (isLoading) {
                        releaseMP();
                        playNext();
                        helper.showToast(getString(R.string.message_low_internet), 1);
                    }
                });
            }
        };
        mTimeoutTimer.schedule(mTimeoutTask, 10000);
    }

    public static boolean isPlaying() {
        // False when there is no player, and also when the player is in a state where isPlaying
        // throws IllegalStateException.
        if (mediaPlayer == null) {
            return false;
        } else {
            try {
                return mediaPlayer.isPlaying();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    public void pauseMusic() {
        // musicItem is first refreshed from PlaylistHolder, preferring its last playing item over
        // its playing item, so the pause broadcast and notification name that track.
        playlistHolder = PlaylistHolder.getInstance(context);
        if (playlistHolder != null) {
            MusicItem last = playlistHolder.getLastPlaying();
            MusicItem playing = playlistHolder.getItemPlaying();
            if (last != null) {
                musicItem = last;
            } else {
                if (playing != null) {
                    musicItem = playing;
                }
            }
            // No player means nothing to pause, and no state is changed.
            if (mediaPlayer == null) {
                return;
            }
            // pause waits while loading because MediaPlayer rejects pause in the preparing state;
            // onPrepared then pauses, and isPaused stays unchanged until it does.
            if (!isLoading) {
                mediaPlayer.pause();
                isPaused = true;
                playlistHolder.setPaused();
                showNotification(false, false);
                sendBroadcast(new Intent("action_audio")
                        .putExtra("service_command", Event.MP_PAUSE)
                        .putExtra("audio", musicItem)
                        .putExtra("is_paused", isPaused));
            } else pauseWhenPrepared = true;
        }
    }

    public void resumeMusic() {
        try {
            // With no player, for example after releaseMP, resume reloads PlaylistHolder's last
            // item from the start through checkMusic.
            MusicItem last = PlaylistHolder.getInstance(context).getLastPlaying();

            if (mediaPlayer == null) {
                if (last != null) {
                    checkMusic(last, "play_action");
                }
            } else {
                // Starts only from a paused, prepared player; in any other state nothing happens
                // but a pause waiting for the load is dropped.
                pauseWhenPrepared = false;
                if (isPaused && !isLoading) {
                    if (mAudioManager != null)
                        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                    mediaPlayer.start();
                    isPaused = false;
                    // The last item becomes the playing item again, which also feeds the
                    // notification title when musicItem is null.
                    PlaylistHolder.getInstance(context).setItemPlaying(last);
                    showNotification(true, true);
                    sendBroadcast(new Intent("action_audio")
                            .putExtra("service_command", Event.MP_RESUME)
                            .putExtra("audio", musicItem)
                            .putExtra("is_paused", isPaused));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopMusic() {
        // Stops only a playing player and does not release it. The broadcast always reports
        // MP_STOP with is_loading true, and PlaylistHolder is marked stopped.
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        sendBroadcast(response = new Intent("action_audio")
                .putExtra("service_command", Event.MP_STOP)
                .putExtra("is_loading", true));
        PlaylistHolder playlistHolder = PlaylistHolder.getInstance(context);
        if (playlistHolder != null) {
            playlistHolder.setStopped();
        }
    }

    public void releaseMP() {
        // Also stops the tick timer. mediaPlayer becomes null only when release succeeds, and the
        // next play then creates a new player.
        if (mediaPlayer != null) {
            try {
                finishTimer();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean playNext() {
        // Moves one past PlaylistHolder's current index and wraps to the start. Example: five
        // items at index 4 gives 5, which is not below 5, so item 0. It returns false only for a
        // missing or empty playlist.
        Log.e(TAG, "playNext:");
        playlistHolder = PlaylistHolder.getInstance(context);
        if (playlistHolder == null || playlistHolder.getPlaylist().size() == 0) {
            return false;
        }
        currentPlaying = playlistHolder.getCurrentPlaying();
        if ((currentPlaying + 1) < playlistHolder.getPlaylist().size()) {
            next = playlistHolder.getPlaylist().get(currentPlaying + 1);
        } else {
            next = playlistHolder.getPlaylist().get(0);
        }
        checkMusic(next, "next_action");
        return true;
    }

    public void playHere(int here) {
        // The argument is a position in milliseconds; without a player the call is ignored.
        Log.e(TAG, "playHere: " + here);
        if (mediaPlayer != null)
            mediaPlayer.seekTo(here);
    }

    public boolean playPrevious() {
        // More than 3000 ms into a track just rewinds it. Because getCurrentPosition returns 0
        // without a player, the seek there always has one. Otherwise it steps back with
        // wrap-around: index 0 in five items selects index 4.
        Log.e(TAG, "playPrevious:");
        if (getCurrentPosition() > 3000) {
            mediaPlayer.seekTo(0);
            return false;
        }
        playlistHolder = PlaylistHolder.getInstance(context);
        if (playlistHolder == null || playlistHolder.getPlaylist().size() == 0) {
            return false;
        }
        currentPlaying = playlistHolder.getCurrentPlaying();
        if ((currentPlaying - 1) >= 0 && currentPlaying <= playlistHolder.getPlaylist().size()) {
            prev = playlistHolder.getPlaylist().get(currentPlaying - 1);
        } else {
            prev = playlistHolder.getPlaylist().get(playlistHolder.getPlaylist().size() - 1);
        }
        checkMusic(prev, "prev_action");
        return true;
    }

    /**
     * Reports a position only while playing, or while paused on a prepared track; loading, stopped
     * or missing players read as 0. The Timer thread and the main thread both call it, and
     * synchronized serialises those calls.
     */
    public synchronized int getCurrentPosition() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            return mediaPlayer.getCurrentPosition();
        } else {
            if (mediaPlayer != null && isPaused && !isLoading) {
                return mediaPlayer.getCurrentPosition();
            }
        }
        return 0;
    }

    /**
     * Loads the cover on a pool thread and puts it on the shared builder as the large icon. On the
     * main thread it then posts the notification and enters or leaves the foreground state.
     */
    private class LoadImageAsync extends AsyncTask {

        private boolean isOngoing;
        private String newCover;
        private MusicItem musicItem;

        public LoadImageAsync(MusicItem musicItem, boolean ongoing) {
            this.isOngoing = ongoing;
            if (musicItem != null) {
                this.musicItem = musicItem;
                this.newCover = musicItem.getImage();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The net effect is that lastCover becomes the item's image URL whenever that URL is
            // non-null. It is cleared when the image is null or the literal text "null", which
            // sends the download to the fallback icon.
            if (lastCover == null && newCover != null) {
                lastCover = newCover;
            }
            if (lastCover != null && newCover != null) {
                if (!lastCover.equals(newCover)) {
                    lastCover = newCover;
                }
            }
            if (musicItem != null && musicItem.getImage() != null && musicItem.getImage().equals("null")) {
                lastCover = null;
            }
            if (musicItem != null && musicItem.getImage() == null) {
                lastCover = null;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // An IOException while opening or reading the cover URL leaves the default icon in
            // place.
            try {
                InputStream in = new URL(lastCover).openStream();
                lastCoverBmp = BitmapFactory.decodeStream(in);
                in.close();
                builder.setLargeIcon(lastCoverBmp);
            } catch (IOException e) {
                builder.setLargeIcon(icon);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Runs on the main thread. builder is the one most recently made by showNotification.
            notif = builder.build();
            // NOTIFICATION_PLAYER_ID is used for both notify and startForeground, so both refer to one
            // notification.
            mNotificationManager.notify(Constant.NOTIFICATION_PLAYER_ID, notif);
            // Ongoing notifications (play and resume) keep the service in the foreground. A pause
            // calls stopForeground(false), which leaves the notification shown but lets the
            // service leave the foreground.
            if (isOngoing) {
                startForeground(Constant.NOTIFICATION_PLAYER_ID, notif);
            } else {
                stopForeground(false);
            }
        }
    }

    private void showNotification(boolean isPlaying, boolean isOngoing) {
        // The content PendingIntent, the notification manager and the default icon are built once
        // and reused while all three are present. The intent opens PlayerActivity on top of its
        // parent stack.
        if (icon == null || notifIntent == null || result == null) {
            notifIntent = new Intent(this, PlayerActivity.class);
            notifIntent.setAction("main");
            tStackBuilder = TaskStackBuilder.create(this);
            tStackBuilder.addParentStack(PlayerActivity.class);
            tStackBuilder.addNextIntent(notifIntent);
            result = tStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_def_item);
        }
        // Title and artist come from musicItem, or from PlaylistHolder's playing item when
        // musicItem is null. The three buttons are prev, play/pause and next, in that order.
        builder = new Notification.Builder(this)
                .setContentIntent(result)
                .setSmallIcon(R.drawable.note)
                .setOngoing(isOngoing)
                .setLargeIcon(icon)
                .setContentTitle(musicItem == null ? playlistHolder.getItemPlaying().getTitle() : musicItem.getTitle())
                .setContentText(musicItem == null ? playlistHolder.getItemPlaying().getArtist() : musicItem.getArtist())
                .addAction(R.drawable.notif_prev, "prev", retreivePlaybackAction(3))
                .addAction(isPlaying ? R.drawable.notif_pause : R.drawable.notif_play, isPlaying ? "pause" : "play",
                        retreivePlaybackAction(1))
                .addAction(R.drawable.notif_next, "next", retreivePlaybackAction(2));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel has low importance, so playback updates do not make sound. Creating it
            // on each call re-registers the same id.
            mChannel = new NotificationChannel(
                    "channel_player",
                    Constant.NOTIFICATION_CHANNEL_PLAYER_NAME,
                    NotificationManager.IMPORTANCE_LOW);
            builder.setChannelId("channel_player");
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
            builder.setColorized(true);
        } else {
            // Priority -1 is the pre-O equivalent of low importance.
            builder.setPriority(-1);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.setShowWhen(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Notification.MediaStyle style = new Notification.MediaStyle();
            // Indices 0, 1 and 2 refer to the three actions in the order they were added, so all
            // of them appear in the compact view.
            style.setShowActionsInCompactView(0, 1, 2);
            // The session is built on demand here, because the MediaStyle needs its token.
            if (m_objMediaSession == null) initMediaSessions();
            style.setMediaSession(m_objMediaSession.getSessionToken());
            builder.setStyle(style);
        }
        // The session's metadata and playback state are refreshed before the notification is
        // posted by the image task.
        updateMediaSession(isPlaying);
        new LoadImageAsync(musicItem, isOngoing).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // 1 = play/pause, 2 = next, 3 = previous, 4 = stop
    private PendingIntent retreivePlaybackAction(int which) {
        // Each intent has only an action and an explicit component, with no extras, so
        // onStartCommand handles it in its bare-action branch. The request code equals the button
        // number, and flags are 0.
        Intent action;
        PendingIntent pendingIntent = null;
        final ComponentName serviceName = new ComponentName(this, MusicService.class);
        switch (which) {
            case 1:
                action = new Intent("play_action");
                action.setComponent(serviceName);
                pendingIntent = PendingIntent.getService(this, 1, action, 0);
                break;
            case 2:
                action = new Intent("next_action");
                action.setComponent(serviceName);
                pendingIntent = PendingIntent.getService(this, 2, action, 0);
                break;
            case 3:
                action = new Intent("prev_action");
                action.setComponent(serviceName);
                pendingIntent = PendingIntent.getService(this, 3, action, 0);
                break;
            case 4:
                action = new Intent("stop_action");
                action.setComponent(serviceName);
                pendingIntent = PendingIntent.getService(this, 4, action, 0);
                break;
            default:
                break;
        }
        return pendingIntent;
    }

    /**
     * Reflects onStartCommand and killMusicService only; it is not tied to the service's actual
     * lifecycle.
     */
    public static boolean isServiceRunning() {
        return isServiceRunning;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Starts as soon as the player is ready. Clearing isLoading also turns the pending
        // watchdog into a no-op. Focus is asked for again, as a permanent loss gave it up.
        if (mAudioManager != null)
            mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        isLoading = false;
        // The broadcast carries the item given to play. is_paused reports the flag as it stands,
        // because this method does not change it.
        response = new Intent("action_audio");
        response.putExtra("service_command", Event.MP_PREPARED)
                .putExtra("is_paused", isPaused)
                .putExtra("audio", musicItem);
        sendBroadcast(response);
        // A pause or stop asked for while loading takes effect now.
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            pauseMusic();
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        playlistHolder = PlaylistHolder.getInstance(context);
        int repeat = PreferenceManager.getDefaultSharedPreferences(context).getInt("repeat_state", -1);
        int max = playlistHolder.getPlaylist().size() - 1;
        // An empty playlist just pauses.
        if (max < 0) {
            pauseMusic();
            return;
        }
        MusicItem endItem = playlistHolder.getPlaylist().get(max);
        MusicItem playing = playlistHolder.getItemPlaying();
        if (repeat == 1) {
            if (playing != null)
                checkMusic(playing, "play_action");
        } else if (repeat == -1) {
            // Example: four items, and the finished one has the same id as item 3. The player is
            // paused and rewound to 0 instead of wrapping round to item 0.
            if (playing != null && playing.get_id() == endItem.get_id()) {
                pauseMusic();
                mediaPlayer.seekTo(0);
            } else {
                playNext();
            }
        } else if (repeat == 0) {
            playNext();
        }
    }

    /**
     * Runs only on Lollipop and later. It builds an active session that handles media buttons and
     * transport controls, with the current item's title and artist and the default art. Its
     * callbacks route play, pause, next and previous to this service's methods. It needs musicItem
     * to be non-null.
     */
    private void initMediaSessions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            m_objMediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            m_objMediaSession = new MediaSession(getApplicationContext(), "sample session");
            m_objMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, musicItem.getTitle());
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, musicItem.getArtist());
            metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART,
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_def_item));
            m_objMediaSession.setMetadata(metadataBuilder.build());
            PlaybackState.Builder state = new PlaybackState.Builder();
            state.setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE |
                    PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT |
                    PlaybackState.ACTION_SKIP_TO_PREVIOUS);
            try {
                // Without a player no state is set. Otherwise the state follows the player's real
                // playing flag.
                if (mediaPlayer != null) {
                    state.setState(mediaPlayer.isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                            PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            m_objMediaSession.setPlaybackState(state.build());
            m_objMediaSession.setActive(true);
            m_objMediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public void onPlay() {
                    super.onPlay();
                    try {
                        resumeMusic();
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onPause() {
                    super.onPause();
                    try {
                        pauseMusic();
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();
                    try {
                        // Skips are posted 100 ms later on the calling thread's looper rather than
                        // run inside the callback.
                        new Handler().postDelayed(() -> {
                            playNext();
                        }, 100);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();
                    try {
                        new Handler().postDelayed(() -> {
                            playPrevious();
                        }, 100);
                    } catch (Exception e) {
                    }
                }

                // Only the default handling runs, so a session stop command does not touch
                // playback.
                @Override
                public void onStop() {
                    super.onStop();
                }
            });
        }
    }

    /**
     * Repeats the metadata and actions from initMediaSessions, but the playing state comes from
     * the argument rather than the player. m_objMediaSession must exist on Lollipop and later, and
     * showNotification ensures that before calling.
     */
    void updateMediaSession(boolean isPlaying) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            m_objMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, musicItem == null ? playlistHolder.getItemPlaying().getTitle() : musicItem.getTitle());
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, musicItem == null ? playlistHolder.getItemPlaying().getArtist() : musicItem.getArtist());
            metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART,
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_def_item));
            m_objMediaSession.setMetadata(metadataBuilder.build());
            PlaybackState.Builder state = new PlaybackState.Builder();
            state.setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE |
                    PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT |
                    PlaybackState.ACTION_SKIP_TO_PREVIOUS);
            try {
                if (mediaPlayer != null) {
                    state.setState(isPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                            PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            m_objMediaSession.setPlaybackState(state.build());
            m_objMediaSession.setActive(true);
        }
    }

    /**
     * Bound clients get the running service itself and call its public methods directly.
     */
    public class MusicServiceBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }
}
