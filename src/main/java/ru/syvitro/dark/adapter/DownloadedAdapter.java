/*
 * Lists downloaded tracks in a local, headerless adapter and keeps the rows in step with
 * PlaylistHolder. The adapter observes the PlaylistHolder instance and redraws all rows on the UI
 * thread when it sends a notification. A bound row gets accent colors and an equalizer when it
 * matches the last-played or current item, and its action icon becomes a delete button. removeItem
 * hands the shortened list back to PlaylistHolder when the playing item is a download, and
 * reloadList swaps the backing list.
 */
package ru.syvitro.dark.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import ru.syvitro.dark.R;
import ru.syvitro.dark.cons.Constant;
import ru.syvitro.dark.enums.TypeEnum;
import ru.syvitro.dark.holder.PlaylistHolder;
import ru.syvitro.dark.listener.MusicItemListener;
import ru.syvitro.dark.model.MusicItem;

public class DownloadedAdapter extends BaseRecyclerViewAdapter {
    /**
     * A separate copy of the context, since the base class keeps its own field private; it is
     * assigned only after the base constructor returns.
     */
    private Context context;
    private static final String TAG = DownloadedAdapter.class.getSimpleName();

    public DownloadedAdapter(Context context, List<MusicItem> items, MusicItemListener playerListener) {
        // No titles are passed, so the base header fields stay null, and TYPE_LOCAL means no
        // header row.
        super(context, items, playerListener, new String[]{}, TypeEnum.TYPE_LOCAL);
        this.context = context;
    }

    @Override
    protected void subscribeOnObservables() {
        // Creates a PlaylistHolder with an empty list when none exists, so addObserver has a
        // target.
        if (PlaylistHolder.getInstance(context) == null)
            PlaylistHolder.newInstance(context, new ArrayList<>());
        PlaylistHolder.getInstance(context).addObserver(this);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
    }

    /**
     * Downloads have no download-all button and no popular section, so both hooks do nothing.
     */
    @Override
    protected void bindDownloadAllBtn(ViewHolder holder, List<MusicItem> items) {

    }

    @Override
    protected void bindPopularSection(int position) {

    }

    @Override
    protected void bindPlayButton(BaseRecyclerViewAdapter.ViewHolder holder) {
        try {
            String title = holder.itemMI.getTitle();
            String artist = holder.itemMI.getArtist();
            String playingTitle;
            String playingArtist = "";
            int playingID;
            MusicItem itemPlaying = PlaylistHolder.getInstance(context).getLastPlaying();
            if (itemPlaying != null) {
                playingTitle = PlaylistHolder.getInstance(context).getLastPlaying().getTitle();
                playingArtist = PlaylistHolder.getInstance(context).getLastPlaying().getArtist();
                playingID = PlaylistHolder.getInstance(context).getLastPlaying().get_id();
            } else if (PlaylistHolder.getInstance(context).getItemPlaying() != null) {
                playingTitle = PlaylistHolder.getInstance(context).getItemPlaying().getTitle();
                playingArtist = PlaylistHolder.getInstance(context).getItemPlaying().getArtist();
                playingID = PlaylistHolder.getInstance(context).getItemPlaying().get_id();
            } else {
                playingTitle = "";
                playingID = -1;
            }
            int iS = holder.itemMI.getSection();
            int pS = PlaylistHolder.getInstance(context).getSection();

            if (artist.equals(playingArtist) && title.equals(playingTitle)
                    && iS == pS && playingID == holder.itemMI.get_id()) {
                holder.artist.setTextColor(context.getResources().getColor(R.color.colorAccent));
                holder.title.setTextColor(context.getResources().getColor(R.color.colorAccent));
                holder.duration.setTextColor(context.getResources().getColor(R.color.colorAccent));
                holder.icShadow.setVisibility(View.VISIBLE);
                holder.eView.setVisibility(View.VISIBLE);

                // Calls newInstance with this adapter's list and reads the playing item from the
                // result; when there is one, the current playing id is set to this row's id.
                MusicItem item = PlaylistHolder.newInstance(context, musicItemList).getItemPlaying();

                if (item != null)
                    PlaylistHolder.getInstance(context).setCurrentPlaying(holder.itemMI.get_id());

                // Posted to this thread's Handler so it runs after the bind. The equalizer
                // animates only when the playing item's id is this row's id; otherwise it stays
                // visible but stopped.
                new Handler().post(() -> {
                    if (item != null && item.get_id() == holder.itemMI.get_id())
                        holder.eView.resume(true);
                    else
                        holder.eView.stop(true);
                });
            } else {
                // Non-matching rows get the normal colors and a stopped, hidden equalizer, because
                // reused holders may still carry the highlight.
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

    @Override
    protected void setListener(ViewHolder holder) {
        // setListener runs last in bind, so this delete icon and its word replace the block or
        // menu icon set there.
        holder.icLoadIM.setImageResource(R.drawable.delete);
        holder.icLoadWord.setText(R.string.txt_delete);

        // Clicking a row plays its item and passes the whole downloaded list with it.
        holder.audio.setOnClickListener(v -> {
            if (pListener != null)
                pListener.onPlayButtonPressed(holder.itemMI, musicItemList, true);
        });

        holder.audio.setOnLongClickListener(v -> {
            if (pListener != null)
                pListener.onItemLongPressed(holder.itemMI);
            return true;
        });

        // The delete button passes this adapter and the row's adapter position to the listener.
        holder.loadingFL.setOnClickListener(v -> {
            if (pListener != null)
                pListener.onRemoveButtonPressed(holder.itemMI, this, holder.getAdapterPosition());
        });
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public void update(Observable observable, Object o) {
        // Any PlaylistHolder notification redraws every row on the UI thread; the context must be
        // an Activity, and a failure here is only printed.
        if (observable instanceof PlaylistHolder) {
            try {
                ((Activity) context).runOnUiThread(this::notifyDataSetChanged);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * itemPosition both indexes musicItemList and names the removed row. If the current item, or
     * otherwise the last-played item, belongs to the downloads section, PlaylistHolder is rebuilt
     * with the shortened list. The ad count follows at the next bind.
     */
    public void removeItem(int itemPosition) {
        musicItemList.remove(itemPosition);
        if (PlaylistHolder.getInstance(context) != null) {
            if (PlaylistHolder.getInstance(context).getItemPlaying() != null &&
                    PlaylistHolder.getInstance(context).getItemPlaying().getSection() == Constant.SECTION_DOWNLOADS)
                PlaylistHolder.newInstance(context, musicItemList);

            else if (PlaylistHolder.getInstance(context).getLastPlaying() != null &&
                    PlaylistHolder.getInstance(context).getLastPlaying().getSection() == Constant.SECTION_DOWNLOADS)
                PlaylistHolder.newInstance(context, musicItemList);
        }
        notifyItemRangeRemoved(itemPosition, 1);
    }

    public void reloadList(List<MusicItem> localItemList) {
        // The passed list itself becomes the backing list, so later changes to it show here;
        // exceptions from notifyDataSetChanged are dropped.
        musicItemList = localItemList;
        try {
            notifyDataSetChanged();
        } catch (Exception ignored) {
        }
    }
}
