/*
 * Shows a group's file or image messages as a paged list, fetched through ImApi with a
 * message-type filter and an optional text keyword. readIntent reads the group id, initView builds
 * the views and the adapter, onInitData picks the file tab, and bindListeners wires the refresh,
 * load-more, tab and search controls. Every request goes through loadMessages: a null fingerprint
 * replaces the list, and the last item's fingerprint appends the next page. The msgType and
 * keyword fields carry the current filter into each request, and selectTab only updates that
 * filter and the tab styling, issuing no request itself.
 */
package com.renvovan.rbchat.logic.search.group_files;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import com.lanbevex.compose.network.ImApi;
import com.lanbevex.compose.network.ResultCallback;
import com.eva.android.widget.ARecyclerViewAdapter;
import com.eva.android.widget.ActivityRoot;
import com.eva.android.widget.ImageLoader;
import com.eva.android.widget.SearchInputView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.renvovan.rainbowchat.http.logic.dto.TimeToolKit;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.ChatItemViewHelper;
import com.renvovan.rbchat.logic.chat_root.model.FileMeta;
import com.renvovan.rbchat.logic.chat_root.model.MsgDto;

import app.image.IntentFactory;
import app.filetransfer.FilePaths;
import com.renvovan.rbchat.logic.chat_root.sendfile.BigFileViewerActivity;
import app.util.IntentBuilder;
import app.refresh.RefreshContent;

import common.AppContextHolder;

import storage.FileDirUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.StringUtils;

public class GroupFilesActivity extends ActivityRoot {
    /**
     * Read from the "__gid__" extra and passed to every fetch, so it has to be set before the
     * first load.
     */
    private String groupId;

    /**
     * Trimmed search text sent as msgContent; it is set to null when the tab changes or the search
     * box is emptied.
     */
    private String keyword;

    private RecyclerView recyclerView;
    private SmartRefreshLayout refreshLayout;
    private TextView fileTab;
    private TextView imageTab;

    private SearchInputView searchInput;
    private TextView searchConfirm;

    /**
     * Starts at -1 so that the first selectTab(5) from onInitData counts as a change and resets
     * the keyword and the search box.
     */
    private int msgType = -1;
    private GroupFilesAdapter adapter;

    /**
     * Builds the query from the current msgType and keyword, so a call made right after a field
     * changes uses the new filter. A null fingerprint asks for the first page; a non-null one is
     * the cursor that marks where the next page starts.
     */
    private void loadMessages(final String fingerprint) {
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("fingerprint", fingerprint);
        paramsMap.put("msgType", msgType);
        paramsMap.put("msgContent", keyword);

        ImApi.fetchGroupMsgs(groupId, 5, paramsMap, new ResultCallback<List<MsgDto>>() {
            @Override
            public void onResponse(@Nullable List<MsgDto> result, @Nullable Integer errCode, @Nullable String errMsg) {
                // On a first-page load, a null result (errCode and errMsg are not read) empties
                // the list instead of keeping the old query's rows. On a later page, a null result
                // leaves the list unchanged.
                if (fingerprint == null) {
                    adapter.setListData(result == null ? new ArrayList<>() : result);
                } else if (result != null) {
                    for (MsgDto msg : result) {
                        adapter.addItem(msg);
                    }
                }
            }
        });
    }

    private void onRefresh(RefreshContent content) {
        loadMessages(null);
        // The spinner stops on a fixed 500 ms delay started right after the request is sent, not
        // when the response comes back.
        content.finishRefresh(500);
    }

    private void onLoadMore(RefreshContent content) {
        // The fingerprint of the last row is the paging cursor. On an empty list nothing is
        // requested, but the load-more indicator still finishes.
        MsgDto more = (MsgDto) adapter.getLastItem();
        if (null != more) {
            loadMessages(more.getFingerprint());
        }
        content.finishLoadMore(500);
    }

    private void onFileTabClick(View view) {
        // 5 is the type value that both selectTab and the adapter treat as a file message.
        selectTab(5);
    }

    private void onImageTabClick(View view) {
        // 1 is the type value that both selectTab and the adapter treat as an image message.
        selectTab(1);
    }

    private void onSearchClick(View view) {
        // The raw text is passed to StringUtils.isTrimEmpty. Only the trimmed form is stored and sent.
        String keyword = searchInput.getEditView().getText().toString();
        if (!com.blankj.utilcode.util.StringUtils.isTrimEmpty(keyword)) {
            this.keyword = keyword.trim();
            loadMessages(null);
        }
    }

