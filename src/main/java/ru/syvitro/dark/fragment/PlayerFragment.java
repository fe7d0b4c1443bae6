/*
 * Player screen that shows the current track and sends the listener's commands to MusicService.
 * Playback state arrives as "action_audio" broadcasts whose "service_command" Event drives the
 * receiver, which updates shared fields such as musicItem, isPaused and lastBuffer and redraws the
 * title, seek bar and play/pause control. Taps and seek-bar drags go the other way: to the bound
 * audioService, to AudioManager for the system music volume, or to dialogs that receive musicItem.
 * onCreateView must run first because it creates the views and preferences that later callbacks
 * use. The receiver and the service binding live from onStart to onStop, and the volume observer
 * lives from onCreateView to onDestroyView; until the service connects, audioService is null and
 * those commands are dropped.
 */
package ru.syvitro.dark.fragment;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentManager;

import com.bullhead.equalizer.EqualizerFragment;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import ru.syvitro.dark.R;
import ru.syvitro.dark.cons.Constant;
import ru.syvitro.dark.dialog.PlayerActionDialog;
import ru.syvitro.dark.dialog.PlayerDownloadDialog;
import ru.syvitro.dark.dialog.PlayerInfoDialog;
import ru.syvitro.dark.helper.Event;
import ru.syvitro.dark.helper.Helper;
import ru.syvitro.dark.holder.PlaylistHolder;
import ru.syvitro.dark.main.MainFragment;
import ru.syvitro.dark.model.MusicItem;
import ru.syvitro.dark.service.MusicService;
import ru.syvitro.dark.util.ApiUtils;
import ru.syvitro.dark.view.RepeatButton;
import ru.syvitro.dark.view.ShuffleButton;

public class PlayerFragment extends MainFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, Observer {

    //region Fields
    private static final String TAG = PlayerFragment.class.getSimpleName();
    private static final long COVER_ANIM_DUR = 250;
    /**
     * Preference key for the equalizer icon state; when the key is absent, DEF_EQUALIZER_ACTIVATED
     * makes the idle icon the default.
     */
    private static final String EQUALIZER_ACTIVATED = "equalizer_activated";
    private static final boolean DEF_EQUALIZER_ACTIVATED = false;

    private ImageView equalizer;
    private FrameLayout
            sectionPrev,
            sectionNext,
            sectionInfo,
            sectionPlayPause,
            sectionShuffle,
            sectionRepeat,
            sectionAction,
            sectionVolumeFull,
            sectionVolumeZero,
            sectionAddRemove,
            sectionDownloadDelete;
    /**
     * Read once in onCreateView with "NA" as the fallback, then passed to ApiUtils when adding or
     * removing the track.
     */
    private String token, userID;
    private ImageView
            playerAddRemove,
            playerDownloadDelete;
    private ImageView
            imgVolumeFull,
            imgVolumeZero,
            cover;
    private ToggleButton playerPlayPause;
    private ShuffleButton playerShuffle;
    private RepeatButton playerRepeat;
    private SeekBar sbProgress, sbVolume;
    private ProgressBar progress;
    private TextView playerArtist, playerTitle, currentDur, allDur, playerDownloadDeleteWord;
    /**
     * bufferMs and playingMs hold the latest values from MP_BUFFER and MP_TICK. The receiver's
     * posted lambdas read these fields when they run. initTitle gates the one-time text and cover
     * refresh in initTitle(): 1 means refresh on the next call, and after a refresh it is larger.
     */
    private int
            bufferMs,
            playingMs,
            initTitle = 1;
    /**
     * mBound starts false and takes the result of bindService in onStart, so onStop knows whether
     * to unbind.
     */
    private boolean
            isPaused,
            isLoading,
            mBound = false,
            isScaled = false ;
    private MusicService audioService;
    /**
     * Highest buffered position shown as the seek bar's secondary progress since the last reset to
     * 0, in milliseconds.
     */
    private int lastBuffer = 0;
    private Event event;
    /**
     * Track the player acts on. It is chosen in onCreateView and replaced by the "audio" extra of
     * PREPARING, PREPARED and RESUME broadcasts. Dialogs and the add/remove and download/delete
     * actions read it.
     */
    private MusicItem musicItem;
    private AudioManager audioManager;
    private ContentObserver volumeObserver;
    private Bundle args;
    private FragmentManager fragmentManager;
    private SharedPreferences preferences;
    private PlaylistHolder playlistHolder;
    //endregion

