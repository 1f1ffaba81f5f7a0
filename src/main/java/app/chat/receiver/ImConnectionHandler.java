/*
 * Reacts to IM connection events for the app. A successful connect fires a one-shot callback
 * observer, then reloads roster, groups, offline messages and friend requests, and, once the
 * offline messages are done, has the alarms provider load from the server. A failed connect shows
 * a toast and, for code 1025, also resets the connection and shows a token-invalid alert. Kickout
 * notices become alert text chosen by their code, and a disconnect calls setAllOffline on the
 * cache and resets shared sessions. The connection-state and disconnect observers are both
 * notified, with null arguments, after every connect result and every disconnect.
 */
package app.chat.receiver;

import android.content.Context;
import android.util.Log;

import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.StringUtils;
import com.lanbevex.yzn_pro.R;
import com.eva.android.widget.WidgetUtils;
import com.google.gson.Gson;
import com.renvovan.rbchat.IMClientManager;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.chat_root.model.BusinessIntelligence;
import com.renvovan.rbchat.logic.chat_root.model.LoginInfo2Ext;

import java.text.MessageFormat;
import java.util.Observer;

import app.chat.share.ChatShareHelper;
import connection.ConnectionManager;
import app.image.UiHelper;
import app.im.ImConnectionListener;
import tasks.FriendsRequestHttp;
import tasks.OfflineMessageTask;

import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

public class ImConnectionHandler implements ImConnectionListener {
    private static final String logTag = "a";
    /**
     * Source of every string lookup, toast, alert and async task started by this handler.
     */
    private Context context = null;
    /**
     * One-shot slot: it is notified only on a successful connect and is then cleared, so each
     * registration sees at most one success.
     */
    private Observer connectCallbackObserver = null;

    /**
     * This slot and disconnectObserver are both updated with null source and null argument, so
     * their listeners get no error code from this class.
     */
    private Observer connectionStateObserver = null;
    private Observer disconnectObserver = null;

    public ImConnectionHandler(Context context) {
        this.context = context;
    }

