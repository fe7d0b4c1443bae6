/*
 * Shows a dialog with no title and two rows that queue a whole list of MusicItem objects, passed
 * under "item" in the arguments, for download or for caching. Each click rereads the list, checks
 * the network and the "is_amk" preference, then writes each item into the Room database with the
 * matching action string. It also raises the running counter in shared preferences and asks Helper
 * to start the download service. When the flag is not set, a prompt offers activation through
 * Helper instead. The Room handle lives from onCreate to onDestroy.
 */
package ru.syvitro.dark.dialog;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.room.Room;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

import ru.syvitro.dark.R;
import ru.syvitro.dark.db.DBContext;
import ru.syvitro.dark.db.SQLite;
import ru.syvitro.dark.helper.Helper;
import ru.syvitro.dark.model.MusicItem;

public class MusicAllDownloadCacheDialog extends DialogFragment implements View.OnClickListener {

    private final String TAG = MusicAllDownloadCacheDialog.class.getSimpleName();

    private RelativeLayout cacheRL, downloadRL;
    private Dialog dialog;
    private SharedPreferences preferences;
    private DBContext dbContext;
    private Helper helper;
    private ArrayList<MusicItem> musicItems;

    /**
     * The given bundle becomes the fragment's arguments. onClick expects a Parcelable ArrayList of
     * MusicItem under "item" in it.
     */
    public static MusicAllDownloadCacheDialog newInstance(Bundle info) {
        MusicAllDownloadCacheDialog musicAllDownloadCacheDialog = new MusicAllDownloadCacheDialog();
        musicAllDownloadCacheDialog.setArguments(info);
        return musicAllDownloadCacheDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets up the helper, preferences and database once per fragment, before any click can use
        // them.
        helper = Helper.getInstance(getActivity());
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        dbContext = Room.databaseBuilder(getActivity(), DBContext.class, "frogo_vk").fallbackToDestructiveMigration().allowMainThreadQueries().build();
    }

    @Override
    public void onDestroy() {
        // Each dialog built its own database handle, so it closes it here.
        dbContext.close();
        super.onDestroy();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be removed here, before DialogFragment attaches the content view,
        // or the window rejects the request.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.all_download_cache_dialog_layout, container, false);

        //set Buttons
        downloadRL = rootView.findViewById(R.id.rl_download);
        cacheRL = rootView.findViewById(R.id.rl_cache);

        setOnClickListeners(downloadRL, cacheRL);

        return rootView;
    }

    private void setOnClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // The list is read from the arguments on every click, so there is nothing to do while
        // detached or without arguments.
        if (getActivity() == null || getArguments() == null) return;

        musicItems = getArguments().getParcelableArrayList("item");

        switch (v.getId()) {
            case R.id.rl_download:
                if (helper.isNetworkReady()) {
                    // Bulk actions run only when "is_amk" is true; otherwise the activation prompt
                    // is shown.
                    if (preferences.getBoolean("is_amk", false)) {
                        Log.e("SIZE", String.valueOf(musicItems.size()));
                        // Every item is queued with the download action, with no duplicate check,
                        // and the counter rises by one per item. For example, five items add 5 to
                        // total_downloading_count.
                        for (MusicItem item : musicItems) {
                            item.setAction(getResources().getString(R.string.txt_download));

                            dbContext.dbActions().addDownloadAudio(item);
                            Log.e("action", item.getAction());
                            int currentCount = preferences.getInt("total_downloading_count", 0);
                            preferences.edit().putInt("total_downloading_count", currentCount + 1).apply();
                        }

                        Log.e(TAG, "count: " + dbContext.dbActions().getTotalAudioList().size());
                        // The service starts and the dialog closes only when at least one download
                        // row is queued. With an empty list the dialog stays open.
                        if (dbContext.dbActions().getTotalAudioListByAction(getResources().getString(R.string.txt_download)).size() > 0) {
                            MusicItem item = dbContext.dbActions().getTotalAudioListByAction(getResources().getString(R.string.txt_download)).get(0);
                            helper.checkPermissionsForStartDownService(getActivity(), false);
                            dialog.dismiss();
                        }
                    } else {
                        showActivateDialog();
                    }
                } else {
                    helper.showToast(getString(R.string.message_network), 2);
                }
                break;
            case R.id.rl_cache:
                if (helper.isNetworkReady()) {

                    if (preferences.getBoolean("is_amk", false)) {
                        Log.e("SIZE", String.valueOf(musicItems.size()));
                        for (MusicItem item : musicItems) {
                            item.setAction(getResources().getString(R.string.txt_cache));

                            // Unlike download, this skips items SQLite already reports as cached,
                            // so only newly queued items raise total_caching_count.
                            if (!SQLite.getInstance(getActivity()).checkItemExists(item)) {
                                dbContext.dbActions().addDownloadAudio(item);
                                Log.e("action", item.getAction());
                                int currentCount = preferences.getInt("total_caching_count", 0);
                                preferences.edit().putInt("total_caching_count", currentCount + 1).apply();
                            }
                        }

                        Log.e(TAG, "count cache: " + dbContext.dbActions().getTotalAudioListByAction(getResources().getString(R.string.txt_cache)).size());
                        if (dbContext.dbActions().getTotalAudioListByAction(getResources().getString(R.string.txt_cache)).size() > 0) {
                            MusicItem item = dbContext.dbActions().getTotalAudioListByAction(getResources().getString(R.string.txt_cache)).get(0);

                            // Starts the caching service only if the first queued cache row is not
                            // already in SQLite. The dialog closes either way once the queue is
                            // non-empty.
                            if (!SQLite.getInstance(getActivity()).checkItemExists(item)) {
                                helper.checkPermissionsForStartDownService(getActivity(), true);
                            }
                            dialog.dismiss();
                        }
                    } else {
                        showActivateDialog();
                    }
                } else {
                    helper.showToast(getString(R.string.message_network), 2);
                }
                break;
        }
    }

    /**
     * The prompt can be dismissed. Its positive button hands the check to helper.checkIsAmk,
     * tagged with this class name. The lambda's dialog parameter hides the field of the same name.
     */
    private void showActivateDialog() {
        if (getActivity() == null) return;

        new MaterialDialog.Builder(getActivity())
                .content(R.string.message_download_all_error)
                .positiveText(R.string.txt_activate)
                .onPositive((dialog, which) -> {
                    helper.checkIsAmk(TAG);
                })
                .cancelable(true)
                .show();
    }
}
