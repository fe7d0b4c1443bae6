/*
 * Binds a list of users into RecyclerView rows, each with a name and a photo, and reports a row
 * tap to a FriendItemListener together with the whole list and the tapped position. The list is
 * public and held by reference, so callers that change it must notify the adapter themselves.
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
import ru.syvitro.dark.listener.FriendItemListener;
import ru.syvitro.dark.model.User;

public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.ViewHolder> {
    private Context context;

    public List<User> friendList;
    private final FriendItemListener listener;

    public UserListAdapter(Context context, List<User> friendList, FriendItemListener listener) {
        this.context = context;
        this.friendList = friendList;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_user, parent, false);
        return new ViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            holder.title.setText(friendList.get(position).getTitle());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A null photo and any exception from loading both fall back to the bundled default
            // icon. The icon is loaded through Glide like the photo, so that request replaces any
            // earlier one on this recycled view.
            if (friendList.get(position).getPhoto() != null) {
                Glide.with(context).load(friendList.get(position).getPhoto()).into(holder.photo);
            } else {
                Glide.with(context).load(R.drawable.ic_def_item).into(holder.photo);
            }
        } catch (Exception e) {
            Glide.with(context).load(R.drawable.ic_def_item).into(holder.photo);
        }
    }

    @Override
    public int getItemCount() {
        return friendList.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list is reordered or shortened.
        return position;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView photo;
        LinearLayout userItem;

        ViewHolder(View itemView, FriendItemListener listener) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            photo = itemView.findViewById(R.id.photo);
            userItem = itemView.findViewById(R.id.user_item);
            // The position is read at tap time and can be RecyclerView.NO_POSITION (-1) for a row
            // already removed.
            userItem.setOnClickListener(v -> listener.onFriendItemClick(friendList, getAdapterPosition()));
        }
    }



}
