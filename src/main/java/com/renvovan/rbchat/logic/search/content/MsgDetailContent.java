/*
 * Message-detail section for one conversation, fed by the MsgSummaryContentDTO that
 * SearchMsgsDetailActivity hands over. queryItems fetches the first page of matching messages from
 * the server and replaces results; loadMore fetches a further page using lastCollectId and appends
 * it to results. requestMessages converts each MsgDto into a MsgDetailContentDTO and moves
 * lastCollectId to the last raw message, the paging cursor that both calls share. Clicking a row
 * opens the chat history, passing that message's fingerprint.
 */
package com.renvovan.rbchat.logic.search.content;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanbevex.compose.data.model.HttpBaseRsp;
import com.lanbevex.compose.network.ImApi;
import com.google.gson.reflect.TypeToken;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.history.ChattingHistoryActivity;
import com.renvovan.rbchat.logic.chat_root.model.MsgDto;
import com.renvovan.rbchat.logic.search.model.MsgDetailContentDTO;
import com.renvovan.rbchat.logic.search.model.MsgSummaryContentDTO;
import com.renvovan.rbchat.logic.search.viewholder.MsgDetailViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgDetailContent extends SearchContent {
    /**
     * Must be non-null before any query or click, since its chat type and id are read without a
     * null check.
     */
    private MsgSummaryContentDTO summary = null;
    /**
     * Paging cursor: the collect id of the last message in the most recent non-empty response.
     */
    private Integer lastCollectId = null;
    /**
     * Accumulated rows: queryItems replaces the list, loadMore appends to it, and both return it
     * as is.
     */
    private List<MsgDetailContentDTO> results = new ArrayList<>();

    public MsgDetailContent(MsgSummaryContentDTO msg) {
        this.summary = msg;
    }

    @Override
    public void handleItemClick(Fragment fr, RecyclerView.ViewHolder holder, View v, Object item) {
        openChatHistory(fr, (MsgDetailViewHolder) holder, v, (MsgDetailContentDTO) item);
    }

    @Override
    public void launchFullSearch(Fragment fr, View v) {
//无需跳转二级页面
    }

    @Override
    public List<MsgDetailContentDTO> loadMore(String key, boolean showAllResult) {
        Map<String, Object> params = new HashMap<>();
        // Chat type 1 sends the conversation id as gid; any other type sends it as ruid.
        if (summary.getChatType() == 1) {
            params.put("gid", summary.getDataId());
            params.put("lastCollectId", lastCollectId);
            params.put("msgContent", key);
        } else {
            params.put("ruid", summary.getDataId());
            params.put("lastCollectId", lastCollectId);
            params.put("msgContent", key);
        }
        // Appends the next page, so the returned list holds the first page plus every page loaded
        // since.
        results.addAll(requestMessages(params));
        return results;
    }

    @Override
    public List<MsgDetailContentDTO> queryItems(String key, boolean showAllResult) {
        // First page, so no lastCollectId is sent, unlike loadMore.
        Map<String, Object> params = new HashMap<>();
        if (summary.getChatType() == 1) {
            params.put("gid", summary.getDataId());
            params.put("msgContent", key);
        } else {
            params.put("ruid", summary.getDataId());
            params.put("msgContent", key);
        }
        results = requestMessages(params);
        return results;
    }

    @Override
    public String getTitle() {
        return "聊天记录";
    }

    @Override
    public int getLayoutRes() {
        return R.layout.search_result_item_message_detail;
    }

    @Override
    public void bindItem(Fragment fr, RecyclerView.ViewHolder holder, Object model, boolean showAllResult) {
        bindDetailItem(fr, (MsgDetailViewHolder) holder, (MsgDetailContentDTO) model, showAllResult);
    }

    public void openChatHistory(Fragment fr, MsgDetailViewHolder holder, View view, MsgDetailContentDTO msg) {
        // Summary type 1 maps to history type 2, and any other type maps to 0.
        int chatType = this.summary.getChatType() == 1 ? 2 : 0;
        Intent intent = ChattingHistoryActivity.newIntent(fr.getActivity(), summary.getDataId(), summary.getDataName(), chatType, msg.getFp());
        fr.startActivity(intent);
    }

    public List<MsgDetailContentDTO> requestMessages(Map<String, Object> params) {
        List<MsgDetailContentDTO> msgs = new ArrayList<>();
        HttpBaseRsp rsp = ImApi.fetchFriendMsgsSync(params, new TypeToken<ArrayList<MsgDto>>() {
        }.getType());
        // Only a non-null code equal to 200 with non-null data produces rows; anything else
        // returns an empty list and leaves lastCollectId unchanged.
        if (rsp != null && rsp.getCode() != null && rsp.getCode().intValue() == 200) {
            if (rsp.getData() != null) {
                ArrayList<MsgDto> msgList = (ArrayList<MsgDto>) rsp.getData();
                for (MsgDto msg : msgList) {
                    MsgDetailContentDTO msgItem = new MsgDetailContentDTO();
                    msgItem.setSenderId(msg.getSrcUid());
                    msgItem.setSenderDisplayName(msg.getNickname());
                    // A null chat type or a null time falls back to 0.
                    msgItem.setChatType(msg.getChatType() != null ? msg.getChatType().intValue() : 0);
                    msgItem.setDataId(msg.getSrcUid());
                    msgItem.setDate(msg.getMsgTime2() != null ? msg.getMsgTime2().longValue() : 0);
                    msgItem.setText(msg.getMsgContent());
                    msgItem.setFp(msg.getFingerprint());
                    msgs.add(msgItem);
                }
                // An empty page keeps the previous cursor.
                if (!msgList.isEmpty()) {
                    lastCollectId = msgList.get(msgList.size() - 1).getCollectId();
                }
            }
        }
        return msgs;
    }

    public void bindDetailItem(Fragment fr, MsgDetailViewHolder holder, MsgDetailContentDTO msg, boolean showAllResult) {
        holder.bindDetail(this.keyword, msg, showAllResult);
    }

    @Override
    public MsgDetailViewHolder createViewHolder(Fragment fr, ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(fr.getActivity()).inflate(R.layout.search_result_item_message_detail, parent, false);
        return new MsgDetailViewHolder(fr, v);
    }


}
