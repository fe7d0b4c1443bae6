/*
 * Shows audio files from a download folder as a searchable, sortable list inside a pull-to-refresh
 * layout. Pulling to refresh, changing the sort, becoming visible and a granted permission all
 * lead to getData, which lists the folder set in preferences. A first background task keeps names
 * of the form "artist - title.ext"; a second sorts them, builds MusicItem entries with durations
 * and installs a new adapter. Every branch of the load ends in setRefreshing, which updates the
 * count and switches between the list and the empty image. The search box filters the last loaded
 * musicList, and Refresh events tagged with this class name drive the pull-progress bars.
 */
package ru.syvitro.dark.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Future;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.syvitro.dark.R;
import ru.syvitro.dark.adapter.DownloadedAdapter;
import ru.syvitro.dark.cons.Constant;
import ru.syvitro.dark.helper.Helper;
import ru.syvitro.dark.holder.PlaylistHolder;
import ru.syvitro.dark.main.MainFragment;
import ru.syvitro.dark.model.MusicItem;
import ru.syvitro.dark.model.Refresh;
import ru.syvitro.dark.view.RefreshView;

public class DownloadedFragment extends MainFragment {
    private static final String TAG = DownloadedFragment.class.getSimpleName();

    private DownloadedAdapter downloadedAdapter;
    private RecyclerView recyclerView;

    /**
     * Not read or written anywhere in this class; the rebuild task uses its own local item.
     */
    private MusicItem item;
    /**
     * The last fully built list, kept so the search filter can rebuild a subset from it without
     * rescanning the folder.
     */
    private List<MusicItem> musicList;

    private EditText sViewET;
    private Helper helper;
    private RecyclerRefreshLayout refLayout;
    private SharedPreferences preferences;
    private DocumentFile filePath;
    private DocumentFile[] filesInFolder;

    /**
     * Count shown in the audio-count text; getData also compares it with a new scan to decide
     * whether a rebuild is needed, and setRefreshing overwrites it with the final item count.
     */
    private int filesSize = 0;
    private Spinner spinnerSort;
    /**
     * Counts spinner selection callbacks, so the first one, delivered for the restored initial
     * selection, neither saves the sort nor triggers a reload.
     */
    private int check = 0;
    private ProgressBar pbLeft, pbRight;
    private LinearLayout progressLayout;