    /**
     * Runs only after a successful connect. It reloads the roster and groups, refetches offline
     * messages and friend requests, and loads the session list once the offline messages are in.
     */
    private void resetSession() {
        IMClientManager imManager = MyApplication.getInstance().getImManager();
        String TAG = UiHelper.TAG;
        imManager.getCacheProvider().loadRosterAsync(context);
        imManager.getGroupsProvider().loadGroupsAsync(context);
        // 服务端会话的未读数已含离线消息：离线消息处理完后再载入会话列表（它替换同一会话的未读数），未读不会重复计入
        new OfflineMessageTask(context) {
            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                IMClientManager im = MyApplication.getInstance().getImManager();
                // 其间已退出登录（本地用户为null）时不再载入
                if (im.getLocalUserInfo() != null)
                    im.getAlarmsProvider().loadAlarmsFromServer();
            }
        }.execute();
        // The friend-request fetch starts right after the offline-message task is launched, not
        // after it finishes, so the two run side by side.
        new FriendsRequestHttp(context).execute();
    }

    //被剔提醒
    private String buildKickoutMessage(String kickoutReson) {
        String kickoutMsg;
        // A null reason yields the generic duplicate-login text; otherwise the reason is read as
        // LoginInfo2Ext JSON to build a detailed message.
        if (kickoutReson == null) {
            kickoutMsg = context.getString(R.string.kickout_prompt_comtent_duplicate_login);
        } else {
            Gson gson = new Gson();
            LoginInfo2Ext loginInfo = gson.fromJson(kickoutReson, LoginInfo2Ext.class);
            String _currentDevId = DeviceUtils.getUniqueDeviceId(true);
            // When the other login reports this device's own unique ID, null is returned, and
            // onKickout then shows no alert because isEmpty treats null as empty.
            boolean isTheSameDevice = StringUtils.equals(loginInfo.getDeviceID(), _currentDevId);
            if (isTheSameDevice)
                return null;
            BusinessIntelligence dev = null;
            // Device info is a second JSON string inside the reason; if it fails to parse, dev
            // stays null and the model line reads "unknown" instead of aborting the message.
            try {
                dev = gson.fromJson(loginInfo.getDeviceInfo(), BusinessIntelligence.class);
            } catch (Exception e) {
            }
            String model = "unknown";
            if (dev != null) {
                // Example: manufacturer "A" and model "B" give the model text "A B".
                model = dev.getManufacturer() + " " + dev.getModel();
            }
            kickoutMsg = "账号已在其它设备登陆 登录信息：\n" +
                    "登录时间：" + loginInfo.getLoginTime() + "\n" +
                    "登录IP：" + loginInfo.getClientIp() + "\n" +
                    "设备类型：" + loginInfo.getOrigin() + "\n" +
                    "设备码：" + loginInfo.getDeviceID() + "\n" +
                    "设备型号：" + model;

        }
        return kickoutMsg;
    }

    //收到被T的消息
    @Override
    public void onKickout(PKickoutInfo kickoutInfo) {
        boolean showAlert = false;
        String alertMessage = null;
        Log.e(logTag, "【DEBUG_UI】已收到服务端的\"被踢\"指令，kickoutInfo.code：" + kickoutInfo.getCode());
        // Code 1 builds the login-details message, which may be null; codes 2 and 3 use fixed
        // admin and token-invalid strings; any other code formats its reason into the generic
        // kickout template.
        if (kickoutInfo.getCode() == 1) {
            alertMessage = buildKickoutMessage(kickoutInfo.getReason());
            if (!StringUtils.isEmpty(alertMessage))
                showAlert = true;
        } else if (kickoutInfo.getCode() == 2) {
            alertMessage = context.getString(R.string.kickout_prompt_comtent_for_admin);
            showAlert = true;
        } else if (kickoutInfo.getCode() == 3) {
            alertMessage = context.getString(R.string.token_invalid_content_for_socket);
            showAlert = true;
        } else {
            // The reason fills the template's argument slot; MessageFormat writes a null reason as
            // the text "null".
            alertMessage = MessageFormat.format(context.getString(R.string.kickout_prompt_comtent_others), kickoutInfo.getReason());
            showAlert = true;
        }
        if (showAlert) {
            UiHelper.showAlertAsync(context, context.getString(R.string.kickout_prompt_title), alertMessage);
        }
    }

    //连接回调提醒信息
    @Override
    public void onConnectResult(int errorCode) {
        // Zero is the only success code here; any other value is shown to the user in the
        // login-failure toast.
        if (errorCode == 0) {
            Log.i(logTag, "连接IM服务器成功！服务端响应码=" + errorCode);
            if (connectCallbackObserver != null) {
                // The code (0) goes out as the update argument, and clearing the field stops a
                // later reconnect from firing the same callback again.
                connectCallbackObserver.update(null, errorCode);
                connectCallbackObserver = null;
            }
            // Only this success path reloads data, and it does so after the callback observer has
            // run.
            resetSession();
        } else {
            WidgetUtils.showToast(context, MessageFormat.format(context.getResources().getString(R.string.login_failure_by_code), errorCode), WidgetUtils.ToastType.ERROR);
            Log.e(logTag, "与IM服务器连接失败，错误代码：" + errorCode);
            // Per its log text, 1025 is handled as a failed token check: on top of the toast
            // above, the connection manager is reset and the token-invalid alert is shown.
            if (errorCode == 1025) {
                Log.e(logTag, "与IM服务器连接失败，原因是token校验失败，马上提示用户并告之重新登录！");
                ConnectionManager.getInstance().reset();
                UiHelper.showAlertAsync(context, context.getString(R.string.token_invalid_title), context.getString(R.string.token_invalid_content_for_socket));
            }
        }
        // This runs for success and failure alike, while resetSession's loads are still async, so
        // observers may run before any reload has finished.
        if (connectionStateObserver != null) {
            connectionStateObserver.update(null, null);
        }
        if (disconnectObserver != null) {
            disconnectObserver.update(null, null);
        }
    }
    @Override
    public void onDisconnected(int dwErrorCode) {
        // dwErrorCode is only logged; the same observers and resets run for every disconnect,
        // whatever the code.
        Log.e(logTag, "服务器连接已断开，error：" + dwErrorCode);
        if (connectionStateObserver != null) {
            connectionStateObserver.update(null, null);
        }
        if (disconnectObserver != null) {
            disconnectObserver.update(null, null);
        }
        //清空聊天消息缓存
        MyApplication.getInstance().getImManager().getCacheProvider().setAllOffline();
        Log.e(logTag, "====清空消息缓存====");
        // Runs after the cache call, on every disconnect.
        ChatShareHelper.resetSessions();
    }

    /**
     * Each setter replaces the single observer in its slot; passing null stops that notification.
     */
    public void setDisconnectObserver(Observer disconnectObserver) {
        this.disconnectObserver = disconnectObserver;
    }

    /**
     * Register this before connecting; after the first successful result it is cleared and must be
     * set again.
     */
    public void setConnectCallbackObserver(Observer connectCallbackObserver) {
        this.connectCallbackObserver = connectCallbackObserver;
    }

    public void setConnectionStateObserver(Observer connectionStateObserver) {
        this.connectionStateObserver = connectionStateObserver;
    }
}
