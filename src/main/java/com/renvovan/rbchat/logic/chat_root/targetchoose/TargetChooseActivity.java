/*
 * Lets the user pick chat targets from recent conversations, friends, groups, or people chosen on
 * a web organisation page. On confirm it either opens a share chat with the first chosen target or
 * returns the selection as the activity result. initDataFromIntent reads a bitmask of sources,
 * per-source filters and an extra object. initViews then chooses single or multi selection, shows
 * or hides the source tabs and loads the first enabled source. queryData turns each source's items
 * into TargetEntity objects that pass the filters, and refreshToView keeps them in allTargets and
 * reapplies any search text. The inner adapter draws rows and toggles their selected flags.
 */
package com.renvovan.rbchat.logic.chat_root.targetchoose;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import com.lanbevex.compose.data.model.Member;
import com.lanbevex.compose.pages.share.model.ShareBean;
import com.eva.android.ArrayListObservable;
import com.eva.android.widget.ARecyclerViewAdapter;
import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.SearchInputView;
import com.eva.android.widget.WidgetUtils;
import com.eva.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AvatarLoader;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.common.pages.WebViewActivity;
import com.renvovan.rbchat.logic.sns_group.GroupMemberActivity;

import tasks.GroupInfoTask;
import tasks.UserSearchTask;

import app.image.IntentFactory;

import util.StringUtils;
import alarm.AlarmItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 聊天消息转发功能的目标界面选择主界面。
 * 当消息发送场景是转发时，需要通过本界面选择目标。可选择的目标
 * 来自如下数据源：最近聊天、好友、群等。
 */
public class TargetChooseActivity extends DataLoadableActivity {
    private final static String TAG = "TargetChooseActivity";

    /**
     * Holds the source radio buttons and is hidden when sourceType names exactly one source, since
     * there is then nothing to switch between.
     */
    private ViewGroup radioContainer = null;
    private RadioButton latestChattingRadio = null;
    private RadioButton friendsRadio = null;
    private RadioButton orgRadio = null;
    private RadioButton groupsRadio = null;

    private ViewGroup addGroupContainer = null;
    private RecyclerView recyclerView;

    private Button confirmButton = null;
    /**
     * Unfiltered targets of the current source. refreshToView replaces it on every load,
     * filterTargets searches it, and deselectAll clears its flags. The adapter also starts on this
     * list through createListData.
     */
    private ArrayList allTargets = new ArrayList<TargetEntity>();
    private SearchInputView searchInputView;

    private TargetAdapter adapter;

    /**
     * Bitmask of allowed sources: 1 for recent chats, 2 for friends, 4 for groups. It stays -1
     * until initDataFromIntent reads it.
     */
    private int sourceType = -1;

    private TargetSourceFilter4LatestChatting latestChattingFilter = null;
    private TargetSourceFilter4Friend friendFilter = null;
    private TargetSourceFilter4Group groupFilter = null;
    /**
     * Passed back under "extra_obj" in the result. When multiSelect is false it is cast to Message
     * and wrapped in a one-element list.
     */
    private Serializable extraObject = null;
    /**
     * When non-null, confirm opens a share chat with the chosen target instead of returning a
     * result, and a multi-source screen becomes single select.
     */
    private ShareBean shareBean = null;

    /**
     * Read from "__isMultiFlg__". It only decides how extra_obj is returned; singleSelect decides
     * whether more than one row can be ticked.
     */
    private boolean multiSelect = false;


    private boolean showLatestChatting = false;
    private boolean showFriends = false;
    private boolean showGroups = false;
    private boolean showCheckBoxes = true;
    /**
     * Set in initViews. It is true for every single-source screen, and for a multi-source screen
     * only in share mode.
     */
    private boolean singleSelect = false;

    /**
     * 从组织架构页面选回的人员
     */
    private List selectedMembers = new ArrayList();


