/*
 * Sends chosen members to the server as invitations to an existing group, then updates local state
 * on the UI thread. The background step turns each member into a row of group id, uid and
 * nickname. It submits these rows with the local user's uid and that user's nickname in the group.
 * Only a result of exactly "1" counts as success: the cached member count is raised by the number
 * invited, members are notified, the group's timestamp is refreshed and the screen closes. Any
 * other result just shows a failure toast and leaves the screen open.
 */
package app.chat.ui;

import android.app.Activity;
import android.content.Context;

import app.messaging.GroupMessageHelper;

import com.eva.android.widget.ProgressDialogTask;
import com.eva.android.widget.WidgetUtils;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.cache.GroupCache;
import com.renvovan.rbchat.logic.sns_group.GroupMemberActivity;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import java.util.ArrayList;

public class InviteMembersTask extends ProgressDialogTask {

    private ArrayList<GroupMemberEntity> members;
    private final Context context;
    private final String groupId;
    /**
     * local user info
     */
    private RosterElementEntity user = null;


    /**
     * The context must be an Activity, since the success path casts it both to adjust the member
     * count and to finish the screen.
     */
    public InviteMembersTask(Context context,String groupId, ArrayList<GroupMemberEntity> members) {
        super(context,"正在提交...");
        this.context = context;
        this.members = members;
        this.groupId = groupId;
        this.user = MyApplication.getInstance().getImManager().getLocalUserInfo();

    }

    @Override
    protected DataFromServer doInBackgroundImpl(Object[] objects) {
        // 本次添加的群成员列表
        final ArrayList<ArrayList<String>> groupMembers = new ArrayList<ArrayList<String>>();

        // 将本次添加的群成员整理成请求数据
        if(members != null)
        {
            // When members is null this loop is skipped and an empty row list is still submitted.
            for(GroupMemberEntity gme: members)
            {
                // Each row is a fixed-order triple; for example, member u42 with nickname nickA in
                // group g1 gives [g1, u42, nickA].
                final ArrayList<String> watch = new ArrayList<>();
                watch.add(groupId);
                watch.add(gme.getUser_uid());
                watch.add(gme.getNickname());
                groupMembers.add(watch);
            }
        }

        // 发起向本群中添加群成员的请求
        return HttpRestHelper.submitInviteToGroup("0",
                user.getUser_uid(),
                GroupCache.getGroupNickname(this.context, groupId),
                groupId,
                groupMembers);

    }

    @Override
    protected void onPostExecuteImpl(Object o) {
        // Comparing from the literal side keeps a null result on the failure branch instead of
        // throwing.
        if("1".equals((String) o))
        {
            // 调整本地缓存的群成员数量
            GroupMemberActivity.adjustGroupMemberCount((Activity)this.context,groupId, members.size());

            //** 如果更新成功了，则为使列表中能即时显示新成员“加入群聊”的提示消息，这里有必要发送一条系统消息
            GroupEntity ge = MyApplication.getInstance().getImManager().getGroupsProvider().findGroup(groupId);
            // If the group is missing from the local provider, the notice and timestamp refresh
            // are skipped, but the success toast and finish still happen.
            if(ge != null)
            {
                // 通知群成员新成员加入哟
                GroupMessageHelper.sendMembersAddedNotice(context, members, groupId, ge.getG_name());
                // 单独更新本缓存的更新时间戳
                MyApplication.getInstance().getImManager().getGroupsProvider().refreshImageTimestamp(ge);
            }

            WidgetUtils.showToast(context, "邀请成功！", WidgetUtils.ToastType.WARN);
            ((Activity)this.context).finish();
        }
        else
        {
            WidgetUtils.showToast(context, "邀请失败！", WidgetUtils.ToastType.WARN);
        }
    }

}
