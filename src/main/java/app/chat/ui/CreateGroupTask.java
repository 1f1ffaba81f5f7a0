/*
 * Submits a create-group request in the background with the local user's uid, the group nickname
 * read from GroupCache and the selected friends, then handles the server reply on the UI thread.
 * The local user is read once in the constructor and reused by the request. When the reply parses
 * to a group, the task adds that group to the groups provider, notifies the chosen members and
 * opens the group chat. It then closes the calling screen with RESULT_OK. If the reply cannot be
 * parsed, it shows an error dialog and leaves the screen open.
 */
package app.chat.ui;

import android.app.Activity;
import android.content.Context;

import com.lanbevex.yzn_pro.R;
import com.eva.android.widget.ProgressTask;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialogs;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.cache.GroupCache;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import app.image.IntentFactory;
import app.messaging.GroupMessageHelper;

import java.util.ArrayList;

public class CreateGroupTask extends ProgressTask {
    private RosterElementEntity user = null;
    private Context context;
    private final ArrayList<GroupMemberEntity> selectedFriends;

    public CreateGroupTask(Context context,ArrayList<GroupMemberEntity> selectedFriends){
        super(context, "Submitting...");
        this.context = context;
        this.selectedFriends = selectedFriends;
        // Captured at construction, so the request uses whoever was logged in when the task was
        // created.
        this.user = MyApplication.getInstance().getImManager().getLocalUserInfo();

    }
    @Override
    protected Object doInBackground(Object[] objects) {
        return requestCreateGroup(((String[])objects));
    }

    @Override
    protected void onPostExecuteImpl(Object o) {
        // A null result does nothing at all: no dialog, no toast, and the screen stays open.
        if(o != null)
        {
            GroupEntity newGroupEntity = HttpRestHelper.parseGroupEntity((String)o);
            if(newGroupEntity == null){
                new AlertDialogs.AlertDialogBuilder(context)
                        .setTitle(R.string.general_error)
                        .setMessage("建群失败，请稍后再试！")
                        .setPositiveButton(R.string.general_ok, null)
                        .setNegativeButton(R.string.general_cancel, null).show();
            }
            else{
                MyApplication.getInstance().getImManager().getGroupsProvider().addGroup(newGroupEntity);
                WidgetUtils.showToast(context, "建群成功了！", WidgetUtils.ToastType.OK);
                // 通知群成员新群创建哟
                GroupMessageHelper.sendMembersAddedNotice(context, selectedFriends, newGroupEntity.getG_id(), newGroupEntity.getG_name());
                // The context must be an Activity because it is cast below to set the result and
                // finish, so the caller gets RESULT_OK only after the chat screen has been
                // started.
                context.startActivity(IntentFactory.newGroupChattingIntent(context, newGroupEntity.getG_id(), newGroupEntity.getG_name()));
                ((Activity) context).setResult(Activity.RESULT_OK);
                ((Activity)context).finish();
            }
        }
    }

    protected DataFromServer requestCreateGroup(String... contents){
        // The varargs contents are not read; the request is built from the fields and from the
        // group nickname cache looked up with an empty group id.
        return HttpRestHelper.submitCreateGroup(user.getUser_uid(), GroupCache.getGroupNickname(parentContext, ""), selectedFriends);
    }
}
