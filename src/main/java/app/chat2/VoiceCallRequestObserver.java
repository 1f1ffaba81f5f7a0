/*
 * Handles an incoming voice call request whose update argument is the caller's uid. It returns
 * early with no Activity, warns by toast when an incoming-call dialog is already up, and shows a
 * busy prompt when the controller reports busy. Otherwise, for a cached online caller, it shows an
 * incoming-call dialog whose overrides send the user's choice back through the controller and
 * toggle the container that holds the voice call hint button.
 */
package app.chat2;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.lanbevex.yzn_pro.R;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.chat_friend.vv.VoiceCallComeDialog;
import app.call.VoiceCallController;

import java.text.MessageFormat;
import java.util.Observable;

import app.observer.UpdateObserver;

public class VoiceCallRequestObserver  extends UpdateObserver
{
    private final static String logTag = "t";

    /** 当前Activity引用 */
    private Activity activity;
    /** 音频聊天提示按钮的容器（仅用于显示隐藏） */
    private ViewGroup container;
    /** 语音聊天管理对象引用 */
    private VoiceCallController chatController;

    public VoiceCallRequestObserver(Activity activity, ViewGroup container
            , VoiceCallController chatController)
    {
        this.activity = activity;
        this.container = container;
        this.chatController = chatController;
    }

    @Override
    public void onUpdate(Observable o, Object arg)
    {
        // Without an Activity nothing happens, not even the toast.
        if(activity == null) return;

        // This check runs before the roster lookup, so a second request while a call is ringing
        // never reaches the controller.
        if(VoiceCallComeDialog.isBeingCalled())
        {
            WidgetUtils.showToast(activity, activity.getString(R.string.real_time_chat_be_request_from_notification_duplicate_be_calling)
                    , WidgetUtils.ToastType.WARN);
            return;
        }

        final String A_UID = (String)arg;

        final RosterElementEntity chatFriendInfo = MyApplication.from(activity).getImManager()
                .getCacheProvider().findRosterElement(A_UID);

        // 当前已在实时语音聊天中时，提示并忽略本次请求
        if(chatController != null && chatController.isBusy())
        {
            new com.eva.android.widget.alert.a_2.a_3(activity).l(activity.getString(R.string.general_prompt))
                    .e( MessageFormat.format(activity.getString(R.string.real_time_chat_request_at_real_time_voice_chating), (chatFriendInfo!=null?chatFriendInfo.getNickNameWithRemark()+" ":"")) )
                    .j(activity.getString(R.string.general_got_it), null)
                    .n();
        }
        else
        {
            // parseInt throws for a non-numeric uid and ends the handler before the dialog; it
            // runs only on the non-busy path.
            System.out.println(">>>>Integer.parseInt(A_UID)=" + Integer.parseInt(A_UID));
            // 确保用户A此刻是在线的
            if(chatFriendInfo != null && chatFriendInfo.isOnline())
            {
                Log.i(logTag, "！接收到的视频请求用户的UID是："+A_UID+",user_id="+chatFriendInfo.getUser_uid());
                // The dialog gets the raw argument uid, and the responses below send that same
                // uid.
                VoiceCallComeDialog ccd = new VoiceCallComeDialog(activity, A_UID)
                {
                    @Override
                    protected void onCanceled()
                    {
                        // Each override calls super first, so the dialog's own handling runs
                        // before the controller or container is touched.
                        super.onCanceled();
                        // A null chatController passes the busy check above, so these callbacks
                        // rely on it being non-null by the time they run.
                        chatController.setRingingState(false);
                        // 隐藏实时语音底部的提示按钮
                        container.setVisibility(View.GONE);
                    }
                    @Override
                    protected void onHidden()
                    {
                        super.onHidden();

                        // 显示实时语音底部的提示按钮
                        container.setVisibility(View.VISIBLE);
                    }
                    @Override
                    protected void onRejected()
                    {
                        super.onRejected();

                        // 发送当前用户已拒绝本次实时语音的消息
                        chatController.sendCallResponse(false, A_UID, -1);
                    }

                    @Override
                    protected void onAccepted()
                    {
                        super.onAccepted();

                        // 发送当前用户已接受本次实时语音的消息
                        chatController.sendCallResponse(true, A_UID, -1);
                    }
                };
                ccd.show();
            }
            else
            {
                Log.w(logTag, "！接收到的实时语音聊天请求用户的UID是："+A_UID+"，但他现在不在线，实时语音聊天取消！");
            }
        }
    }
}
