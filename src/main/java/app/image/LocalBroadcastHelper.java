/*
 * Wraps LocalBroadcastManager for four in-process notices: group admin revokes, message revokes,
 * friend remark changes and group name changes. It also carries the notice that a location preview
 * was saved. Each notice has a send method that puts fixed extra keys on an Intent with a fixed
 * action, and register and unregister methods bound to the same action. Receivers must read
 * exactly the extra keys written here.
 */
package app.image;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class LocalBroadcastHelper {

    private final static String TAG = "a";

    /**
     * 注册用户被群主或管理员撤回通知的广播接收器。
     *
     * @param context        上下文对象
     * @param revokeReceiver 广播接收器
     */
    public static void registerAdminRevokeReceiver(Context context, BroadcastReceiver revokeReceiver) {
        // Registration goes through registerLocal, which ignores a null receiver and swallows any
        // exception without logging.
        registerLocal(context, revokeReceiver, "__bc_action_admin_revoke_cmd_recieved__");
    }

    /**
     * 用户被群主或管理员撤回通知的广播发送器。
     *
     * @param context          上下文对象
     * @param fp_for_R_message fpForRMessage
     */
    public static void sendAdminRevokeBroadcast(Context context, String fp_for_R_message) {
        // The admin revoke and the plain revoke use different actions but the same
        // "fp_for_message" key. Receivers of the two notices can therefore read the message
        // fingerprint the same way.
        Intent intent = new Intent("__bc_action_admin_revoke_cmd_recieved__");
        intent.putExtra("fp_for_message", fp_for_R_message);
        sendLocal(context, intent);
    }

    /**
     * No action is needed to unregister, because LocalBroadcastManager removes the receiver from
     * every filter it was registered with.
     */
    public static void unregisterAdminRevokeReceiver(Context context, BroadcastReceiver silentRevokeReceiver) {
        unregisterLocal(context, silentRevokeReceiver);
    }

    /**
     * Each registration uses a new filter holding the single given action. A receiver that needs
     * several notices is registered once per action.
     */
    private static void registerLocal(Context context, BroadcastReceiver revokeReceiver, String action) {
        if (null != revokeReceiver) {
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction(action);
                LocalBroadcastManager.getInstance(context).registerReceiver(revokeReceiver, filter);
            } catch (Exception e) {
            }
        }
    }

    private static void sendLocal(Context context, Intent intent) {
        // The broadcast is delivered only to receivers registered through LocalBroadcastManager in
        // this process, never to system-wide receivers.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void unregisterLocal(Context context, BroadcastReceiver receiver) {
        // A null receiver is skipped. Failures, such as unregistering a receiver that was never
        // registered, are logged as warnings rather than thrown.
        if (null != receiver) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    /**
     * 注册好友备注更新广播接收器。
     *
     * @param ctx                 上下文对象
     * @param friendRemarkReceiver 广播接收器
     */
    public static void registerFriendRemarkReceiver(Context ctx, BroadcastReceiver friendRemarkReceiver) {
        registerLocal(ctx, friendRemarkReceiver, "__bc_action_friend_remark_changed__");
    }

    /**
     * 好友备注修改广播发送器。
     *
     * @param ctx                         上下文对象
     * @param friend_uid                  friendUid
     * @param friend_nickname_with_remark friendNicknameWithRemark
     */
    public static void sendFriendRemarkBroadcast(Context ctx, String friend_uid, String friend_nickname_with_remark) {
        // The friend uid and the remark-qualified nickname are written to the info log before
        // sending.
        Log.i(TAG, "【好友备注更新】开始广播通知好友备注更新成功了。(friendUid=" + friend_uid + "，friendNicknameWithRemark=" + friend_nickname_with_remark + ")");

        Intent intent = new Intent("__bc_action_friend_remark_changed__");
        // Receivers read the extras "friend_uid" and "friend_nickname_with_remark".
        intent.putExtra("friend_uid", friend_uid);
        intent.putExtra("friend_nickname_with_remark", friend_nickname_with_remark);

        sendLocal(ctx, intent);
    }

    public static void unregisterFriendRemarkReceiver(Context ctx, BroadcastReceiver friendRemarkReceiver) {
        unregisterLocal(ctx, friendRemarkReceiver);
    }

    /**
     * 注册群名称更新广播接收器。
     *
     * @param ctx                上下文对象
     * @param groupNameReceiver 广播接收器
     */
    public static void registerGroupNameReceiver(Context ctx, BroadcastReceiver groupNameReceiver) {
        registerLocal(ctx, groupNameReceiver, "__bc_action_group_name_changed__");
    }

    /**
     * 群名称修改广播发送器。
     *
     * @param ctx             上下文对象
     * @param gid             gid
     * @param new_group_name newGroupName
     */
    public static void sendGroupNameBroadcast(Context ctx, String gid, String new_group_name) {
        Log.i(TAG, "【群名称更新】开始广播通知群名称被修改了。(gid=" + gid + "，newGroupName=" + new_group_name + ")");

        Intent intent = new Intent("__bc_action_group_name_changed__");
        // Receivers read "gid" and "newGroupName". This is the only extra key in the class written
        // in camel case.
        intent.putExtra("gid", gid);
        intent.putExtra("newGroupName", new_group_name);

        sendLocal(ctx, intent);
    }

    public static void unregisterGroupNameReceiver(Context ctx, BroadcastReceiver groupNameReceiver) {
        unregisterLocal(ctx, groupNameReceiver);
    }

    /**
     * 位置消息预览图已保存的广播发送器。
     *
     * @param ctx   上下文对象
     * @param fname fname
     */
    public static void sendLocationPreviewBroadcast(Context ctx, String fname) {
        Intent intent = new Intent("__bc_action_location_msg_preview_saved__");
        // The saved preview is identified only by the "fname" extra.
        intent.putExtra("fname", fname);

        sendLocal(ctx, intent);
    }


    public static void registerLocationPreviewReceiver(Context ctx, BroadcastReceiver receiver) {
        registerLocal(ctx, receiver, "__bc_action_location_msg_preview_saved__");
    }

    public static void unregisterLocationPreviewReceiver(Context ctx, BroadcastReceiver receiver) {
        unregisterLocal(ctx, receiver);
    }

    /**
     * 消息撤回信息已收到的广播发送器。
     *
     * @param ctx                   上下文对象
     * @param fp_for_revoke_cmd     fpForRevokeCMD
     * @param fp_for_R_message fpForRMessage
     */
    public static void sendRevokeBroadcast(Context ctx, String fp_for_revoke_cmd, String fp_for_R_message) {
        Log.i(TAG, "【消息撤回】开始广播通知消息撤回成功执行完成了。(fpForRevokeCMD=" + fp_for_revoke_cmd + "，fpForRMessage=" + fp_for_R_message + ")");

        Intent intent = new Intent("__bc_action_revoke_cmd_recieved__");
        // Both fingerprints are logged and carried: "fp_for_revoke_cmd" for the revoke command and
        // "fp_for_message" for the revoked message.
        intent.putExtra("fp_for_revoke_cmd", fp_for_revoke_cmd);
        intent.putExtra("fp_for_message", fp_for_R_message);

        sendLocal(ctx, intent);
    }

    public static void registerRevokeReceiver(Context ctx, BroadcastReceiver revokeReceiver) {
        registerLocal(ctx, revokeReceiver, "__bc_action_revoke_cmd_recieved__");
    }

    public static void unregisterRevokeReceiver(Context ctx, BroadcastReceiver revokeReceiver) {
        unregisterLocal(ctx, revokeReceiver);
    }
}
