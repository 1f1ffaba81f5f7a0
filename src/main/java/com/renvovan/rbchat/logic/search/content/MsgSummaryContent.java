/*
 * Message-summary section of search: queryItems asks the local chat database for per-conversation
 * matches, passing 4 in the compact view and 0 when all results are shown. A row with one hit
 * opens the chat directly with that message's fingerprint, while a row with several hits opens
 * SearchMsgsDetailActivity, which pages through them through MsgDetailContent. The two static
 * helpers build that intent and open single or group chats, and they work from any Context.
 */
package com.renvovan.rbchat.logic.search.content;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.db.ChatMsgDao;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.alarm.AlarmsFragment;
import com.renvovan.rbchat.logic.search.SearchMsgSummaryActivity;
import com.renvovan.rbchat.logic.search.SearchMsgsDetailActivity;
import com.renvovan.rbchat.logic.search.model.MsgSummaryContentDTO;
import com.renvovan.rbchat.logic.search.viewholder.MsgSummaryViewHolder;

import java.util.ArrayList;
import java.util.List;

public class MsgSummaryContent extends SearchContent {
    private static final String TAG = "c";

    /**
     * The extras match what AbstractSearchActivity and SearchMsgsDetailActivity read; item travels
     * under msgSummarySS and is read back with getSerializableExtra, so the DTO has to be
     * Serializable.
     */
    public static Intent createDetailIntent(Context c, String key, MsgSummaryContentDTO item) {
        Intent intent = new Intent(c, SearchMsgsDetailActivity.class);
        intent.putExtra("keyword", key);
        intent.putExtra("showAllResult", true);
        intent.putExtra("autoFocusSearchInputView", false);
        intent.putExtra("msgSummarySS", item);
        return intent;
    }

    public static void openChatFromSummary(Context c, MsgSummaryContentDTO item, String fp) {
        int chatType = item.getChatType();
        if (chatType == 0) {//如果是单聊信息
            String friend_uid = item.getDataId();
            // A friend opens with a null display name; for a uid not in the cached roster, the
            // name comes from MsgSummaryViewHolder.resolveSenderName.
            boolean inFriendList = MyApplication.getInstance().getImManager().getCacheProvider().containsUid(friend_uid);
            String displayName;
            if (!inFriendList) {
                displayName = MsgSummaryViewHolder.resolveSenderName(friend_uid);
            } else {
                displayName = null;
            }
            AlarmsFragment.openSingleChat(c, friend_uid, displayName, fp);
        } else {//如果是群聊信息
            String gid = item.getDataId();
            // Group chats open with only the id and fingerprint, with no entity.
            AlarmsFragment.openGroupChat(c, gid, null, fp);
        }
    }

    @Override
    public void handleItemClick(Fragment fr, RecyclerView.ViewHolder holder, View v, Object item) {
        handleSummaryClick(fr, (MsgSummaryViewHolder) holder, v, (MsgSummaryContentDTO) item);
    }

    @Override
    public void launchFullSearch(Fragment fr, View v) {
        // Opens the message-summary-only screen with the keyword, all results shown and an
        // unfocused input.
        Intent intent = new Intent(fr.getActivity(), SearchMsgSummaryActivity.class);
        intent.putExtra("keyword", this.keyword);
        intent.putExtra("showAllResult", true);
        intent.putExtra("autoFocusSearchInputView", false);
        fr.startActivity(intent);
    }

    @Override
    public List<MsgSummaryContentDTO> queryItems(String key, boolean showAllResult) {
        List<MsgSummaryContentDTO> searchRes = new ArrayList<>();
        ChatMsgDao db = null;
        try {
            db = ChatMsgDao.getInstance(MyApplication.getInstance());
            db.open();
            // Passes 0 when all results are shown and 4 otherwise.
            searchRes = db.searchMessageSummaries(key, showAllResult ? 0 : 4);
        } catch (Exception e) {
            // Any failure while opening or querying is logged, and the empty list built above is
            // returned.
            Log.w(TAG, e);
        } finally {
            // Close runs even after a failure, and an exception from close itself is swallowed.
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                }
            }
        }

        return searchRes;
    }

    @Override
    public String getTitle() {
        return "聊天记录";
    }

    @Override
    public int getLayoutRes() {
        return R.layout.search_result_item_message_summary;
    }

    @Override
    public void bindItem(Fragment fr, RecyclerView.ViewHolder holder, Object model, boolean showAllResult) {
        bindSummaryItem(fr, (MsgSummaryViewHolder) holder, (MsgSummaryContentDTO) model, showAllResult);
    }

    public void handleSummaryClick(Fragment fr, MsgSummaryViewHolder holder, View view, MsgSummaryContentDTO msg) {
        // A null msg is ignored.
        if (msg != null) {
            // One hit opens the chat at its fingerprint; any other count, including 0, opens the
            // detail screen.
            if (msg.getResultCount() == 1) {
                //直接聊天
                openChatFromSummary(fr.getActivity(), msg, msg.getFp());
            } else {
                //打开多个结果页面
                Intent intent = createDetailIntent(fr.getActivity(), this.keyword, msg);
                fr.startActivity(intent);
            }
        }
    }

    public void bindSummaryItem(Fragment fr, MsgSummaryViewHolder holder, MsgSummaryContentDTO msg, boolean showAllResult) {
        holder.bindSummary(this.keyword, msg, showAllResult);
    }

    @Override
    public MsgSummaryViewHolder createViewHolder(Fragment fr, ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(fr.getActivity()).inflate(R.layout.search_result_item_message_summary, parent, false);
        return new MsgSummaryViewHolder(fr, v);
    }


}
