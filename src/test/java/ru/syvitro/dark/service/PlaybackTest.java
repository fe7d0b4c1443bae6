/*
 * Robolectric tests of music playback. Setup signs in, opens the screen holding the rv_my_music
 * list, and registers a receiver that records every Event carried by action_audio broadcasts.
 * Tests drive playback by tapping rows, using the player screen, sending notification actions and
 * media-button broadcasts, and calling the service directly. They check the recorded event order
 * and MusicService.isPlaying(). Service starts caused by these actions are passed to MusicService
 * through deliver(), which keeps one controller in the service field. The player screen is bound
 * to that same running service, and static state of MusicService and PlaylistHolder is cleared
 * before each test.
 */
package ru.syvitro.dark.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bullhead.equalizer.EqualizerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import ru.syvitro.dark.Device;
import ru.syvitro.dark.R;
import ru.syvitro.dark.SignedIn;
import ru.syvitro.dark.helper.Event;
import ru.syvitro.dark.holder.PlaylistHolder;
import ru.syvitro.dark.activity.PlayerActivity;
import ru.syvitro.dark.main.MainActivity;
import ru.syvitro.dark.model.MusicItem;
import ru.syvitro.dark.receiver.RemoteControlReceiver;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class PlaybackTest {

    /**
     * Events in the order they were received. Tests that care only about later events clear it
     * first, then compare positions with indexOf and lastIndexOf.
     */
    private final List<Event> heard = new ArrayList<>();
    /**
     * Null until the first deliver(). Each later delivery replaces it with the controller that
     * Device.deliverStarts returns, and service.get() is the running MusicService used for binding
     * and for direct calls.
     */
    private ServiceController<MusicService> service;
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void openMyMusic() throws Exception {
        SignedIn.asIvan();
        // the service keeps its first caller and player in static fields: a new phone has none
        ReflectionHelpers.setStaticField(MusicService.class, "context", null);
        ReflectionHelpers.setStaticField(MusicService.class, "musicService", null);
        ReflectionHelpers.setStaticField(MusicService.class, "mediaPlayer", null);
        ReflectionHelpers.setStaticField(PlaylistHolder.class, "playlistHolder", null);
        // the device's part: every audio file the stand-in serves can be played
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        // Registered on the application, so it hears events whatever screen is open. The cast
        // means a broadcast on this action must carry an Event, or no extra at all, which adds
        // null, under service_command.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add((Event) intent.getSerializableExtra("service_command"));
            }
        }, new IntentFilter("action_audio"));
        main = SignedIn.openTab(2);
        list = SignedIn.page(main).findViewById(R.id.rv_my_music);
        // Taps find rows by title, so setup holds until the loaded list contains the first track's
        // row.
        Device.waitFor(() -> String.join("\n", SignedIn.rows(list)).contains("Gruppa krovi"));
    }

    @After
    public void close() {
        SignedIn.closeScreens();
        Device.switchOff(service);
    }

    private MusicItem playing() {
        return PlaylistHolder.getInstance(main).getItemPlaying();
    }

    private void deliver() {
        // Robolectric records service starts instead of running them. This passes them to
        // MusicService, reusing the current controller, and it must follow every action that
        // starts the service.
        service = Device.deliverStarts(MusicService.class, service);
    }

    /** Plays the row and opens the player screen, bound to the service as the system binds it. */
    private PlayerActivity openPlayer(String title) {
        // The tap both starts the track and, through deliver(), creates the service that the
        // binding below needs.
        tap(title);
        Device.waitFor(MusicService::isPlaying);
        // Robolectric answers bindService for this component with the given binder, so a bind from
        // PlayerActivity gets the service that is already playing. Registering it before
        // buildActivity covers binds made during setup().
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(main, MusicService.class), service.get().onBind(new Intent(main, MusicService.class)));
        return Robolectric.buildActivity(PlayerActivity.class).setup().get();
    }

    private void tap(String title) {
        SignedIn.row(list, title).performClick();
        deliver();
    }

    @Test
    public void tappingATrackPlaysItWithItsNotification() throws Exception {
        tap("Gruppa krovi");
        Device.waitFor(() -> MusicService.isPlaying());
        // Passing heard as the message prints the recorded events when the check fails. Both
        // preparing and prepared must have been announced for the first track, 501.
        assertTrue(heard.toString(), heard.contains(Event.MP_PREPARING) && heard.contains(Event.MP_PREPARED));
        assertEquals("501", PlaylistHolder.getInstance(main).getItemPlaying().getId());

        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Device.waitFor(() -> notifications.getActiveNotifications().length > 0);
        Notification shown = notifications.getActiveNotifications()[0].getNotification();
        assertEquals("channel_player", shown.getChannelId());
        // The actions are expected in a fixed order: index 2 is the one sent below as next.
        assertEquals(3, shown.actions.length);

        // Tapping the row that is already playing toggles it: first a pause, then a resume, each
        // seen both as an event and in isPlaying().
        tap("Gruppa krovi");
        Device.waitFor(() -> heard.contains(Event.MP_PAUSE) && !MusicService.isPlaying());
        tap("Gruppa krovi");
        Device.waitFor(() -> heard.contains(Event.MP_RESUME) && MusicService.isPlaying());

        // the notification's "next" plays the following track
        shown.actions[2].actionIntent.send();
        // Sending the action's PendingIntent only requests a service start. The request reaches
        // the service once it is delivered here, and then 502, the row after 501, plays.
        service = Device.deliverStarts(MusicService.class, service);
        Device.waitFor(() -> "502".equals(PlaylistHolder.getInstance(main).getItemPlaying().getId())
                && MusicService.isPlaying());
    }

    @Test
    public void thePlayerScreenShowsTheTrackAndMovesThroughTheQueue() {
        PlayerActivity player = openPlayer("Gruppa krovi");
        TextView title = player.findViewById(R.id.player_title);
        Device.waitFor(() -> "Gruppa krovi".contentEquals(title.getText()));
        assertEquals("Kino", ((TextView) player.findViewById(R.id.player_artist)).getText().toString());
        // 04:45 is the track's listed length. The player reports 200000 ms, which would read
        // 03:20, so the checked value is not the player's duration.
        assertEquals("04:45", ((TextView) player.findViewById(R.id.all_duration)).getText().toString());
        TextView position = player.findViewById(R.id.current_duration);
        // Once playing, the position label moves off 00:00.
        Device.waitFor(() -> !"00:00".contentEquals(position.getText()));

        // touching the middle of the progress bar seeks there
        Device.touch(player.findViewById(R.id.sb_progress), 0.5f);
        MediaPlayer device = ReflectionHelpers.getStaticField(MusicService.class, "mediaPlayer");
        // The window brackets 142500 ms, half of the 285000 ms shown as 04:45, rather than 100000
        // ms, half of the player's 200000 ms.
        Device.waitFor(() -> device.getCurrentPosition() > 120000 && device.getCurrentPosition() < 165000);

        // a tap on the play/pause section pauses and plays, and so does the toggle in it
        player.findViewById(R.id.section_play_pause).performClick();
        Device.waitFor(() -> !MusicService.isPlaying());
        player.findViewById(R.id.section_play_pause).performClick();
        Device.waitFor(MusicService::isPlaying);
        ToggleButton playPause = player.findViewById(R.id.player_play_pause);
        Device.touch(playPause, 0.5f);
        Device.waitFor(() -> !MusicService.isPlaying());
        Device.touch(playPause, 0.5f);
        Device.waitFor(MusicService::isPlaying);

        player.findViewById(R.id.section_next).performClick();
        // Next moves to the second row and keeps playing; prev then returns to the first.
        Device.waitFor(() -> "Zvezda po imeni Solntse".contentEquals(title.getText()) && MusicService.isPlaying());
        player.findViewById(R.id.section_prev).performClick();
        Device.waitFor(() -> "Gruppa krovi".contentEquals(title.getText()));

        player.onBackPressed();
        // Back is expected to start MainActivity explicitly, not only finish the player.
        assertEquals(MainActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void volumeShuffleAndRepeatControls() {
        PlayerActivity player = openPlayer("Gruppa krovi");
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        player.findViewById(R.id.volume_zero).performClick();
        // The two buttons set STREAM_MUSIC to 0 and to its maximum in one step each.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        player.findViewById(R.id.volume_full).performClick();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(player);
        player.findViewById(R.id.section_shuffle).performClick();
        // One click from the unset state, read as 0, stores shuffle_state 1.
        assertEquals(1, prefs.getInt("shuffle_state", 0));
        PlaylistHolder queue = PlaylistHolder.getInstance(player);
        // the playing track keeps its place in the shuffled queue, and next plays the one after it
        assertEquals("501", queue.getPlaylist().get(queue.getCurrentPlaying()).getId());
        // The expected next id wraps to index 0 when the track is last. For example, with 3 tracks
        // and current index 2, (2 + 1) % 3 gives 0.
        String after = queue.getPlaylist().get((queue.getCurrentPlaying() + 1) % queue.getPlaylist().size()).getId();
        player.findViewById(R.id.section_next).performClick();
        Device.waitFor(() -> after.equals(playing().getId()));

        player.findViewById(R.id.section_repeat).performClick();
        // The default -1 makes an unwritten key fail. The first click stores 0 and the second
        // stores 1, the value the end-of-track test treats as repeat one.
        assertEquals(0, prefs.getInt("repeat_state", -1));
        player.findViewById(R.id.section_repeat).performClick();
        assertEquals(1, prefs.getInt("repeat_state", -1));
    }

    @Test
    public void theQueuePagePlaysTheTappedRow() {
        PlayerActivity player = openPlayer("Gruppa krovi");
        ViewPager pages = player.findViewById(R.id.viewPager);
        // Passing false switches pages without a scroll animation.
        pages.setCurrentItem(1, false);
        // The page's list exists only once the page is built, and has rows only once it is filled.
        // That is why both checks come before the row lookup.
        Device.waitFor(() -> player.findViewById(R.id.rv_search) != null && ((RecyclerView) player.findViewById(R.id.rv_search)).getChildCount() > 0);
        RecyclerView queue = player.findViewById(R.id.rv_search);
        SignedIn.row(queue, "Orbit bez sakhara").performClick();
        // The row tap requests a service start like any other tap, so it must be delivered.
        deliver();
        Device.waitFor(() -> "503".equals(playing().getId()) && MusicService.isPlaying());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatRule() {
        // Tracks of 1500 ms end during the wait, so end-of-track handling runs without any
        // seeking.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        tap("Gruppa krovi");
        // repeat off: the next track follows
        Device.waitFor(() -> "502".equals(playing().getId()) && MusicService.isPlaying());
        // repeat one: the same track again
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("repeat_state", 1).commit();
        // Clearing makes the check below see only events after repeat one was set.
        heard.clear();
        // This holds once a preparation has finished and another has begun after it, meaning at
        // least one track end under repeat one. The id staying 502 then shows the same track was
        // loaded again.
        Device.waitFor(() -> heard.contains(Event.MP_PREPARED) && heard.lastIndexOf(Event.MP_PREPARING) > heard.indexOf(Event.MP_PREPARED));
        assertEquals("502", playing().getId());
    }

    @Test
    public void mediaButtonsAndTheHeadsetActOnPlayback() {
        tap("Gruppa krovi");
        Device.waitFor(MusicService::isPlaying);
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        Device.waitFor(() -> "502".equals(playing().getId()) && MusicService.isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        Device.waitFor(() -> "501".equals(playing().getId()) && MusicService.isPlaying());
        // The headset hook is expected to toggle: it pauses the playing track, and MEDIA_PLAY then
        // resumes it.
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        Device.waitFor(() -> !MusicService.isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        Device.waitFor(MusicService::isPlaying);

        // A headset plug broadcast with state 0 means unplugged. Idling the main looper runs the
        // receivers, deliver() passes on any start they request, and playback must then be paused.
        main.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        deliver();
        Device.waitFor(() -> !MusicService.isPlaying());
    }

    @Test
    public void aPauseWhileTheNextTrackLoadsHoldsWhenItIsReady() {
        // A preparation delay of 1000 ms keeps the next track loading long enough for the pause
        // below to arrive before it is ready.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 1000));
        tap("Gruppa krovi");
        Device.waitFor(MusicService::isPlaying);
        heard.clear();
        // Called on the service directly, so no delivery is needed.
        service.get().playNext();
        Device.waitFor(() -> heard.contains(Event.MP_PREPARING));
        service.get().pauseMusic();
        // A pause event after the last prepared event shows the pause was applied once loading
        // finished. The player stays paused, with 502 as the last playing track.
        Device.waitFor(() -> heard.contains(Event.MP_PREPARED) && heard.lastIndexOf(Event.MP_PAUSE) > heard.lastIndexOf(Event.MP_PREPARED));
        assertFalse(MusicService.isPlaying());
        assertEquals("502", PlaylistHolder.getInstance(main).getLastPlaying().getId());
    }

    @Test
    public void skippingEndsOnAQueueOfBlockedTracksOrNone() {
        tap("Gruppa krovi");
        Device.waitFor(MusicService::isPlaying);
        // A copy of the queue with every item blocked. playNext() must return, and return true,
        // when no item can be played.
        List<MusicItem> blocked = new ArrayList<>(PlaylistHolder.getInstance(main).getPlaylist());
        for (MusicItem item : blocked) item.setBlock(true);
        PlaylistHolder.getInstance(main).setPlaylist(blocked);
        assertTrue(service.get().playNext());

        // With an empty queue, next and previous presses must leave the current playback running.
        PlaylistHolder.getInstance(main).setPlaylist(new ArrayList<>());
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertTrue(MusicService.isPlaying());
    }

    /** A media button press, as the system hands it to the app's receiver; presses 300 ms apart. */
    private void press(int keyCode) {
        // Waits until 400 ms of wall-clock time have passed before sending, so presses in a row
        // are spaced beyond 300 ms.
        long end = System.currentTimeMillis() + 400;
        Device.waitFor(() -> System.currentTimeMillis() > end);
        // setClass makes the broadcast explicit to RemoteControlReceiver, carrying an ACTION_DOWN
        // event for the key.
        main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(main, RemoteControlReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        // Idling runs the receiver; deliver() then passes on the service start it requests.
        shadowOf(Looper.getMainLooper()).idle();
        deliver();
    }

    @Test
    @Config(shadows = DeviceEqualizer.class)
    public void theEqualizerSetsABandOnThePlayersSession() {
        PlayerActivity player = openPlayer("Gruppa krovi");
        player.findViewById(R.id.equalizer).performClick();
        // The equalizer opens as a fragment tagged tag1. Its view exists only after the fragment
        // is created, hence the two waits.
        Device.waitFor(() -> player.getSupportFragmentManager().findFragmentByTag("tag1") != null);
        EqualizerFragment equalizer = (EqualizerFragment) player.getSupportFragmentManager().findFragmentByTag("tag1");
        Device.waitFor(() -> equalizer.getView() != null);
        SeekBar band = Device.find(equalizer.getView(), SeekBar.class);
        // With the range of -1500..1500 millibels, the bar spans 3000 steps and starts at 1500. A
        // touch at 0.9 of its width gives about 2700, so the level is 2700 - 1500 = 1200, above
        // the 1000 checked.
        Device.touch(band, 0.9f);
        Equalizer effect = ReflectionHelpers.getField(equalizer, "equalizer");
        // The fragment must be built on the session id stored under audio_session_id.
        assertEquals(PreferenceManager.getDefaultSharedPreferences(player).getInt("audio_session_id", -1),
                (int) ReflectionHelpers.getField(equalizer, "audioSessionId"));
        // near the right end of -15 dB ... +15 dB, from flat
        assertTrue(effect.getBandLevel((short) 0) > 1000);
    }

    /** Opens the player's dialog behind the button and gives its window. */
    private static View dialogOf(PlayerActivity player, int button) {
        player.findViewById(button).performClick();
        // The fragment is added first and its Dialog is created later, so the code waits for the
        // tag and then for a showing dialog.
        Device.waitFor(() -> player.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment dialog = (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("dialog");
        Device.waitFor(() -> dialog.getDialog() != null && dialog.getDialog().isShowing());
        // The dialog has its own window, so its views are found from this decor view, not through
        // player.findViewById.
        return dialog.getDialog().getWindow().getDecorView();
    }

    @Test
    public void theInfoDialogMeasuresThePlayingTrack() {
        View info = dialogOf(openPlayer("Gruppa krovi"), R.id.section_info);
        assertEquals("Gruppa krovi", ((TextView) info.findViewById(R.id.value_track)).getText().toString());
        assertEquals("Kino", ((TextView) info.findViewById(R.id.value_artist)).getText().toString());
        TextView size = info.findViewById(R.id.value_size), quality = info.findViewById(R.id.value_quality);
        // The two values agree with the listed length: 128 kbit/s for 285 s is 4,560,000 bytes,
        // and 4,560,000 / 1,048,576 rounds to 4.35.
        Device.waitFor(() -> "4.35 MB".contentEquals(size.getText()) && "128kbps".contentEquals(quality.getText()));
    }

    @Test
    public void theActionDialogShowsLyricsAndSharesOnTheWall() {
        PlayerActivity player = openPlayer("Gruppa krovi");
        View actions = dialogOf(player, R.id.section_action);
        actions.findViewById(R.id.rl_search_lyrics).performClick();
        TextView lyrics = actions.findViewById(R.id.txt_view);
        Device.waitFor(() -> lyrics.getText().toString().startsWith("Teplee mesto"));

        ((DialogFragment) player.getSupportFragmentManager().findFragmentByTag("dialog")).dismiss();
        // dialogOf finds the dialog by its tag, so the dismissed one must be gone first. Otherwise
        // the reopen would return its views.
        Device.waitFor(() -> player.getSupportFragmentManager().findFragmentByTag("dialog") == null);
        actions = dialogOf(player, R.id.section_action);
        actions.findViewById(R.id.rl_share).performClick();
        // Sharing is confirmed only by a toast with message_successful.
        Device.waitFor(() -> main.getString(R.string.message_successful).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theAddRemoveButtonFlipsMyMusic() {
        PlayerActivity player = openPlayer("Gruppa krovi");
        View button = player.findViewById(R.id.player_add_remove);
        // The row opened from the user's list starts marked is_my_music. Each click on the section
        // flips the button's tag.
        assertEquals("is_my_music", button.getTag());
        player.findViewById(R.id.section_add_remove).performClick();
        Device.waitFor(() -> "is_not_my_music".equals(button.getTag()));
        player.findViewById(R.id.section_add_remove).performClick();
        Device.waitFor(() -> "is_my_music".equals(button.getTag()));
    }
}
