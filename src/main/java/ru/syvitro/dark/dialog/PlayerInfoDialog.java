/*
 * Shows a track's title, artist, bitrate and size. onCreateView fills in the title and artist,
 * then decides whether the track needs a fresh URL. With an https URL or a non-empty uri it calls
 * calculate() straight away; otherwise refresh() fetches a new URL through ApiUtils using the
 * stored token and calls calculate() when that succeeds. calculate() starts two AsyncTasks in
 * parallel on the thread pool. Each task builds the expected cache file path under "/.VK Player/"
 * on the SD card or on external storage. It then measures either that local file or the remote
 * URL, and writes its result to a TextView in onPostExecute.
 */
package ru.syvitro.dark.dialog;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import ru.syvitro.dark.R;
import ru.syvitro.dark.cons.Constant;
import ru.syvitro.dark.helper.Helper;
import ru.syvitro.dark.listener.OnAudioUrlUpdateListener;
import ru.syvitro.dark.model.MusicItem;
import ru.syvitro.dark.util.ApiUtils;

public class PlayerInfoDialog extends DialogFragment {

    private static final String TAG = PlayerInfoDialog.class.getSimpleName();
    private TextView titleTV, artistTV, qualityTV, sizeTV;
    /**
     * The background tasks read this to choose between the removable SD card path and external
     * storage.
     */
    private SharedPreferences preferences;
    private Dialog dialog;
    private Helper helper;
    private MusicItem item;

    /**
     *
     * @param bundle the bundle
     * @return instance of current dialog
     */
    public static PlayerInfoDialog newInstance(Bundle bundle){
        PlayerInfoDialog dialog = new PlayerInfoDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        helper = Helper.getInstance(getActivity());
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (getArguments() != null){
            item = getArguments().getParcelable("item");
        }
    }

    /**
     *
     * @param savedInstanceState the saved instance state
     * @return the dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null){
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     *
     * @param inflater the inflater
     * @param container the container
     * @param savedInstanceState the saved instance state
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        final View view = inflater.inflate(R.layout.info_layout, container, false);
        initializeComponent(view);
        // A failure here is only printed, so the view is still built and the size and quality
        // lookups still start.
        try {
            titleTV.setText(item.getTitle());
            artistTV.setText(item.getArtist());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (item.getUrl().startsWith("https://")){
            calculate();
        } else if (!item.getUri().equals("")){
            calculate();
        } else {
            refresh();
        }
        return view;
    }

    /**
     *
     * @param view the layout
     */
    private void initializeComponent(View view){
        titleTV = view.findViewById(R.id.value_track);
        artistTV = view.findViewById(R.id.value_artist);
        qualityTV = view.findViewById(R.id.value_quality);
        sizeTV = view.findViewById(R.id.value_size);
    }

    /**
     * Refresh url for current item.
     */
    private void refresh(){
        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Falls back to the literal "NA" when no token is stored, and passes it on unchanged.
        final String token = mPrefs.getString("ACCESS_TOKEN", "NA");
        ApiUtils.getInstance(getActivity()).getAudioData(item, token, new OnAudioUrlUpdateListener() {
            @Override
            public void onSuccess(MusicItem item){
                // The callback parameter shadows the field, so PlayerInfoDialog.this is used to
                // update the dialog's own item. Only its URL is copied across.
                PlayerInfoDialog.this.item.setUrl(item.getUrl());
                calculate();
            }

            @Override
            public void onFailed(){}
        });
    }

    /**
     * Starts async tasks that calculate the size and quality of the current item.
     */
    private void calculate(){
        try {
            // THREAD_POOL_EXECUTOR lets both tasks run at the same time instead of one after the
            // other. Each start has its own try, so one failing to launch does not stop the other.
            new SizeProcess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            new QualityProcess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class SizeProcess extends AsyncTask<MusicItem, Void, String> {

        @Override
        protected String doInBackground(MusicItem... music){
            final MusicItem item = music[0];
            final String url = item.getUrl();
            File file;
            // With use_sd_card off, cache folder "a" and cache name "b.mp3", the path is the
            // external storage directory plus "/.VK Player/a/b.mp3".
            if (preferences.getBoolean("use_sd_card", false))
                file = new File(helper.getRemovableSdCardPath() + "/.VK Player/" + item.getCacheFolder() + "/" + item.getCacheName());
            else
                file = new File(Environment.getExternalStorageDirectory().toString() + "/.VK Player/" + item.getCacheFolder() + "/" + item.getCacheName());
            // An empty URL means a local track, so the size is read from the file path. If the
            // fragment is detached, it returns an empty string.
            if (url.equals("")){
                if (getActivity() != null) {
                    return Helper.getSizeUri(getActivity(), file.getAbsolutePath());
                } else {
                    return "";
                }
            } else {
                // Outside the downloads section, a cached copy on disk is measured when one
                // exists, and the URL only otherwise. In the downloads section the URL is always
                // used.
                if (item.getSection() != Constant.SECTION_DOWNLOADS){
                    if (file.exists()){
                        return Helper.getSizeUri(getActivity(), file.getAbsolutePath());
                    } else {
                        return Helper.getSize(url);
                    }
                } else {
                    return Helper.getSize(url);
                }
            }
        }

        @Override
        protected void onPostExecute(String result){
            // onPostExecute runs on the main thread, so the view can be updated here.
            sizeTV.setText(result);
        }
    }

    private class QualityProcess extends AsyncTask<MusicItem, Void, String> {

        @Override
        protected String doInBackground(MusicItem... music){
            final MusicItem item = music[0];
            final String url = item.getUrl();
            // The track's duration is passed to whichever quality helper is used, for both local
            // and remote sources.
            final String duration = item.getDuration();
            File file;
            if (preferences.getBoolean("use_sd_card", false))
                file = new File(helper.getRemovableSdCardPath() + "/.VK Player/" + item.getCacheFolder() + "/" + item.getCacheName());
            else
                file = new File(Environment.getExternalStorageDirectory().toString() + "/.VK Player/" + item.getCacheFolder() + "/" + item.getCacheName());
            if (url.equals("")){
                if (getActivity() != null) {
                    return Helper.getQualityUri(getActivity(), file.getAbsolutePath(), duration);
                } else {
                    return "";
                }
            } else {
                if (item.getSection() != Constant.SECTION_DOWNLOADS){
                    if (file.exists()){
                        return Helper.getQualityUri(getActivity(), file.getAbsolutePath(), duration);
                    } else {
                        return Helper.getQuality(url, duration);
                    }
                } else {
                    return Helper.getQuality(url, duration);
                }
            }
        }

        @Override
        protected void onPostExecute(String result){
            // The result is shown with "kbps" appended, so an empty result from a detached
            // fragment shows as just "kbps".
            qualityTV.setText(result + "kbps");
        }
    }
}