    //region Life Cycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Initialization order matters: initializeComponents sets up preferences and every view,
        // and the listener, volume, token and equalizer steps below all use them.
        View view = inflater.inflate(R.layout.frag_player, container, false);

        initializeComponents(view);
        setOnCheckedChangeListeners(
                playerPlayPause);
        setOnClickListeners(
                equalizer,
                sectionVolumeFull,
                sectionVolumeZero,
                sectionPrev,
                sectionNext,
                sectionPlayPause,
                sectionShuffle,
                sectionRepeat,
                sectionAction,
                sectionInfo,
                sectionAddRemove,
                sectionDownloadDelete);
        setSystemVolumeSeekBar();

        // When nothing is stored, "NA" is used, and it is sent unchanged to the add and remove API
        // calls.
        token = preferences.getString("ACCESS_TOKEN", "NA");
        userID = preferences.getString("USER_ID", "NA");

        // The equalizer icon is also refreshed in onResume and setUserVisibleHint, so a change
        // made in the equalizer screen shows when the player comes back.
        equalizer.setImageDrawable(preferences.getBoolean(EQUALIZER_ACTIVATED, DEF_EQUALIZER_ACTIVATED)
                ? getResources().getDrawable(R.drawable.equalizer_active)
                : getResources().getDrawable(R.drawable.equalizer_));

        // If no holder exists yet, an empty one is created, so the lookups below get a holder
        // object either way.
        playlistHolder = PlaylistHolder.getInstance(getActivity());
        if (playlistHolder == null) playlistHolder =
                PlaylistHolder.newInstance(getActivity(), new ArrayList<>());

        // If the service is playing, the fragment follows the playing item; otherwise it shows the
        // last item played. That item may be null, and setActions then leaves the icons unchanged.
        musicItem = MusicService.isPlaying()
                ? playlistHolder.getItemPlaying()
                : playlistHolder.getLastPlaying();

        setActions();

