/*
 * Shows music tracks through the shared base adapter and highlights the row that matches what the
 * PlaylistHolder singleton reports as playing or last played. The adapter observes that holder and
 * redraws every row on the UI thread whenever the holder notifies. Taps, long presses and download
 * buttons are forwarded to the MusicItemListener, while the paging, removal and reload methods
 * change musicItemList and then notify the view. Track ids double as list positions, which
 * addNewPage sets and bindPlayButton relies on.
 */
package ru.syvitro.dark.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import ru.syvitro.dark.R;
import ru.syvitro.dark.cons.Constant;
import ru.syvitro.dark.enums.TypeEnum;
import ru.syvitro.dark.holder.PlaylistHolder;
import ru.syvitro.dark.listener.MusicItemListener;
import ru.syvitro.dark.model.MusicItem;

public class MusicAdapter extends BaseRecyclerViewAdapter {
    private static final String TAG = MusicAdapter.class.getSimpleName();
    private OnSuccessListener onSuccessListener;
    private Context context;

    public MusicAdapter(Context context, List<MusicItem> musicItemList, MusicItemListener pListener,
                        String[] sections, TypeEnum type) {
        super(context, musicItemList, pListener, sections, type);
        this.context = context;
    }

    public void setOnSuccessListener(OnSuccessListener onSuccessListener) {
        this.onSuccessListener = onSuccessListener;
    }

    /**
     * Reuses the Play Services callback as a plain position callback, set through
     * setOnSuccessListener; with none set, nothing happens.
     */
    @Override
    protected void bindPopularSection(int position) {
        if(onSuccessListener != null) {
            onSuccessListener.onSuccess(position);
        }
    }

    /**
     * Creates the PlaylistHolder singleton with an empty list when none exists yet, so addObserver
     * below always has an instance to register on.
     */
    @Override
    protected void subscribeOnObservables() {
        if (PlaylistHolder.getInstance(context) == null) {
            PlaylistHolder.newInstance(context, new ArrayList<>());
        }
        PlaylistHolder.getInstance(context).addObserver(this);
    }

