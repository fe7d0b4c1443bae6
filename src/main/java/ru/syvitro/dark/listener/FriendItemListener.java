/*
 * Called for a tap on a friend, with the list and position.
 */
package ru.syvitro.dark.listener;

import java.util.List;

import ru.syvitro.dark.model.User;

public interface FriendItemListener {
    void onFriendItemClick(List<User> friends, int position);
}