    private void onKeywordChanged(String keyword) {
        // The keyword is reset and the list reloaded only when StringUtils.isEmpty accepts the text. Otherwise
        // typing sends no query until the confirm button is pressed.
        if (com.blankj.utilcode.util.StringUtils.isEmpty(keyword)) {
            this.keyword = null;
            loadMessages(null);
        }
    }



    /**
     * The extra key has to match the one readIntent reads.
     */
    public static Intent newIntent(Context context, String gid) {
        return new Intent(context, GroupFilesActivity.class)
                .putExtra("__gid__", gid);
    }

    /**
     * Tapping the tab that is already selected keeps the keyword and the typed text and only
     * applies the styling again. A value other than 5 or 1 would update the fields but leave both
     * tabs styled as they were.
     */
    private void selectTab(int msgType) {
        if (msgType != this.msgType) {
            this.msgType = msgType;
            keyword = null;
            searchInput.setKeyword("");
        }

        if (msgType == 5) {
            fileTab.setTextColor(Color.WHITE);
            fileTab.setActivated(true);

            imageTab.setActivated(false);
            imageTab.setTextColor(AppContextHolder.getColor(R.color.text_h6));
        } else if (msgType == 1) {
            fileTab.setTextColor(AppContextHolder.getColor(R.color.text_h6));
            fileTab.setActivated(false);

            imageTab.setActivated(true);
            imageTab.setTextColor(Color.WHITE);
        }
    }

    @Override
    protected void onInitData() {
        super.onInitData();
        selectTab(5);
    }

    @Override
    protected void readIntent() {
        groupId = getIntent().getStringExtra("__gid__");
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        refreshLayout.setOnRefreshListener(this::onRefresh);
        refreshLayout.setOnLoadMoreListener(this::onLoadMore);

        fileTab.setOnClickListener(this::onFileTabClick);
        imageTab.setOnClickListener(this::onImageTabClick);
        searchConfirm.setOnClickListener(this::onSearchClick);
        searchInput.setOnQueryTextListener(this::onKeywordChanged);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_group_files);

        recyclerView = findViewById(R.id.group_files_recyclerView);
        refreshLayout = findViewById(R.id.srl_files);

        fileTab = findViewById(R.id.tv_query_file);
        imageTab = findViewById(R.id.tv_query_image);

        searchInput = findViewById(R.id.group_files_search_input_view);
        searchConfirm = findViewById(R.id.group_files_search_confirm);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // No item click listener is given; clicks are set on each row's child views in
        // onBindViewHolder.
        adapter = new GroupFilesAdapter(this, null);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Binds MsgDto rows as file rows (type 5) or image rows (type 1). Each branch sets the
     * visibility and click listeners of every shared child view, because holders are reused
     * between the two kinds of row.
     */
    private static class GroupFilesAdapter extends ARecyclerViewAdapter {
        protected ImageLoader imageLoader = null;

        public GroupFilesAdapter(@NonNull Context ctx, @Nullable ItemClickListener listener) {
            super(ctx, R.layout.item_group_file, listener);
            // Built on the thumbnail directory and handed to loadChatPicture for image rows.
            imageLoader = new ImageLoader(FileDirUtils.getThumbDir());
        }

        /**
         * The viewer gets the parent directory of the expected local path, plus the name, MD5 and
         * length from the message's FileMeta.
         */
        private void openFile(String filePath, FileMeta fileMeta, View view) {
            File dir = new File(filePath).getParentFile();
            String dirPath = dir.getAbsolutePath();

            Intent intent = IntentFactory.newBigFileViewerIntent(context, fileMeta.getFileName()
                    , dirPath, fileMeta.getFileMd5(), fileMeta.getFileLength(), true);
            context.startActivity(intent);
        }

