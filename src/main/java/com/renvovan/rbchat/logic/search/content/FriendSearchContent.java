/*
 * Friend section of the search screen: queryItems scans the cached roster and keeps each friend
 * whose nickname or remark-qualified name contains the key, ignoring case. The base class's search
 * stores the keyword first, and bindFriendItem and launchFullSearch reuse it, passing it to the
 * view holder and seeding the friends-only screen. A click opens a one-to-one chat using the
 * friend's uid and display name.
 */
package com.renvovan.rbchat.logic.search.content;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.eva.android.ArrayListObservable;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.alarm.AlarmsFragment;
import com.renvovan.rbchat.logic.search.SearchFriendsActivity;
import com.renvovan.rbchat.logic.search.viewholder.FriendViewHolder;

import java.util.ArrayList;
import java.util.List;

public class FriendSearchContent extends SearchContent {
    @Override
    public void handleItemClick(Fragment fr, RecyclerView.ViewHolder holder, View v, Object item) {
        openFriendChat(fr, (FriendViewHolder) holder, v, (RosterElementEntity) item);
    }

    @Override
    public void launchFullSearch(Fragment fr, View v) {
        // Opens the friends-only screen with the current keyword, every result shown and the input
        // left unfocused; these are the extra keys AbstractSearchActivity reads.
        Intent intent = new Intent(fr.getActivity(), SearchFriendsActivity.class);
        intent.putExtra("keyword", this.keyword);
        intent.putExtra("showAllResult", true);
        intent.putExtra("autoFocusSearchInputView", false);
        fr.startActivity(intent);
    }

    @Override
    public List<RosterElementEntity> queryItems(String key, boolean showAllResult) {
        List<RosterElementEntity> searchRes = new ArrayList<>();
        // A null key yields an empty list, and so does a missing roster or roster data list.
        if (key != null) {
            ArrayListObservable friendList = MyApplication.getInstance().getImManager().getCacheProvider().getRosterList(null, false);
            if (friendList != null && friendList.getDataList() != null) {
                for (RosterElementEntity user : (ArrayList<RosterElementEntity>) friendList.getDataList()) {
                    // Both names are compared lower-cased, so key ab matches nickname xABy; null
                    // entries and null names never match, and a friend matching both names is
                    // still added only once.
                    boolean found = user != null && user.getNickname() != null && user.getNickname().toLowerCase().contains(key.toLowerCase());
                    boolean foundRemark = user != null && user.getNickNameWithRemark() != null && user.getNickNameWithRemark().toLowerCase().contains(key.toLowerCase());
                    if (found || foundRemark) {
                        searchRes.add(user);
                    }
                }
            }
        }
        return searchRes;
    }

    @Override
    public String getTitle() {
        return "好友";
    }

    @Override
    public int getLayoutRes() {
        return R.layout.search_result_item_friend;
    }

    @Override
    public void bindItem(Fragment fr, RecyclerView.ViewHolder holder, Object model, boolean showAllResult) {
        bindFriendItem(fr, (FriendViewHolder) holder, (RosterElementEntity) model, showAllResult);
    }

    public void openFriendChat(Fragment fr, FriendViewHolder holder, View view, RosterElementEntity friend) {
        // Uses the remark-qualified name as the chat title, and passes null where
        // MsgSummaryContent passes a message fingerprint.
        AlarmsFragment.openSingleChat(fr.getActivity(), friend.getUser_uid(), friend.getNickNameWithRemark(), null);
    }

    public void bindFriendItem(Fragment fr, FriendViewHolder holder, RosterElementEntity friend, boolean showAllResult) {
        holder.bindFriend(this.keyword, friend, showAllResult);
    }

    @Override
    public FriendViewHolder createViewHolder(Fragment fr, ViewGroup parent, int viewType) {
        // Inflates the same layout getLayoutRes reports without attaching it, since RecyclerView
        // attaches item views itself.
        View v = LayoutInflater.from(fr.getActivity()).inflate(R.layout.search_result_item_friend, parent, false);
        return new FriendViewHolder(fr, v);
    }

}