        return view;
    }

    /**
     * Sets the two action icons for musicItem and writes the add/remove state into
     * playerAddRemove's tag, which onClick reads to choose between deleteMusic and addMusic.
     */
    private void setActions() {
        if (musicItem != null) {
            // An item without an id gets the delete action, and onClick then calls
            // helper.deleteAudio. An item with an id gets the save action, which opens
            // PlayerDownloadDialog.
            if (musicItem.getId() == null) {
                playerDownloadDelete.setBackgroundResource(R.drawable.selector_delete);
                playerDownloadDeleteWord.setText(R.string.txt_delete);
            } else {
                playerDownloadDelete.setBackgroundResource(R.drawable.download);
                playerDownloadDeleteWord.setText(R.string.txt_save);
            }

            // Section 2 holds the user's own tracks
            if (musicItem.getSection() == Constant.SECTION_MY_MUSIC) {
                playerAddRemove.setBackgroundResource(R.drawable.selector_remove);
                // The tag strings must match the ones onClick compares against exactly.
                playerAddRemove.setTag("is_my_music");
            } else {
                playerAddRemove.setBackgroundResource(R.drawable.selector_add);
                playerAddRemove.setTag("is_not_my_music");
            }
        }
    }

    private void initializeComponents(View view) {
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        sectionPrev           = view.findViewById(R.id.section_prev);
        sectionNext           = view.findViewById(R.id.section_next);
        sectionInfo           = view.findViewById(R.id.section_info);
        sectionPlayPause      = view.findViewById(R.id.section_play_pause);
        sectionShuffle        = view.findViewById(R.id.section_shuffle);
        sectionRepeat         = view.findViewById(R.id.section_repeat);
        sectionAction         = view.findViewById(R.id.section_action);
        sectionVolumeFull     = view.findViewById(R.id.volume_full);
        sectionVolumeZero     = view.findViewById(R.id.volume_zero);
        sectionAddRemove      = view.findViewById(R.id.section_add_remove);
        sectionDownloadDelete = view.findViewById(R.id.section_download_delete);

        imgVolumeFull         = view.findViewById(R.id.img_volume_full);
        imgVolumeZero         = view.findViewById(R.id.img_volume_zero);

        sbProgress            = view.findViewById(R.id.sb_progress);
        sbVolume              = view.findViewById(R.id.sb_volume);
        // Both bars share one listener, and onProgressChanged tells them apart by view id.
        sbProgress.setOnSeekBarChangeListener(this);
        sbVolume.setOnSeekBarChangeListener(this);

        playerArtist          = view.findViewById(R.id.player_artist);
        // Selected state lets a long artist or title scroll as a marquee instead of staying cut
        // off.
        playerArtist.setSelected(true);
        playerTitle           = view.findViewById(R.id.player_title);
        playerTitle.setSelected(true);

        cover              = view.findViewById(R.id.cover);
        equalizer              = view.findViewById(R.id.equalizer);

        currentDur            = view.findViewById(R.id.current_duration);
        allDur                = view.findViewById(R.id.all_duration);

        playerAddRemove       = view.findViewById(R.id.player_add_remove);
        playerDownloadDelete  = view.findViewById(R.id.player_download_delete);
        playerDownloadDeleteWord = view.findViewById(R.id.player_download_delete_word);
        playerPlayPause       = view.findViewById(R.id.player_play_pause);
        playerShuffle         = view.findViewById(R.id.player_shuffle);
        playerRepeat          = view.findViewById(R.id.player_repeat);
        progress              = view.findViewById(R.id.prog_snackbar);
    }
   //endregion

    //region Listeners
    private void setOnCheckedChangeListeners(CompoundButton... buttons) {
        for (CompoundButton button : buttons) {
            button.setOnCheckedChangeListener(this);
        }
    }

    private void setOnClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }
    //endregion

    //region Common methods
    private void setProgressMs(int ms) {
        sbProgress.setProgress(ms);
    }

    /**
     * Keeps the largest buffer value, so an older, smaller report cannot pull the bar back, and 0
     * acts as the reset. Example: with lastBuffer at 30000, ms = 20000 leaves 30000, ms = 45000
     * sets 45000, and ms = 0 sets 0, which MP_PREPARING sends for each new track.
     */
    private void setBufferMs(int ms) {
        lastBuffer = lastBuffer < ms || ms == 0 ? ms : lastBuffer;
        sbProgress.setSecondaryProgress(lastBuffer);
    }

    /**
     * Receives the service's "action_audio" broadcasts from onStart to onStop and turns each Event
     * into view updates. It keeps isPaused in step with the service so the next setChecked call
     * shows the right state.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                event = (Event) intent.getSerializableExtra("service_command");

                // The event comes from the "service_command" extra; any Event without a case here
                // is ignored.
                switch (event) {
                    // A track is being prepared. Resetting initTitle to 1 makes initTitle() redraw
                    // the artist, title and cover once for the new item. setBufferMs(0) clears the
                    // previous track's buffer bar.
                    case MP_PREPARING:
                        if (intent.getParcelableExtra("audio") != null)
                            musicItem = intent.getParcelableExtra("audio");
                        isPaused = intent.getBooleanExtra("is_paused", false);
                        // isLoading defaults to true here but to false in MP_STOP; the extra's
                        // value decides when it is present.
                        isLoading = intent.getBooleanExtra("is_loading", true);
                        initTitle = 1;
                        initTitle(musicItem, isPaused);
                        setActions();
                        setBufferMs(0);
                        // Swaps the play/pause control for the spinner when the service reports
                        // the track paused or not loading; MP_PREPARED, MP_RESUME, MP_PAUSE and
                        // MP_STOP swap it back.
                        if (isPaused || !isLoading) {
                            playerPlayPause.setVisibility(View.INVISIBLE);
                            progress.setVisibility(View.VISIBLE);
                        }
                        break;
                    case MP_BUFFER:
                        bufferMs = intent.getIntExtra("buffer_ms", 0);
                        // Handler() uses the current thread's looper, so the update runs after
                        // this broadcast is handled. Zero is skipped because setBufferMs treats 0
                        // as a reset.
                        new Handler().post(() -> {
                            if (bufferMs > 0) {
                                setBufferMs(bufferMs);
                            }
                        });
                        break;
                    case MP_PREPARED:
                        if (intent.getParcelableExtra("audio") != null)
                            musicItem = intent.getParcelableExtra("audio");
                        isPaused = intent.getBooleanExtra("is_paused", false);
                        playerPlayPause.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.INVISIBLE);
                        break;
                    case MP_TICK:
                        playingMs = intent.getIntExtra("playing_ms", 0);
                        // Progress is in milliseconds to match sbProgress's max from initTitle.
                        // setProgress here is not from the user, so onProgressChanged does not
                        // seek. The label rounds to whole seconds: 65400 ms gives 65.4, which
                        // becomes 65 before it is passed to Helper.convertSecondsToMinutes.
                        new Handler().post(() -> {
                            if (playingMs > 0) {
                                setProgressMs(playingMs);
                                currentDur.setText(Helper.convertSecondsToMinutes(Math.round((float)playingMs / 1000)));
                            }
                        });
                        break;
                    case MP_RESUME:
                        if (intent.getParcelableExtra("audio") != null)
                            musicItem = intent.getParcelableExtra("audio");
                        isPaused = intent.getBooleanExtra("is_paused", false);
                        // The checked state means playing. No press is in progress, so
                        // onCheckedChanged does not send the state back to the service.
                        playerPlayPause.setChecked(!isPaused);
                        playerPlayPause.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.INVISIBLE);
                        break;
                    case MP_PAUSE:
                        isPaused = intent.getBooleanExtra("is_paused", false);
                        playerPlayPause.setChecked(!isPaused);
                        playerPlayPause.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.INVISIBLE);
                        break;
                    case MP_STOP:
                        isPaused = intent.getBooleanExtra("is_paused", false);
                        isLoading = intent.getBooleanExtra("is_loading", false);
                        playerPlayPause.setChecked(!isPaused);
                        playerPlayPause.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        }
    };

    /**
     * Links sbVolume to the STREAM_MUSIC volume: its max and position come from AudioManager, and
     * setBackground sets the end icons.
     */
    private void setSystemVolumeSeekBar() {
        if (getActivity() != null) {
            audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                sbVolume.setMax(maxVolume);
                sbVolume.setProgress(currentVolume);
                setBackground(maxVolume, currentVolume);
            }

            // notifyForDescendants is true, so a change to any system setting re-reads the music
            // volume. The observer is kept in volumeObserver so onDestroyView can unregister it.
            // The reading in onChange uses audioManager, which is assigned only when getActivity()
            // was non-null.
            getActivity().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true,
                    volumeObserver = new ContentObserver(new Handler()) {
                        @Override
                        public void onChange(boolean selfChange) {
                            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            sbVolume.setProgress(currentVolume);
                            try {
                                setBackground(maxVolume, currentVolume);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * Records in the image tags whether the volume is at an end: "true" means at that end. onClick
     * reads the tags to skip a tap on the end the volume is already at. If maxVolume and
     * currentVolume are both 0, the first branch wins and the volume counts as full.
     */
    private void setBackground(int maxVolume, int currentVolume) {
        if (maxVolume == currentVolume) {
            imgVolumeZero.setTag("false");
            imgVolumeFull.setTag("true");
            imgVolumeZero.setImageDrawable(getResources().getDrawable(R.drawable.false_volume_0));
            imgVolumeFull.setImageDrawable(getResources().getDrawable(R.drawable.true_volume_100));
        } else if (currentVolume == 0) {
            imgVolumeZero.setTag("true");
            imgVolumeFull.setTag("false");
            imgVolumeZero.setImageDrawable(getResources().getDrawable(R.drawable.true_volume_0));
            imgVolumeFull.setImageDrawable(getResources().getDrawable(R.drawable.false_volume_100));
        } else {
            imgVolumeZero.setTag("false");
            imgVolumeFull.setTag("false");
            imgVolumeZero.setImageDrawable(getResources().getDrawable(R.drawable.false_volume_0));
            imgVolumeFull.setImageDrawable(getResources().getDrawable(R.drawable.false_volume_100));
        }
    }

    /**
     * Redraws the player for item: the seek bar scale and play/pause state every time, the texts
     * and cover only while the initTitle field is 1, and the total-duration label every time.
     * Nothing happens without an item or an attached activity.
     */
    private void initTitle(MusicItem item, boolean isPaused) {
        if (item != null && getActivity() != null) {
            //Set progress and buffer bar
            if (item.getDuration() != null) {
                try {
                    if (Integer.parseInt(item.getDuration()) > 0)
                        sbProgress.setMax(Integer.parseInt(item.getDuration()) * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                    sbProgress.setMax(100);
                }
            } else sbProgress.setMax(100);

            //Set play pause buttons
            playerPlayPause.setChecked(!isPaused);

            //Set texts and cover
            RequestOptions options;
            if (initTitle == 1) {
                playerArtist.setText(item.getArtist());
                playerTitle.setText(item.getTitle());

                // Sets the cover width to its current height so the image box is square.
                cover.getLayoutParams().width = cover.getHeight();


                try {
                    options = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(false);

                    // A string equal to "null" counts as no image, as a null does, and the default
                    // artwork is loaded. Any failure while loading also falls back to the default.
                    if (item.getImage() != null && !item.getImage().equals("null")) {
                        cover.setPadding(50, 50, 50, 50);
                        Glide.with(getActivity()).load(item.getImage())
                                .apply(options)
                                .into(cover);
                    } else {
                        cover.setPadding(50, 50, 50, 50);
                        Glide.with(getActivity()).load(R.drawable.ic_def_item)
                                .into(cover);
                    }
                } catch (Exception e) {
                    cover.setPadding(50, 50, 50, 50);
                    Glide.with(getActivity()).load(R.drawable.ic_def_item)
                            .into(cover);
                }

                // After this, a later call from onResume or a broadcast skips the texts and cover
                // until MP_PREPARING resets the field to 1.
                initTitle++;
            }

            String s = "00:00";
            String m = "00:00";

            // Splits the duration seconds into minutes and seconds, each padded to two digits.
            // Example: "245" gives m = 4 and s = 245 - 240 = 5, so "04" and "05". If parsing
            // fails, both keep their "00:00" starting values.
            try {
                m = String.valueOf(Integer.parseInt(item.getDuration()) / 60);
                s = String.valueOf(Integer.parseInt(item.getDuration()) - (Integer.parseInt(m) * 60));
                if (m.length() == 1) m = "0" + m;
                if (s.length() == 1) s = "0" + s;
            } catch (Exception e) {
             e.printStackTrace();
            }

            allDur.setText(getActivity().getResources().getString(R.string.txt_duration_placeholder, m, s));
        }
    }

    /**
     * Forwards a seek position in milliseconds, the same scale as sbProgress. The call is dropped
     * until the service is connected.
     */
    public void playHere(int progressPosition) {
        if (audioService != null)audioService.playHere(progressPosition);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This callback can come before onCreateView, when preferences and the views are still
        // null, hence the null check.
        if (isVisibleToUser && preferences != null) {
            equalizer.setImageDrawable(preferences.getBoolean(EQUALIZER_ACTIVATED, DEF_EQUALIZER_ACTIVATED)
                    ? getResources().getDrawable(R.drawable.equalizer_active)
                    : getResources().getDrawable(R.drawable.equalizer_));

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        equalizer.setImageDrawable(preferences.getBoolean(EQUALIZER_ACTIVATED, DEF_EQUALIZER_ACTIVATED)
                ? getResources().getDrawable(R.drawable.equalizer_active)
                : getResources().getDrawable(R.drawable.equalizer_));
        // Posted so the redraw runs after the current resume work. The playing item is drawn as
        // not paused; otherwise the last played item is drawn as paused. The initTitle field is
        // not reset here, so texts and cover refresh only if it is still 1.
        new Handler().post(() -> {
            if (PlaylistHolder.getInstance(getActivity()).getItemPlaying() != null) {
                initTitle(PlaylistHolder.getInstance(getActivity()).getItemPlaying(), false);
            } else if (PlaylistHolder.getInstance(getActivity()).getLastPlaying() != null) {
                initTitle(PlaylistHolder.getInstance(getActivity()).getLastPlaying(), true);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // The volume observer holds this view's bar, so it goes with the view.
        if (getActivity() != null) getActivity().getContentResolver().unregisterContentObserver(volumeObserver);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null) {
            // Registered here and unregistered in onStop, so broadcasts update the views only
            // while the fragment is started.
            getActivity().registerReceiver(receiver, new IntentFilter("action_audio"));
        }

        Intent intent = new Intent(getActivity(), MusicService.class);
        // BIND_AUTO_CREATE creates the service if needed. The boolean returned tells whether the
        // bind request was made, and onStop unbinds only in that case.
        mBound = getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * mBound records whether onStop still has a connection to unbind: it is set when the bind is
     * made and stays set after a disconnect, as the binding does. audioService stays set too.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to MusicService: cast the IBinder and get the service instance
            MusicService.MusicServiceBinder binder = (MusicService.MusicServiceBinder) service;
            // From here on, clicks, seeks and the play/pause toggle reach the service; before this
            // point they are ignored because audioService is null.
            audioService = binder.getService();
            mBound = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    @Override
    public void onStop() {
        if (getActivity() != null ) {
            getActivity().unregisterReceiver(receiver);
        }

        // Unbinding is skipped only if the bind was never made.
        if (mBound && getActivity() != null) {
            getActivity().unbindService(mConnection);
        }
        super.onStop();
    }
    //endregion

    //region Listener methods
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.equalizer:
                 // Builds the equalizer for the audio session id saved in preferences, with 0 when
                 // none is stored, and adds it into the eqFrame container of the activity.
                 EqualizerFragment mEqualizerFragment = EqualizerFragment.newBuilder()
                        .setAccentColor(getResources().getColor(R.color.colorAccent))
                        .setAudioSessionId(preferences.getInt("audio_session_id", 0))
                        .build();
                if (getActivity() != null) {
                    getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.eqFrame, mEqualizerFragment, "tag1")
                        .commit();
                }
                break;
            case R.id.section_action:
                // Both dialogs need the current item and a fragment manager, so a missing track or
                // detached activity shows a toast instead.
                if (musicItem == null || getActivity() == null) {
                    helper.showToast(getString(R.string.message_something_went_wrong),
                            1);
                    break;
                }

                args = new Bundle();
                args.putParcelable("item", musicItem);
                fragmentManager = getActivity().getSupportFragmentManager();
                PlayerActionDialog.newInstance(args).show(fragmentManager, "dialog");
                break;
            case R.id.volume_full:
                // A tap at full volume does nothing, as the tag shows. Otherwise the bar and the
                // stream are set to the max and the icons are switched directly. The tags are left
                // as they are.
                if (!imgVolumeFull.getTag().equals("true")) {
                    sbVolume.setProgress(sbVolume.getMax());
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, sbVolume.getMax(),0);
                    imgVolumeZero.setImageDrawable(getResources().getDrawable(R.drawable.false_volume_0));
                    imgVolumeFull.setImageDrawable(getResources().getDrawable(R.drawable.true_volume_100));
                }
                break;
            case R.id.volume_zero:
                 if (!imgVolumeZero.getTag().equals("true")) {
                    sbVolume.setProgress(0);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0,0);
                    imgVolumeZero.setImageDrawable(getResources().getDrawable(R.drawable.true_volume_0));
                    imgVolumeFull.setImageDrawable(getResources().getDrawable(R.drawable.false_volume_100));
                }
                break;
            case R.id.section_prev:
                if (audioService != null) audioService.playPrevious();
                break;
            case R.id.section_next:
                if (audioService != null) audioService.playNext();
                break;
            case R.id.section_info:
                if (musicItem == null || getActivity() == null) {
                    helper.showToast(getString(R.string.message_something_went_wrong),
                            1);
                    break;
                }

                args = new Bundle();
                args.putParcelable("item", musicItem);
                fragmentManager = getActivity().getSupportFragmentManager();
                PlayerInfoDialog.newInstance(args).show(fragmentManager, "dialog");
                break;
            case R.id.section_play_pause:
                // Taps on the larger section area are forwarded to the control inside it, pressed
                // as a touch would, so onCheckedChanged passes them to the service.
                playerPlayPause.setPressed(true);
                playerPlayPause.performClick();
                playerPlayPause.setPressed(false);
                break;
            case R.id.section_shuffle:
                // Shuffle and repeat sections forward taps to their buttons; what those buttons do
                // on click lies in ShuffleButton and RepeatButton.
                playerShuffle.performClick();
                break;
            case R.id.section_repeat:
                playerRepeat.performClick();
                break;
            case R.id.section_add_remove:
                if (musicItem != null) {
                    // The tag set by setActions chooses the request: "is_my_music" removes the
                    // track and "is_not_my_music" adds it. Without a network, only a toast is
                    // shown.
                    if (helper.isNetworkReady()) {
                        if (playerAddRemove.getTag().equals("is_my_music")) {
                            ApiUtils.getInstance(getActivity())
                                    .deleteMusic(userID, musicItem, null, playerAddRemove);
                        } else if (playerAddRemove.getTag().equals("is_not_my_music")) {
                            ApiUtils.getInstance(getActivity())
                                    .addMusic(token, userID, musicItem, null, playerAddRemove);
                        }
                    } else {
                        helper.showToast(getResources().getString(R.string.message_network),
                                2);
                    }
                } else {
                    helper.showToast(getResources().getString(R.string.message_something_went_wrong),
                            1);
                }
                break;
            case R.id.section_download_delete:
                if (musicItem != null) {
                    // Same id rule as setActions: without an id the item is deleted through
                    // helper.deleteAudio, and with one the download dialog opens.
                    if (musicItem.getId() == null) {
                        helper.deleteAudio(getActivity(), musicItem);
                    } else {
                        if (getActivity() != null) {
                            args = new Bundle();
                            args.putParcelable("item", musicItem);
                            fragmentManager = getActivity().getSupportFragmentManager();
                            PlayerDownloadDialog.newInstance(args).show(fragmentManager, "dialog");
                        }
                    }
                } else {
                    helper.showToast(getResources().getString(R.string.message_something_went_wrong),
                            1);
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Only a pressed button counts, so setChecked calls from the receiver or initTitle do not
        // send resume or pause back to the service. The section tap handler sets the pressed state
        // on purpose for this check.
        if (compoundButton.isPressed()) {
            switch (compoundButton.getId()) {
                case R.id.player_play_pause:
                    if (audioService == null) return;
                    if (b) {
                        audioService.resumeMusic();
                    } else {
                        audioService.pauseMusic();
                    }
                    break;
            }
        }
    }

    public void animate(View step, ToggleButton view, boolean state) {
        // AnimatedVectorDrawable needs API 21, so older devices and a detached fragment return
        // early. The step argument is not read.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || getActivity() == null) return;
        final AnimatedVectorDrawable
                avdToCross = (AnimatedVectorDrawable) getActivity().getDrawable(R.drawable.avd_tick_to_cross),
                avdToTick = (AnimatedVectorDrawable) getActivity().getDrawable(R.drawable.avd_cross_to_tick);

        // true shows the tick-to-cross animation and false the cross-to-tick one. The new
        // background is started at once.
        view.setBackgroundDrawable(state ? avdToCross : avdToTick);
        ((AnimatedVectorDrawable)view.getBackground()).start();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // The fromUser flag restricts both bars to drags by the user. Programmatic setProgress
        // calls from MP_TICK and the volume observer change the bar but do not seek or set the
        // volume again. Progress is in milliseconds and volume in stream steps up to the max from
        // AudioManager.
        switch (seekBar.getId()) {
            case R.id.sb_progress:
                if (b) playHere(i);
                break;
            case R.id.sb_volume:
                if (b) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, 0);
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    @Override
    public void update(Observable observable, Object o) {}
    //endregion
}