    /**
     * A row counts as playing only when its artist, title and id match the holder's last played
     * track (or the playing one if there is none) and its section equals the holder's section.
     * With nothing playing, the defaults -1 and empty strings keep ordinary rows plain. Any
     * exception is printed, and the row keeps its earlier styling.
     */
    @Override
    protected void bindPlayButton(ViewHolder holder) {
        try {
            int id = holder.itemMI.get_id();
            String trackTitle = holder.itemMI.getTitle();
            String trackArtist = holder.itemMI.getArtist();

            int id_play = -1;
            String trackTitlePlaying = "";
            String trackArtistPlaying = "";

            if (PlaylistHolder.getInstance(context) != null) {
                if (PlaylistHolder.getInstance(context).getLastPlaying() != null) {
                    trackTitlePlaying = PlaylistHolder.getInstance(context).getLastPlaying().getTitle();
                    trackArtistPlaying = PlaylistHolder.getInstance(context).getLastPlaying().getArtist();
                    id_play = PlaylistHolder.getInstance(context).getLastPlaying().get_id();
                } else if (PlaylistHolder.getInstance(context).getItemPlaying() != null) {
                    trackTitlePlaying = PlaylistHolder.getInstance(context).getItemPlaying().getTitle();
                    trackArtistPlaying = PlaylistHolder.getInstance(context).getItemPlaying().getArtist();
                    id_play = PlaylistHolder.getInstance(context).getItemPlaying().get_id();
                }
            }

            int section = holder.itemMI.getSection();
            int sectionPlaying = PlaylistHolder.getInstance(context).getSection();

            if (trackArtist.equals(trackArtistPlaying) &&
                    trackTitle.equals(trackTitlePlaying) &&
                    section == sectionPlaying && id == id_play) {
                holder.artist.setTextColor(context.getResources().getColor(R.color.colorAccent));
                holder.title.setTextColor(context.getResources().getColor(R.color.colorAccent));
                holder.duration.setTextColor(context.getResources().getColor(R.color.colorAccent));

                holder.eView.setVisibility(View.VISIBLE);
                holder.icShadow.setVisibility(View.VISIBLE);

                // Rebuilds the holder from this adapter's list before reading its playing item.
                // When one exists, the row id is stored as the current playing index, which works
                // because addNewPage makes ids equal list positions.
                MusicItem musicItem = PlaylistHolder.newInstance(context, musicItemList).getItemPlaying();

                if (musicItem  != null) {
                    PlaylistHolder.getInstance(context).setCurrentPlaying(holder.itemMI.get_id());
                }

                // Posting defers the visualizer change until after this bind. A row matched
                // through the last played track whose id differs from the playing one shows the
                // visualizer stopped.
                new Handler().post(() -> {
                    // Визуализация плей/пауза. A visualization of the play / pause
                    if (musicItem != null && musicItem.get_id() == holder.itemMI.get_id()) {
                        holder.eView.resume(true);
                    } else {
                        holder.eView.stop(true);
                    }
                });
            } else {
                holder.title.setTextColor(context.getResources().getColor(R.color.colorWhite));
                holder.artist.setTextColor(context.getResources().getColor(R.color.colorPrimarySoLight));
                holder.duration.setTextColor(context.getResources().getColor(R.color.colorPrimarySoLight));

                holder.icShadow.setVisibility(View.INVISIBLE);
                holder.eView.setVisibility(View.INVISIBLE);
                holder.eView.stop(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A tap passes the track and the whole list to the listener before setting isClickedAudio. A
     * long press returns true, so it is consumed and no tap follows.
     */
    @Override
    protected void setListener(ViewHolder holder) {
        holder.audio.setOnClickListener(view -> {
            if (pListener != null) {
                pListener.onPlayButtonPressed(holder.itemMI, musicItemList, false);
            }

            isClickedAudio = true;
        });

        holder.audio.setOnLongClickListener(view -> {
            if (pListener != null) {
                pListener.onItemLongPressed(holder.itemMI);
            }

            return true;
        });

        holder.loadingFL.setOnClickListener(view -> {
            if (pListener != null) {
                pListener.onDownloadButtonPressed(holder.itemMI);
            }
        });
    }

    @Override
    protected void bindDownloadAllBtn(ViewHolder holder, List<MusicItem> list) {
        holder.btnDownloadAll.setOnClickListener(view -> {
            if (pListener != null) {
                pListener.onDownloadAllButtonPressed(list);
            }
        });
    }

    /**
     * Добавить страницу в recyclerView
     * Add page in recyclerView
     */
    public void addNewPage(List<MusicItem> musicItemList) {
        // The start is read before appending, so with getItemCount at 20 and a page of 10 the
        // inserted range begins at 20. Every id is then rewritten to its index in musicItemList.
        int start = getItemCount();
        this.musicItemList.addAll(musicItemList);
        notifyItemRangeInserted(start, musicItemList.size());
        for (int i = 0; i < this.musicItemList.size(); i++) {
            this.musicItemList.get(i).set_id(i);
        }
    }

    /**
     * Удалить item из списка
     * Removing an item from the list
     */
    public void removeItem(int pos) {
        // Positions at or past the end are ignored. If the playing track, or else the last played
        // one, is in SECTION_MY_MUSIC, the holder is rebuilt from the shortened list. Ids are not
        // renumbered here.
        if (pos < musicItemList.size()) {
            musicItemList.remove(pos);

            if (PlaylistHolder.getInstance(context) != null) {
                if (PlaylistHolder.getInstance(context).getItemPlaying() != null) {
                    if (PlaylistHolder.getInstance(context).getItemPlaying().getSection() == Constant.SECTION_MY_MUSIC) {
                        PlaylistHolder.newInstance(context, musicItemList);
                    }
                } else if (PlaylistHolder.getInstance(context).getLastPlaying() != null) {
                    if (PlaylistHolder.getInstance(context).getLastPlaying().getSection() == Constant.SECTION_MY_MUSIC) {
                        PlaylistHolder.newInstance(context, musicItemList);
                    }
                }
            }
            notifyItemRangeRemoved(pos, 1);
        }
    }

    /**
     * заполняем список в адаптере обновленным списком.
     * Fill in the list in the adapter
     */
    public void reloadList(List<MusicItem> musicItemList) {
        // The caller's list is kept by reference, not copied. The notify call is wrapped because
        // RecyclerView throws when told of changes during layout or scrolling.
        this.musicItemList = musicItemList;
        // One ad per 23 rows before the last item: 50 items give 2, and fewer than 23 give 0.
        setAdsCount(adsFor(this.musicItemList.size()));
        try {
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * обработчик оповещений. При изменении PlaylistHolder список обновляется.
     * Notification handler
     */
    @Override
    public void update(Observable observable, Object o) {
        // Only PlaylistHolder notices trigger a redraw, which runOnUiThread runs at once on the UI
        // thread or posts there otherwise. A context that is not an Activity fails the cast, and
        // the exception is only printed.
        if (observable instanceof PlaylistHolder) {
            try {
                ((Activity) context).runOnUiThread(this::notifyDataSetChanged);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
