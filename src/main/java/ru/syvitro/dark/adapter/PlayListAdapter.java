/*
 * Binds a list of playlists into RecyclerView rows, each showing a title and a cover image, and
 * reports row taps to a PlaylistItemListener. The list is public and held by reference, so callers
 * that change it must notify the adapter themselves.
 */
package ru.syvitro.dark.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import ru.syvitro.dark.R;
import ru.syvitro.dark.listener.PlaylistItemListener;
import ru.syvitro.dark.model.PlayList;

public class PlayListAdapter extends RecyclerView.Adapter<PlayListAdapter.ViewHolder> {
    private Context context;

    public List<PlayList> playLists;
    private final PlaylistItemListener listener;

    public PlayListAdapter(Context context, List<PlayList> playLists, PlaylistItemListener listener) {
        this.context = context;
        this.playLists = playLists;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_playlist, parent, false);
        return new ViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            // A failure to read or set the title is printed, and binding goes on to the image.
            holder.title.setText(playLists.get(position).getTitle());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // An empty image string uses the bundled playlist drawable, and so does any exception,
            // such as a null image.
            if (!playLists.get(position).getImage().equals("")) {
                Glide.with(context).load(playLists.get(position).getImage()).into(holder.image);
            } else {
                holder.image.setImageResource(R.drawable.playlist);
            }
        } catch (Exception ignored) {
            holder.image.setImageResource(R.drawable.playlist);
        }
    }

    @Override
    public int getItemCount() {
        return playLists.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions, so they shift when items are inserted or removed.
        return position;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView image;
        LinearLayout playlistItem;

        ViewHolder(View itemView, PlaylistItemListener listener) {
            super(itemView);

            title = itemView.findViewById(R.id.playlist_name);
            image = itemView.findViewById(R.id.img_background);
            playlistItem = itemView.findViewById(R.id.playlist_item);
            // The inner holder reads playLists at tap time, so the listener gets the adapter's
            // current list and the row's position at that moment. That position is
            // RecyclerView.NO_POSITION (-1) if the row was removed but not yet laid out again.
            playlistItem.setOnClickListener(v -> listener.onPlaylistItemClick(playLists, getAdapterPosition()));
        }
    }



}