    /**
     * The adapter gets a null item click listener because row and avatar taps are wired per row in
     * onBindViewHolder.
     */
    private void initRecyclerView() {

        recyclerView.setHasFixedSize(true);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(TargetChooseActivity.this, R.drawable.user_choose_recycleview_divider));
        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TargetAdapter(this, null);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }


    /**
     * Restores the disabled style and plain label, which drops any "(n)" count shown earlier.
     */
    private void resetConfirmButton() {
        GroupMemberActivity.setConfirmButtonStyle(this, confirmButton, false);
        confirmButton.setText("确定");
    }

    private void updateConfirmButton(boolean enabled) {
        if(enabled) {
            GroupMemberActivity.setConfirmButtonStyle(this, confirmButton, true);
        } else {
            this.resetConfirmButton();
        }
    }

    /**
     * 将群entity转换为本界面可识别的target entity（无非就是从GroupEntity模型一个属性转换到TargetEntity中来，很简单）。
     * @param g group entity 群数据实体
     * @return target entity 目标数据实体
     */
    private TargetEntity groupToTarget(GroupEntity g) {
        // Chat type 2 marks a group. No avatar file name is set because group avatars are loaded
        // by group id in onBindViewHolder.
        if(g != null) {
            TargetEntity t = new TargetEntity();
            t.setTargetChatType(2);
            t.setTargetId(g.getG_id());
            t.setTargetName(g.getG_name());
            t.setTargetOtherInfo("创建于 "+g.getCreate_time());
            t.setSelected(false);
            return t;
        }
        return null;
    }

    /**
     * 将聊天消息item（离线消息或最近会话消息中的item元素）转换为本界面可识别的target entity（无非就是从消息item一个属性转换到TargetEntity中来，很简单）。
     * @param item 聊天消息
     * @return target entity 目标数据实体
     */
    private TargetEntity chatItemToTarget(AlarmItem item) {
        if(item != null) {
            int chatType = -1;
            // Maps the item type to a chat type: 4 gives friend (0), 9 gives group (2). Type 8
            // gives friend only when the uid is in the roster cache and temporary chat (1)
            // otherwise. Any other type keeps -1 and still yields a target, which then gets no
            // avatar drawn and whose avatar tap opens a user profile.
            switch (item.getType()) {
                case 4:
                    // 好友单聊
                    chatType = 0;
                    break;
                case 8:
                    if(!MyApplication.getInstance().getImManager().getCacheProvider().containsUid(item.getUid())) {
                        // 临时会话
                        chatType = 1;
                    } else {
                        // 好友单聊
                        chatType = 0;
                    }
                    break;
                case 9:
                    // 群聊
                    chatType = 2;
                    break;
                default:break;
            }

            TargetEntity t = new TargetEntity();
            t.setTargetChatType(chatType);
            t.setTargetId(item.getUid());
            t.setTargetName(item.getTitle());
            t.setTargetOtherInfo(item.getContentPreview());
            t.setUserAvatarFileName(item.getAvatarFileName());
            t.setSelected(false);
            return t;
        }
        return null;
    }

    /**
     * 将好友entity转换为本界面可识别的target entity（无非就是从RosterElementEntity模型一个属性转换到TargetEntity中来，很简单）。
     * @param f friend entity 好友数据实体
     * @return target entity 目标数据实体
     */
    private TargetEntity friendToTarget(RosterElementEntity f) {
        // Friends are always chat type 0, and the second line shows their user id.
        if(f != null) {
            TargetEntity t = new TargetEntity();
            t.setTargetChatType(0);
            t.setTargetId(f.getUser_uid());
            t.setTargetName(f.getNickname());
            t.setTargetOtherInfo("ID："+f.getUser_uid());
            t.setUserAvatarFileName(f.getUserAvatarFileName());
            t.setSelected(false);
            return t;
        }
        return null;
    }

    /**
     * 获取用户选中的target列表。
     * @return selected target list
     */
    private ArrayList getSelectedTargets() {
        // Reads the adapter's current list rather than allTargets. Rows hidden by the search text
        // are therefore not returned even if ticked, and the order is the displayed order.
        ArrayList<TargetEntity> result = new ArrayList<TargetEntity>();
        List<TargetEntity> ts = adapter.getListData();
        for(TargetEntity t : ts) {
            if(t.isSelected()) {
                result.add(t);
            }
        }
        return result;
    }

    private void onLatestChattingChecked(CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            // Reruns queryData with the source code as a string; the codes equal the sourceType
            // bits. Acting only on isChecked ignores the callback from the radio button being
            // unchecked.
            this.reloadData(false, String.valueOf(1));
        }
    }

    private void onFriendsChecked(CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            this.reloadData(false, String.valueOf(2));
        }
    }

    /**
     * 选择【组织架构】后的相应
     */
    private void onOrgChecked(CompoundButton buttonView, boolean isChecked) {
        // The organisation source has no local data, so the list is emptied and a web page is
        // opened for request code 7788. onActivityResult fills the list from its answer, and
        // filterTargets ignores search input while this tab is checked.
        if(isChecked) {
            /** 使用H5加载架构图 **/
            adapter.setListData(new ArrayList<>());
            adapter.notifyDataSetChanged();

            Intent intent = WebViewActivity.createIntent(self(), AppConfig.treeSelectPageUrl, "选择组织或人员", false);
            self().startActivityForResult(intent, 7788);
        }
    }

    private void onGroupsChecked(CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            this.reloadData(false, String.valueOf(4));
        }
    }

    private void onConfirmClick(View v) {
        // 取出用户选中的目标
        ArrayList selectedUserList = this.getSelectedTargets();
        // getSelectedTargets never returns null, so in practice only the empty case triggers the
        // alert.
        if(selectedUserList == null || selectedUserList.isEmpty()) {
            WidgetUtils.showAlert(this.self(), this.getResString(R.string.general_prompt), "选择的目标是空的！");
        } else {
            // The first displayed selected target drives the share routing and "selected_user". In
            // single select mode it is the only one.
            TargetEntity as = (TargetEntity)selectedUserList.get(0);
            Log.i(TAG, "【目标选择】选择完成，id="+as.getTargetId()+", name="+as.getTargetName());

            if(shareBean != null) {
                // Chat type 2 opens a group share, 0 a friend share and 1 a temporary share. A
                // target with type -1 matches none of these, and the screen still finishes.
                if(as.getTargetChatType() == 2) {
                    startActivity(IntentFactory.newGroupChattingShareIntent(self(), as.getTargetId(), as.getTargetName(), shareBean));
                } else if(as.getTargetChatType() == 0) {
                    startActivity(IntentFactory.newFriendChattingShareIntent(self(), as.getTargetId(), shareBean));
                } else if(as.getTargetChatType() == 1 ) {
                    startActivity(IntentFactory.newTempChattingShareIntent(self(), as.getTargetId(), as.getTargetName(), shareBean));
                }
            } else {
                // 作为回调数据返回选中的目标列表
                Intent retDate = new Intent();
                // The full selected list is always returned, while "selected_user" is added only
                // in single select mode.
                retDate.putExtra("selected_userList", selectedUserList);
                if(singleSelect)
                    retDate.putExtra("selected_user", as);
                if(multiSelect){
                    retDate.putExtra("extra_obj", extraObject);
                }else{
                    // Without multiSelect, extraObject must be a Message or null. A null gives a
                    // list holding one null, and any other type throws ClassCastException on the
                    // cast.
                    ArrayList<Message> msgList = new ArrayList<>();
                    Message msg = (Message) extraObject;
                    msgList.add(msg);
                    retDate.putExtra("extra_obj",msgList);
                }
                this.setResult(Activity.RESULT_OK, retDate);
            }

            // 无论结果如何都关闭本界面
            finish();
        }
    }

    /**
     * While the organisation tab is checked, input is ignored so the picked members stay on
     * screen.
     */
    private void filterTargets(String input) {
        if(orgRadio.isChecked())
            return;

        ArrayList result = new ArrayList<TargetEntity>();

        // Blank input shows the allTargets instance itself. Otherwise the match is a
        // case-sensitive substring test on the trimmed input against non-null names; for example "
        // Li " keeps "Li Wei" and drops "li wei".
        if(!com.blankj.utilcode.util.StringUtils.isTrimEmpty(input)) {
            // 过滤结果
            for(TargetEntity t : ((ArrayList<TargetEntity>)this.allTargets)) {
                if(t.getTargetName() != null
                        && t.getTargetName().contains(input.trim())) {
                    result.add(t);
                }
            }
        } else {
            // 过滤关键字为空，直接返回所有数据
            result = this.allTargets;
        }

        adapter.setListData(result);
        adapter.notifyDataSetChanged();
    }



    /**
     * Binds TargetEntity rows, keeps the placeholder and confirm label in step with the list, and
     * handles selection and profile taps.
     */
    private class TargetAdapter extends ARecyclerViewAdapter {

        /**
         * One listener instance of each kind is shared by all rows and re-pointed with setTarget
         * just before each onClick.
         */
        private SelectClickListener selectListener = new SelectClickListener();
        private ChatClickListener chatListener = new ChatClickListener();

        public TargetAdapter(Activity ownerActivity, ARecyclerViewAdapter.OnItemClickListener l) {
            super(ownerActivity, R.layout.target_choose_list_item, l);
        }

        /**
         * Clears flags in both the displayed list and allTargets, so in single select mode a row
         * hidden by the search cannot stay selected.
         */
        private void deselectAll() {
            List<TargetEntity> ts = this.getListData();
            for(TargetEntity t : ts) {
                t.setSelected(false);
            }
            for(TargetEntity t : (List<TargetEntity>)allTargets) {
                t.setSelected(false);
            }
        }

        private void onSelectClick(TargetEntity t, View selectView){
            selectListener.setTarget(t);
            selectListener.onClick(selectView);
        }

        private void onChatClick(TargetEntity t, View chatView){
            chatListener.setTarget(t);
            chatListener.onClick(chatView);
        }

        @Override
        protected List createListData() {
            // Called when the adapter is built in initRecyclerView, so the adapter starts on the
            // empty allTargets created with the activity.
            return allTargets;
        }

        @Override
        protected void onListDataChanged() {
            // An empty list swaps the list for the addGroupContainer placeholder. Either way the
            // confirm label is recomputed from the selected count.
            int a = getItemCount();
            if (a > 0) {
                addGroupContainer.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                addGroupContainer.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
            updateConfirmText(getSelectedCount());
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            TargetViewHolder targetViewHolder = (TargetViewHolder) holder;
            TargetEntity t = (TargetEntity)(listData.get(position));

            if(showCheckBoxes)
                targetViewHolder.selectCheckBox.setVisibility(View.VISIBLE);
            else
                targetViewHolder.selectCheckBox.setVisibility(View.GONE);

            targetViewHolder.nameView.setText(t.getTargetName());
            targetViewHolder.idView.setText(t.getTargetOtherInfo());
            targetViewHolder.selectCheckBox.setChecked(t.isSelected());

            // The recent chats tab gets the round default avatar and corner value 7 passed to
            // AvatarLoader, while the other tabs get the other default and 25.
            boolean isRound = latestChattingRadio.isChecked();
            // Clears any Glide request still pending on this recycled ImageView, so an earlier
            // row's image cannot land on this one.
            com.bumptech.glide.Glide.with(context).clear(targetViewHolder.avatarView);
            if(t.getTargetChatType() == 1) {
                int verf = isRound ? R.drawable.default_avatar_for_contact_40dp_21pxround
                        : R.drawable.default_avatar_yuan_50_3x;
                targetViewHolder.avatarView.setImageResource(verf);
                if(t.getTargetId() != null) {
                    // 加载用户（临时）头像
                    AvatarLoader.loadAvatarWithContext(getContext(), t.getTargetId(),
                            t.getUserAvatarFileName(), targetViewHolder.avatarView,
                            isRound?7:25, verf, true, false);
                }
            }
            else if(t.getTargetChatType() == 0) {
                // A default image is set first so the row shows something while the avatar loads,
                // or if the id is null.
                int verf = isRound?R.drawable.default_avatar_for_contact_40dp_21pxround:R.drawable.default_avatar_yuan_50_3x;
                targetViewHolder.avatarView.setImageResource(verf);
                String uid = t.getTargetId();

                if(uid != null) {
                    RosterElementEntity re = MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement(uid);
                    String avatarFileName = null;
                    if(re != null) {
                        avatarFileName = re.getUserAvatarFileName();
                        // A cached roster entry overrides the name with the nickname including
                        // remark, and supplies the current avatar file name.
                        targetViewHolder.nameView.setText(re.getNickNameWithRemark());
                    }

                    // With no avatar file name, the loader is told to use its reduced-data
                    // display.
                    boolean enableLessDataStyleOfAvatarDisplay = StringUtils.isStringEmpty(avatarFileName, true);
                    // 加载用户头像
                    AvatarLoader.loadAvatarWithContext(getContext(), uid, avatarFileName,
                            targetViewHolder.avatarView, isRound?7:25,
                            verf, enableLessDataStyleOfAvatarDisplay, false);
                }
            }
            else if(t.getTargetChatType() == 2) {
                // Groups always use the group default image and corner value 7, whichever tab is
                // checked.
                int verf = R.drawable.groupchat_groups_icon_default_r21px;
                targetViewHolder.avatarView.setImageResource(verf);
                if(t.getTargetId() != null) {
                    // 加载群头像
                    AvatarLoader.loadGroupAvatar(
                            com.bumptech.glide.Glide.with(getContext()),
                            t.getTargetId(),
                            targetViewHolder.avatarView,
                            7,
                            false,
                            verf);
                }
            }

            // Tapping the row body toggles selection, while tapping the avatar opens the profile.
            // The lambdas capture this row's entity, so they are reset on every bind.
            targetViewHolder.contentLayout.setOnClickListener((v) -> {
                onSelectClick(t,v);
            });


            targetViewHolder.avatarView.setOnClickListener((v) -> {
                onChatClick(t,v);
            });

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = layoutInflater.inflate(itemResId, parent, false);
            return new TargetViewHolder(view);
        }

        class TargetViewHolder extends RecyclerView.ViewHolder {

            private ViewGroup contentLayout = null;
            private TextView nameView = null;
            private TextView idView = null;
            private CheckBox selectCheckBox = null;
            private ImageView avatarView = null;

            public TargetViewHolder(View view) {
                super(view);
                this.contentLayout = view.findViewById(R.id.target_choose_list_item_contentLL);
                this.nameView = view.findViewById(R.id.target_choose_list_item_nameView);
                this.idView = view.findViewById(R.id.target_choose_list_item_idView);
                this.selectCheckBox = view.findViewById(R.id.target_choose_list_item_selectCb);
                this.avatarView = view.findViewById(R.id.target_choose_list_item_imageView);
            }
        }

        private class SelectClickListener implements View.OnClickListener{
            private TargetEntity target = null;

            public void setTarget(TargetEntity target){
                this.target = target;
            }

            @Override
            public void onClick(View v) {
                if(target != null){
                    // Multi select flips the flag. Single select clears everything first and then
                    // sets this target, so tapping a selected row again keeps it selected.
                    if(!singleSelect){
                        target.setSelected(!target.isSelected());

                    }else{
                        // 单选模式，需要先取消其它的选择
                        TargetAdapter.this.deselectAll();
                        target.setSelected(true);
                    }
                    // Rebinds all rows so the check boxes show the new flags.
                    notifyDataSetChanged();
                }
            }
        }

        private class ChatClickListener implements View.OnClickListener{
            private TargetEntity target = null;

            public void setTarget(TargetEntity target){
                this.target = target;
            }

            @Override
            public void onClick(View v) {
                if(target != null){
                    // Targets without an id are ignored. Chat type 2 opens the group card, and
                    // every other type, including 1 and -1, opens a user profile.
                    if(target.getTargetId() != null) {

                        if(target.getTargetChatType() == 2){
                            GroupInfoTask.openGroupInfo(self(), target.getTargetId(), null); // 打开群名片
                        } else{
                            UserSearchTask.openUserProfile(self(), target.getTargetId(), null); // 打开个人资料详情界面
                        }
                    }
                }
            }
        }
    }

    /**
     * Any selection enables the button. Multi select shows the count, for example three ticked
     * rows give "确定(3)", and single select keeps the plain label. Zero resets the button.
     */
    private void updateConfirmText(int selectedCount) {
        if(selectedCount > 0) {
            updateConfirmButton(true);
            if(singleSelect) {
                confirmButton.setText("确定");
            } else {
                confirmButton.setText("确定("+selectedCount+")");
            }
        } else {
            updateConfirmButton(false);
        }
    }

    /**
     * Counts only the adapter's current list, so ticked rows hidden by the search are not counted.
     */
    public int getSelectedCount() {
        int result = 0;
        List<TargetEntity> datas = adapter.getListData();
        for (TargetEntity a : datas) {
            if(a.isSelected())
                result++;
        }
        return result;
    }

    /**
     * 创建进入本界面的Intent。
     * @param isMultiSelect true：extra_obj原样回传，否则将其作为单条消息装入列表回传
     */
    public static Intent createIntent(Context context, int targetType,
                                      TargetSourceFilter4LatestChatting latestChattingFilter,
                                      TargetSourceFilter4Friend friendFilter,
                                      TargetSourceFilter4Group groupFilter,
                                      Serializable extraObject,
                                      boolean isMultiSelect) {

        // The multi flag is added on top of IntentFactory's extras and read back in
        // initDataFromIntent.
        Intent intent = IntentFactory.newTargetChooseWithExtraIntent(context, targetType, latestChattingFilter, friendFilter, groupFilter, extraObject);
        intent.putExtra("__isMultiFlg__", isMultiSelect);
        return intent;
    }

    @Override
    protected DataFromServer queryData(String... paramVarArgs) {
        long start = System.currentTimeMillis();
        // A missing or non-numeric code gives -1, and the result then has neither a return value
        // nor the success flag set.
        int targetDataSourceType = StringUtils.getIntValue(paramVarArgs[0], -1);

        DataFromServer dfs = new DataFromServer();
        if(targetDataSourceType != -1) {
            ArrayList result = new ArrayList<TargetEntity>();

            if(targetDataSourceType == 1) {
                // Each source branch walks its provider's list, skips items the matching filter
                // rejects, and converts the rest. An empty or null source still reports success
                // with an empty list.
                ArrayListObservable<AlarmItem> als= (ArrayListObservable<AlarmItem>) MyApplication.getInstance().getImManager().getAlarmsProvider().getAlarmList();
                if(als != null && als.getDataList().size() > 0) {
                    for(AlarmItem ai: als.getDataList()) {
                        if(latestChattingFilter != null) {
                            if(!latestChattingFilter.allow(ai))
                                continue;
                        }

                        TargetEntity target = chatItemToTarget(ai);
                        if(target != null)
                            result.add(target);
                    }
                }

                dfs.setReturnValue(result);
                dfs.setSuccess(true);
            }
            else if(targetDataSourceType == 2) {
                // Friends come from the cached roster list.
                ArrayListObservable<RosterElementEntity> res =  MyApplication.getInstance().getImManager().getCacheProvider().getRosterList(this, false);

                if(res != null && res.getDataList().size() > 0) {
                    for(RosterElementEntity re: res.getDataList()) {
                        if(friendFilter != null) {
                            if(!friendFilter.allow(re))
                                continue;
                        }

                        TargetEntity target = friendToTarget(re);
                        if(target != null)
                            result.add(target);
                    }
                }

                dfs.setReturnValue(result);
                dfs.setSuccess(true);
            }
            else if(targetDataSourceType == 4) {
                // Groups come from the groups provider.
                ArrayListObservable<GroupEntity> ges = MyApplication.getInstance().getImManager().getGroupsProvider().getGroupList(null, false);
                if(ges != null && ges.getDataList().size() > 0) {
                    for(GroupEntity ge: ges.getDataList()) {
                        if(groupFilter != null) {
                            if(!groupFilter.allow(ge))
                                continue;
                        }

                        TargetEntity target = groupToTarget(ge);
                        if(target != null)
                            result.add(target);
                    }
                }

                dfs.setReturnValue(result);
                dfs.setSuccess(true);
            }
        }
        long end = System.currentTimeMillis();
        Log.i(TAG, "数据加载完成，本次耗时："+(end - start)+"毫秒。");

        return dfs;
    }

    @Override
    protected void refreshToView(Object returnValue) {
        // Each load builds new entities, so ticks made on an earlier source are not carried over
        // to the new list.
        allTargets = returnValue!=null?(ArrayList)returnValue:new ArrayList<TargetEntity>();
        // Unless StringUtils.isTrimEmpty reports the search text, the query is run again through performQuery. A
        // non-empty filter therefore persists across source switches.
        if(!com.blankj.utilcode.util.StringUtils.isTrimEmpty(searchInputView.getEditView().getText().toString())){
            searchInputView.performQuery(searchInputView.getEditView().getText().toString());
        }else{
            adapter.setListData(this.allTargets);
            adapter.notifyDataSetChanged();
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with data for request 7788 is handled. The "groupMemberJson" string is
        // parsed into members, each becoming a friend-type target that is already selected.
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK == resultCode) {
            if (data != null) {
                if (requestCode == 7788) {
                    String groupMemberList = data.getStringExtra("groupMemberJson");       //选中的人员列表
                    Gson gson = new Gson();
                    List<Member> result = gson.fromJson(groupMemberList, new TypeToken<List<Member>>() {
                    }.getType());
                    // Clearing first makes a second pick replace the first. Null JSON makes Gson
                    // return null, which leaves the list empty.
                    selectedMembers.clear();
                    if (result != null) {
                        for (Member member : result) {
                            TargetEntity entity = new TargetEntity();
                            entity.setTargetChatType(0);
                            entity.setTargetId(member.getUser_uid());
                            entity.setTargetName(member.getNickname());
                            entity.setUserAvatarFileName(member.getUserAvatarFileName());
                            entity.setSelected(true);
                            selectedMembers.add(entity);
                        }
                    }
                    // Only the adapter list is replaced and allTargets is left alone, so confirm
                    // and the selected count use these members.
                    adapter.setListData(selectedMembers);
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebinding rereads the roster cache for each friend row, so names and avatars reflect any
        // change made while another screen was open.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void initDataFromIntent() {
        // The extras list is positional: index 0 is the source type as an Integer, 1 to 3 are the
        // recent chat, friend and group filters, and 4 is the extra object.
        ArrayList extras = IntentFactory.readTargetSourceExtras(getIntent());

        this.sourceType = (Integer)extras.get(0);
        // Each flag tests one bit; for example a sourceType of 3 enables recent chats and friends
        // but not groups.
        this.showLatestChatting = ((this.sourceType & 1) == 1);
        this.showFriends = ((this.sourceType & 2) == 2);
        this.showGroups = ((this.sourceType & 4) == 4);

        Object latestChattingFilterObj = (Object)extras.get(1);
        Object friendFilterObj = (Object)extras.get(2);
        Object groupFilterObj = (Object)extras.get(3);
        Object extraObjectObj = (Object)extras.get(4);

        if(latestChattingFilterObj != null)
            this.latestChattingFilter = (TargetSourceFilter4LatestChatting)latestChattingFilterObj;
        if(friendFilterObj != null)
            this.friendFilter = (TargetSourceFilter4Friend)friendFilterObj;
        if(groupFilterObj != null)
            this.groupFilter = (TargetSourceFilter4Group)groupFilterObj;
        if(extraObjectObj != null)
            this.extraObject = (Serializable)extraObjectObj;

        this.shareBean = (ShareBean) getIntent().getSerializableExtra("__shared__");
        this.multiSelect = getIntent().getBooleanExtra("__isMultiFlg__", false);
    }

    @Override
    protected void initListeners() {
        latestChattingRadio.setOnCheckedChangeListener((b,c) -> onLatestChattingChecked(b,c));
        friendsRadio.setOnCheckedChangeListener((b,c) -> onFriendsChecked(b,c));
        orgRadio.setOnCheckedChangeListener((b,c) -> onOrgChecked(b,c));
        groupsRadio.setOnCheckedChangeListener((b,c) -> onGroupsChecked(b,c));

        confirmButton.setOnClickListener((v) -> onConfirmClick(v));

        // 搜索框输入监听
        searchInputView.setOnQueryTextListener((c) -> filterTargets(c));

    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // Tells the base activity which view is the title bar before the layout is set.
        this.titleBarResId = R.id.target_choose_list_view_titleBar;

        setContentView(R.layout.target_choose_list);

        radioContainer = findViewById(R.id.target_choose_list_view_radioButonsContainer);

        latestChattingRadio = findViewById(R.id.target_choose_list_view_latestChattingRb);
        friendsRadio = findViewById(R.id.target_choose_list_view_friendsRb);
        orgRadio = findViewById(R.id.target_choose_list_view_org);
        groupsRadio = findViewById(R.id.target_choose_list_view_groupsRb);

        searchInputView = findViewById(R.id.search_input_view);
        addGroupContainer = findViewById(R.id.target_choose_list_view_addGroupLL);

        // The confirm action uses the title bar's right button and starts in the disabled style
        // until something is selected.
        confirmButton = getTitleBar().getRightGeneralButton();
        GroupMemberActivity.styleHeaderButton(this, confirmButton);
        updateConfirmButton(false);

        recyclerView = findViewById(R.id.target_choose_list_listView);
        initRecyclerView();

        // A sourceType with none of bits 1, 2 or 4 set, such as 8, shows an alert and finishes.
        // The remaining setup still runs but loads nothing.
        if(this.showLatestChatting || this.showFriends || this.showGroups) {
            // nothing
        } else {
            WidgetUtils.showAlert(this, this.getResString(R.string.general_prompt), "不支持的目标数据源类型"+this.sourceType);
            finish();
        }

        // A screen limited to exactly one source is single select and hides the tabs.
        if(this.sourceType == 1) {
            setTitle("选择"+latestChattingRadio.getText());
            confirmButton.setVisibility(View.VISIBLE);
            this.showCheckBoxes = true;
            this.singleSelect = true;
            radioContainer.setVisibility(View.GONE);
        }
        else if(this.sourceType == 2) {
            setTitle("选择"+friendsRadio.getText());
            confirmButton.setVisibility(View.VISIBLE);
            this.showCheckBoxes = true;
            this.singleSelect = true;
            radioContainer.setVisibility(View.GONE);
        }
        else if(this.sourceType == 4) {
            setTitle("选择"+groupsRadio.getText());
            confirmButton.setVisibility(View.VISIBLE);
            this.showCheckBoxes = true;
            this.singleSelect = true;
            radioContainer.setVisibility(View.GONE);
        }
        else {
            // A screen offering several sources shows the tabs, and it is single select only when
            // sharing.
            setTitle("选择目标");
            confirmButton.setVisibility(View.VISIBLE);
            this.showCheckBoxes = true;
            // 分享模式下，此界面为单选模式
            this.singleSelect = (shareBean != null);
            radioContainer.setVisibility(View.VISIBLE);
        }

        // Automatic loading is turned off because the first enabled source is loaded explicitly
        // below, checked in the order recent chats, friends, groups.
        this.setLoadDataOnCreate(false);

        if(this.showLatestChatting) {
            latestChattingRadio.setChecked(true);
            this.loadData(String.valueOf(1));
        }
        else if(this.showFriends) {
            friendsRadio.setChecked(true);
            this.loadData(String.valueOf(2));
        }
        else if(this.showGroups) {
            groupsRadio.setChecked(true);
            this.loadData(String.valueOf(4));
        }
    }
}
