/*
 * Lets the user queue a track for download, queue it for caching, or clear its cache. onCreate
 * reads the track, the default preferences and a Room DBContext built for this dialog, which
 * onDestroy closes. onCreateView tags txtCache "add", or "clear" with the clear-cache label when
 * SQLite already has the item, and onClick branches on that tag. Queueing stamps the item with an
 * action string. It inserts a row only when none exists for that id, owner and action, and it
 * bumps a preference counter on insert. It then asks the Helper to start the download service,
 * with true for caching and false for downloading.
 */
package ru.syvitro.dark.dialog;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.room.Room;

import ru.syvitro.dark.R;
import ru.syvitro.dark.db.DBContext;
import ru.syvitro.dark.db.SQLite;
import ru.syvitro.dark.helper.Helper;
import ru.syvitro.dark.model.MusicItem;

public class PlayerDownloadDialog extends DialogFragment implements View.OnClickListener {

    private Dialog dialog;
    private Helper helper;
    private MusicItem item;
    /**
     * These are the download row and the cache row, and both are routed to onClick.
     */
    private RelativeLayout downloadRL, cacheRL;
    /**
     * Its tag holds the cache row's mode, "add" or "clear", which onClick reads to pick between
     * queueing and clearing.
     */
    private TextView txtCache;
    private DBContext dbContext;
    private SharedPreferences preferences;

    public static PlayerDownloadDialog newInstance(Bundle bundle){
        PlayerDownloadDialog dialog = new PlayerDownloadDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        helper = Helper.getInstance(getActivity());
        // There is no null check here, so the dialog must be created through newInstance with a
        // bundle that holds "item".
        item = getArguments().getParcelable("item");
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // allowMainThreadQueries lets onClick look up and insert rows synchronously on the UI
        // thread. fallbackToDestructiveMigration drops and recreates the tables when the schema
        // version changes without a migration, which loses any queued rows.
        dbContext = Room.databaseBuilder(getActivity(), DBContext.class, "frogo_vk")
                .fallbackToDestructiveMigration()
                .allowMainThreadQueries()
                .build();
    }

    @Override
    public void onDestroy() {
        // Each dialog built its own database handle, so it closes it here.
        dbContext.close();
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     *
     * @param inflater the inflater
     * @param container the container
     * @param savedInstanceState the save instance state
     * @return layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        final View view = inflater.inflate(R.layout.download_dialog_layout, container, false);
        initializeComponent(view);
        setOnClickListeners(downloadRL, cacheRL);
        // Overrides the default "add" tag that initializeComponent set. The order matters: if
        // initializeComponent ran later, it would reset the tag.
        final SQLite sqLite = SQLite.getInstance(getActivity());
        if (sqLite.checkItemExists(item)){
            txtCache.setText(getActivity().getResources().getString(R.string.txt_clear_cache));
            txtCache.setTag("clear");
        }
        return view;
    }

    /**
     *
     * @param view the view
     */
    private void initializeComponent(View view){
        downloadRL = view.findViewById(R.id.rl_download);
        cacheRL = view.findViewById(R.id.rl_cache);
        txtCache = view.findViewById(R.id.txt_cache);
        txtCache.setTag("add");
    }

    /**
     *
     * @param views the views
     */
    private void setOnClickListeners(View... views){
        for (View view : views){
            view.setOnClickListener(this);
        }
    }

    /**
     *
     * @param view the view
     */
    @Override
    public void onClick(View view){
        switch (view.getId()){
            case R.id.rl_cache:
                if (txtCache.getTag().equals("add")){
                    if (helper.isNetworkReady()){
                        // The lookup is keyed on id, owner and action. The same track can
                        // therefore hold one cache row and one download row, because the two
                        // action strings differ.
                        item.setAction(getResources().getString(R.string.txt_cache));
                        if (dbContext.dbActions().getId(item.getId(), item.getOwner_id(), item.getAction()) == null){
                            // The counter grows only when a new row is inserted, so a stored 3
                            // becomes 4. A repeat tap on an already queued track leaves it
                            // unchanged. apply() writes in the background.
                            int total_caching_count = preferences.getInt("total_caching_count", 0);
                            preferences.edit().putInt("total_caching_count", total_caching_count + 1).apply();
                            dbContext.dbActions().addDownloadAudio(item);
                            helper.checkPermissionsForStartDownService(getActivity(), true);
                        } else {
                            // The service start is requested in both branches. Only the insert and
                            // the counter depend on whether the row already existed.
                            helper.checkPermissionsForStartDownService(getActivity(), true);
                        }
                        dialog.cancel();
                    } else {
                        helper.showToast(getResources().getString(R.string.message_network), 2);
                    }
                } else {
                    // Clearing the cache needs no network, so this branch skips the isNetworkReady
                    // check.
                    helper.clearCache(getActivity(), item);
                    dialog.cancel();
                }
                break;
            case R.id.rl_download:
                if (helper.isNetworkReady()){
                    // Same flow as caching, but with the download action string, its own counter
                    // key, and false passed to the service start.
                    item.setAction(getResources().getString(R.string.txt_download));
                    if (dbContext.dbActions().getId(item.getId(), item.getOwner_id(), item.getAction()) == null){
                        int total_downloading_count = preferences.getInt("total_downloading_count", 0);
                        preferences.edit().putInt("total_downloading_count", total_downloading_count + 1).apply();
                        dbContext.dbActions().addDownloadAudio(item);
                        helper.checkPermissionsForStartDownService(getActivity(), false);
                    } else {
                        helper.checkPermissionsForStartDownService(getActivity(), false);
                    }
                    dialog.cancel();
                } else {
                    helper.showToast(getResources().getString(R.string.message_network), 2);
                }
                break;
        }
    }
}