    /**
     * Request code matched in onRequestPermissionsResult so that only this request leads on to
     * getData.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_DOWNLOAD_ACTION = 28;
    private RelativeLayout sectionSearch;
    private ImageView icSearchIM;
    private SmoothProgressBar spb;
    private TextView audioCount, emptyImage;

    /**
     * Reset at the start of each load; the rebuild task counts skipped files in its own field of
     * the same name, so this field does not affect item ids.
     */
    private int falseIndex;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_down, container, false);

        // Must run first: every listener set up below uses the views and helper assigned there.
        initializeComponents(view);              //init all components on this class

        searchViewTextChangeListener();

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.spinner_item_sort, getActivity().getResources().getStringArray(R.array.array_sort));
        spinnerSort.setAdapter(spinnerAdapter);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The icon clears the search only while its tag is "close", which the text watcher sets
        // whenever the box has text; with the "search" tag a tap does nothing.
        icSearchIM.setOnClickListener(v -> {
            if (icSearchIM.getTag() != null && icSearchIM.getTag().toString().equals("close"))
                sViewET.setText("");
        });


        // A pull-to-refresh rescans without forcing a rebuild, so if the number of matching files
        // is unchanged the refresh just ends.
        refLayout.setOnRefreshListener(() -> checkPermissions(false));

        // Restores the saved sort position; the rebuild task reads the same "sorted_id" key, where
        // 1 sorts by title and any other value by modification time.
        spinnerSort.setSelection(preferences.getInt("sorted_id", 0));
        spinnerSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                check++;
                // Only user changes from the second callback on save the new position and reload
                // with sorted=true, which forces a rebuild even when the file count is unchanged.
                if (check > 1) {
                    preferences.edit().putInt("sorted_id", position).apply();
                    checkPermissions(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return view;
    }

    /**
     * Does nothing while detached. Without write permission it only asks, and loading resumes in
     * onRequestPermissionsResult, which always calls getData(false), so a pending sort request is
     * not carried over.
     */
    private void checkPermissions(boolean sorted) {
        if (getActivity() != null) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_DOWNLOAD_ACTION);
            } else {
                getData(sorted);
            }
        }
    }

    private void searchViewTextChangeListener() {
        sViewET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(@NonNull Editable s) {
                // On API 16 and above the icon turns into a close button as soon as there is text,
                // and the next check turns it back to search when the box is empty.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    icSearchIM.setBackground(getActivity().getResources().getDrawable(R.drawable.close));
                    icSearchIM.setTag("close");
                }
                if (String.valueOf(s).isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    icSearchIM.setBackground(getActivity().getResources().getDrawable(R.drawable.search));
                    icSearchIM.setTag("search");
                }
                // Filtering needs a loaded list; matching is a case-insensitive substring test on
                // artist or title, so "ab" matches the title "Cabin" and an empty query matches
                // every item.
                if (musicList != null && musicList.size() > 0) {
                    String query = String.valueOf(s).toLowerCase();
                    List<MusicItem> files = new ArrayList<>();
                    for (MusicItem musicItem : musicList) {
                        if (musicItem.getArtist().toLowerCase().contains(query)
                                || musicItem.getTitle().toLowerCase().contains(query)) {
                            files.add(musicItem);
                        }
                    }
                    // The adapter reload is posted to the list view, while the count text updates
                    // right away from the filtered size.
                    recyclerView.post(() -> downloadedAdapter.reloadList(files));
                    filesSize = files.size();

                    if (getActivity() != null)
                        audioCount.setText(getActivity().getResources()
                                .getString(R.string.txt_audio_files, filesSize));

                }
            }
        });
    }

    /**
     * An empty grantResults array makes the index below throw; the catch absorbs that, so
     * setRefreshing still runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            switch (requestCode) {
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_DOWNLOAD_ACTION:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        getData(false);
                    } else {
                        helper.showToast(getActivity().getResources().getString(R.string.message_error_by_permission), Toast.LENGTH_LONG);
                    }
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Always ends the pull spinner and shows the empty state; when permission was granted, the
        // load started above replaces it once its tasks finish.
        setRefreshing(0);
    }

    @SuppressLint("StaticFieldLeak")
    private void getData(boolean sorted) {
        falseIndex = 0;

        refLayout.setRefreshing(true);
        // The default value is resolved under the external storage root; any other stored value is
        // taken as a full folder path.
        String path = preferences.getString("file_path", "/VK Player");

        if (path.equals("/VK Player")) {
            filePath = DocumentFile.fromFile(new File(Environment.getExternalStorageDirectory().toString() + "/VK Player"));
        } else {
            filePath = DocumentFile.fromFile(new File(path));
        }

        filesInFolder = filePath.listFiles();
        // A null listing skips both tasks and goes straight to the empty state.
        if (filesInFolder != null) {

            new AsyncTask<String, String, List<DocumentFile>>() {
                @Override
                protected List<DocumentFile> doInBackground(String... params) {
                    final long currentTimeMillis = System.currentTimeMillis();

                    List<Future<DocumentFile>> futures = new ArrayList<>();
                    List<DocumentFile> musicFiles = new ArrayList<>();

                    // Each name is checked in its own task on the shared executor; the parsed
                    // parts are not kept, and only whether the split throws decides the outcome.
                    for (DocumentFile documentFile : filesInFolder) {
                        // keeps only files named "artist - title.ext"
                        Future<DocumentFile> future = helper.getExecutorService().submit(() -> {
                            try {
                                String artist = documentFile.getName().split(" - ")[0];
                                // A name without " - " has no second part, so index 1 throws and
                                // the entry becomes null; e.g. "Band - Song.mp3" is kept and
                                // "Song.mp3" is dropped.
                                String title = documentFile.getName().split(" - ")[1].split("\\.")[0];
                                return documentFile;
                            } catch (Exception ignored) {
                                return null;
                            }
                        });
                        futures.add(future);
                    }

                    // Waiting on the futures in submission order keeps the folder's listing order;
                    // null results and failed tasks are left out.
                    for (Future<DocumentFile> future : futures) {
                        try {
                            if (future.get() != null) {
                                musicFiles.add(future.get());
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    return musicFiles;

                }

                @Override
                protected void onPostExecute(List<DocumentFile> newFiles) {
                    super.onPostExecute(newFiles);

                    // When the matching-file count equals the last count and no sort was asked
                    // for, the existing list is kept as is; e.g. 12 files before and 12 now only
                    // ends the refresh.
                    if (filesSize == newFiles.size() && !sorted) {
                        setRefreshing(newFiles.size());
                    } else {
                        filesSize = newFiles.size();

                        // Replaces the shared array with the filtered files; the rebuild task
                        // copies this reference when it is created.
                        filesInFolder = newFiles.toArray(new DocumentFile[newFiles.size()]);

                        if (filesInFolder.length > 0) {
                            new AsyncTask<String, String, List<MusicItem>>() {
                                // Each rebuild reads its own files and skip count, so an
                                // overlapping rebuild cannot change them under it.
                                private final DocumentFile[] filesInFolder = DownloadedFragment.this.filesInFolder;
                                // Counts files skipped in this run so ids stay consecutive for the
                                // kept items.
                                private int falseIndex;

                                @Override
                                protected List<MusicItem> doInBackground(String... params) {
                                    // A sort failure is ignored, and the files are then processed
                                    // in their current order.
                                    final int sortedId = preferences.getInt("sorted_id", 0);

                                    try {
                                        // Position 1 sorts by the part after " - "; any other
                                        // value uses SortFileByLastModifierASC, which puts the
                                        // newest file first.
                                        if (sortedId == 1) {
                                            Arrays.sort(filesInFolder, new SortByNameASC());
                                        } else {
                                            Arrays.sort(filesInFolder, new SortFileByLastModifierASC());
                                        }
                                    } catch (Exception ignored) {
                                    }

                                    List<MusicItem> musicList = new ArrayList<>();
                                    // A file whose name does not split or whose duration cannot be
                                    // read is skipped and counted; e.g. with files 0, 1 and 2
                                    // where 1 fails, the items get ids 0 and 1.
                                    for (int i = 0; i < filesInFolder.length; i++) {
                                        try {
                                            MusicItem item = new MusicItem();
                                            item.setArtist(filesInFolder[i].getName().split(" - ")[0]);
                                            item.setTitle(filesInFolder[i].getName().split(" - ")[1].split("\\.")[0]);
                                            item.setUri(filesInFolder[i].getUri().getPath());

                                            Log.e(TAG, "doInBackground: " + filesInFolder[i].getUri().getPath());

                                            item.set_id(i - falseIndex);
                                            item.setSection(Constant.SECTION_DOWNLOADS);
                                            item.setUrl("");

                                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                            final Uri uri = filesInFolder[i].getUri();
                                            // Metadata is read through the content resolver of the
                                            // activity, so this needs the fragment to be attached
                                            // while the task runs.
                                            retriever.setDataSource(getActivity(), uri);
                                            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                            retriever.release();
                                            // Duration arrives in milliseconds as text and is
                                            // stored as whole seconds, e.g. "215000" becomes
                                            // "215"; a null value makes parseInt throw, and the
                                            // file is skipped.
                                            item.setDuration(String.valueOf(Integer.parseInt(durationStr) / 1000));

                                            musicList.add(item);

                                        } catch (Exception ignored) {
                                            falseIndex++;
                                            ignored.printStackTrace();
                                        }
                                    }
                                    return musicList;
                                }

                                @Override
                                protected void onPostExecute(List<MusicItem> musicItems) {
                                    super.onPostExecute(musicItems);

                                    // Copied so the search filter works on this list even though
                                    // the adapter holds musicItems itself.
                                    DownloadedFragment.this.musicList = new ArrayList<>(musicItems);

                                    if (musicItems.size() > 0) {
                                        // Without pListener no adapter is built and the empty
                                        // state is shown, although musicList was already updated
                                        // for search.
                                        if (pListener != null) {

                                            PlaylistHolder phol = PlaylistHolder.getInstance(getActivity());
                                            if (phol == null) {
                                                phol = PlaylistHolder.newInstance(getActivity(), new ArrayList<>());
                                            }

                                            // The holder's playlist is replaced only when the
                                            // current or last played item is from the downloads
                                            // section, so playback from other sections keeps its
                                            // list.
                                            if (phol.getItemPlaying() != null && phol.getItemPlaying().getSection() == Constant.SECTION_DOWNLOADS) {
                                                phol.setPlaylist(musicItems);
                                            } else if (phol.getLastPlaying() != null && phol.getLastPlaying().getSection() == Constant.SECTION_DOWNLOADS) {
                                                phol.setPlaylist(musicItems);
                                            }

                                            // A new adapter is made on every rebuild, and the
                                            // search filter reloads whichever adapter was made
                                            // last.
                                            downloadedAdapter = new DownloadedAdapter(
                                                    getActivity(), musicItems, pListener);
                                            recyclerView.setAdapter(downloadedAdapter);
                                            registerForContextMenu(recyclerView);
                                            //For display number of files in list
                                            if (getActivity() != null)
                                                audioCount.setText(getActivity().getResources()
                                                        .getString(R.string.txt_audio_files, filesSize));

                                            // Sets a fall-down layout animation on the list while
                                            // the activity is still attached.
                                            if (getActivity() != null) {
                                                LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(getActivity(),
                                                        R.anim.layout_fall_down);
                                                recyclerView.setLayoutAnimation(animation);
                                            }

                                            // Overrides the count set above with the number of
                                            // built items, which is lower when some files were
                                            // skipped.
                                            setRefreshing(musicItems.size());
                                        } else {
                                            setRefreshing(0);
                                        }
                                    } else {
                                        setRefreshing(0);
                                    }
                                }
                            }.executeOnExecutor(helper.getExecutorService());
                        } else {
                            setRefreshing(0);
                        }
                    }
                }
            }.executeOnExecutor(helper.getExecutorService());
        } else {
            setRefreshing(0);
        }
    }

    /**
     * Ends every load path. Storing newSize here means the next scan compares against built items,
     * not matching names: with 10 matching files and 2 unreadable, filesSize becomes 8, so the
     * next scan finds 10 and rebuilds again.
     */
    private void setRefreshing(int newSize) {
        filesSize = newSize;
        if (getActivity() != null)
            audioCount.setText(getActivity().getResources()
                    .getString(R.string.txt_audio_files, filesSize));

        refLayout.setRefreshing(false);
        // Resets the pull-progress bars and swaps the indeterminate bar back out, undoing any
        // state onEvent left behind.
        pbLeft.setProgress(0);
        pbRight.setProgress(0);
        progressLayout.setVisibility(View.VISIBLE);
        spb.setVisibility(View.GONE);
        // Zero items shows the empty image and hides both the list and the search bar; any
        // positive count does the reverse.
        emptyImage.setVisibility(newSize > 0 ? View.GONE : View.VISIBLE);
        recyclerView.setVisibility(newSize > 0 ? View.VISIBLE : View.GONE);
        sectionSearch.setVisibility(newSize > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check avoids registering twice, since onStart can run again before a matching
        // onStop.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Refresh refresh) {
        if (refresh.getTag().equals(TAG)) {
            pbLeft.setProgress(refresh.getProgress());
            pbRight.setProgress(refresh.getProgress());
            spb.setSmoothProgressDrawableSpeed(2.5F);
            // Once both bars reach MAX_PROGRESS the determinate bars are hidden and the
            // indeterminate bar is shown; any lower value brings the determinate bars back.
            if (pbLeft.getProgress() == RefreshView.MAX_PROGRESS) {
                progressLayout.setVisibility(View.GONE);
                spb.setVisibility(View.VISIBLE);
            } else {
                progressLayout.setVisibility(View.VISIBLE);
                spb.setVisibility(View.GONE);
            }
        }
    }

    private class SortFileByLastModifierASC implements Comparator<DocumentFile> {
        public int compare(DocumentFile a, DocumentFile b) {
            // Compares b with a, so the order is by descending modification time: the newest file
            // comes first.
            return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
        }
    }

    private class SortByNameASC implements Comparator<DocumentFile> {
        public int compare(DocumentFile a, DocumentFile b) {

            // When both names contain " - ", the part after the first separator, extension
            // included, is compared ignoring case; e.g. "B - apple.mp3" sorts before "A -
            // zoo.mp3". Otherwise the whole names are compared.
            if (a.getName().split(" - ").length > 1 && b.getName().split(" - ").length > 1)
                return a.getName().split(" - ")[1].toLowerCase().compareTo(b.getName().split(" - ")[1].toLowerCase());
            else
                return a.getName().toLowerCase().compareTo(b.getName().toLowerCase());

        }
    }

    private void initializeComponents(View view) {
        helper = Helper.getInstance(getActivity());
        audioCount = view.findViewById(R.id.audio_count);
        sectionSearch = view.findViewById(R.id.rl_search);
        sViewET = view.findViewById(R.id.et_search);
        icSearchIM = view.findViewById(R.id.icon_search);
        refLayout = view.findViewById(R.id.refresh_layout);
        refLayout.setRefreshStyle(RecyclerRefreshLayout.RefreshStyle.FLOAT);
        // The RefreshView gets TAG so that its Refresh events pass the tag check in onEvent.
        refLayout.setRefreshView(new RefreshView(getActivity(), TAG), new LinearLayout.LayoutParams(100, 100));

        emptyImage = view.findViewById(R.id.img_empty);

        recyclerView = view.findViewById(R.id.rv_downloaded);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        spinnerSort = view.findViewById(R.id.spinner_sort);
        progressLayout = view.findViewById(R.id.progress_layout);
        pbLeft = view.findViewById(R.id.progress_left);
        pbRight = view.findViewById(R.id.progress_right);
        spb = view.findViewById(R.id.prog);

        // All three bars share RefreshView.MAX_PROGRESS as their maximum, so the full-progress
        // check in onEvent compares the same scale.
        pbLeft.setMax(RefreshView.MAX_PROGRESS);
        pbRight.setMax(RefreshView.MAX_PROGRESS);
        spb.setMax(RefreshView.MAX_PROGRESS);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && getActivity() != null) {
            checkPermissions(false);
            helper.dismissSnackbar(TAG);
        }

    }
}