        /**
         * Opens a file with exactly this name from the thumbnail directory when one exists.
         * Otherwise it opens the download path as a remote file with the default MIME type. A null
         * name does nothing.
         */
        private void openImage(final String fileName, View view) {
            if (fileName != null) {
                File thumbFile = new File(FileDirUtils.getThumbDir() + fileName);
                if (thumbFile.exists()) {
                    // 直接打开图片
                    context.startActivity(IntentBuilder.newLocalFileIntent(context, thumbFile.getAbsolutePath()));
                } else {
                    String url = FileDirUtils.getDownloadPath(context, fileName, false);
                    context.startActivity(IntentBuilder.newRemoteFileIntent(context, url, FileDirUtils.getDefaultMimeType()));
                }
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            GroupFileViewHolder groupViewHolder = (GroupFileViewHolder) holder;

            MsgDto msg = (MsgDto) listData.get(position);

            // A null time becomes 0 before formatting. A null type becomes 0, which matches
            // neither branch, so this method leaves that row's views as they were.
            long timeDate = msg.getMsgTime2() == null ? 0 : msg.getMsgTime2();
            int msgType = msg.getMsgType() == null ? 0 : msg.getMsgType();

            String time = TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(timeDate), true, true);
            // Produces text such as "<time> 来自：<nickname>".
            String from = String.format("%s 来自：%s", time, msg.getNickname());

            if (msgType == 5) {
                // A file message's content is FileMeta JSON. If it cannot be parsed, a placeholder
                // with the name "Unknow File" and length 0 is used so the row still renders.
                FileMeta fileMeta = FileMeta.fromJSON(msg.getMsgContent());
                if (fileMeta == null) {
                    fileMeta = new FileMeta("Unknow File", null, 0, null);
                }

                // The local path is built from the file name alone and is stored on the meta
                // before the click lambda captures it.
                String filePath = FilePaths.getFileStoreDirWithSeparator() + fileMeta.getFileName();
                fileMeta.setFilePath(filePath);

                int iconId = BigFileViewerActivity.getFileTypeIcon(fileMeta.getFileName());
                groupViewHolder.iconView.setImageDrawable(AppContextHolder.getDrawable(iconId));
                // Clears any openImage listener left on the icon from when this holder showed an
                // image row.
                groupViewHolder.iconView.setOnClickListener(null);

                groupViewHolder.nameView.setText(fileMeta.getFileName());
                groupViewHolder.sizeView.setText(StringUtils.formatFileSize(fileMeta.getFileLength(), 2));
                groupViewHolder.sizeView.setVisibility(View.VISIBLE);
                groupViewHolder.fromView.setText(from);

                // The lambda needs an effectively final copy because fileMeta may have been
                // reassigned above.
                FileMeta finalFileMeta = fileMeta;
                groupViewHolder.editView.setVisibility(View.VISIBLE);
                groupViewHolder.editView.setOnClickListener(view -> {
                    openFile(filePath, finalFileMeta, view);
                });
            } else if (msgType == 1) {
                // For image messages, the content is the file name itself, not JSON.
                final String fileName = msg.getMsgContent();

                // The thumbnail is looked up under the file name with a "th_" prefix, while
                // openImage uses the name without the prefix.
                String local = FileDirUtils.getDownloadPath(context, "th_" + fileName, false);
                ChatItemViewHelper.loadChatPicture(context, this, groupViewHolder.iconView, local, "th_" + fileName
                        , imageLoader);
                // 点击图片进行查看
                groupViewHolder.iconView.setOnClickListener(view -> {
                    openImage(fileName, view);
                });

                groupViewHolder.nameView.setText(fileName);

                // The size and edit views are hidden here and shown again in the file branch, so
                // both branches must set them.
                groupViewHolder.sizeView.setVisibility(View.GONE);
                groupViewHolder.fromView.setText(from);

                groupViewHolder.editView.setVisibility(View.GONE);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // itemLayoutId is the item_group_file layout passed to the superclass in the
            // constructor.
            View view = layoutInflater.inflate(itemLayoutId, parent, false);
            GroupFileViewHolder viewHolder = new GroupFileViewHolder(view);
            return viewHolder;
        }
    }

    /**
     * Caches the child views of one item_group_file row so that binding does not repeat the
     * findViewById lookups.
     */
    private static class GroupFileViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;

        TextView nameView;
        TextView sizeView;
        TextView fromView;

        TextView editView;

        public GroupFileViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_file_icon);

            nameView = itemView.findViewById(R.id.tv_file_name);
            editView = itemView.findViewById(R.id.tv_edit);
            sizeView = itemView.findViewById(R.id.tv_file_size);
            fromView = itemView.findViewById(R.id.tv_file_from);
        }
    }
}
