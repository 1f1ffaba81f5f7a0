/*
 * Wraps one ImClient and receives its events. connect, login, send and logout go straight to the
 * client, while each client event is posted to the main thread and handed to whichever listener is
 * set when it runs. lastLogin is kept by login and cleared by logout, reset and a kickout;
 * onDisconnected uses it to connect and log in again while autoReLogin is true. init must run
 * before events are posted, since post uses the handler it creates.
 */
package connection;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import net.x52im.mobileimsdk.android.ImClient;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;
import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

import java.util.ArrayList;

import app.im.ImConnectionListener;
import app.im.ImMessageListener;
import app.qos.QosEventListener;

/**
 * IM长连接管理：持有与IM服务器的连接，登录、发送、注销，并把连接事件、收到的数据包、QoS应答与
 * 丢包在主线程交给注册的处理者。
 */
public class ConnectionManager implements ImClient.Events {
    /**
     * Created lazily under the class lock by getInstance.
     */
    private static ConnectionManager instance;

    /** 连接断开后是否用上次的登录信息自动重新登录 */
    public static boolean autoReLogin = true;

    private final ImClient client = new ImClient(this);
    private Handler mainHandler;
    private ImConnectionListener connectionHandler;
    private ImMessageListener messageDispatcher;
    private QosEventListener lostPacketHandler;
    private PLoginInfo lastLogin;

    public static synchronized ConnectionManager getInstance() {
        if (instance == null)
            instance = new ConnectionManager();
        return instance;
    }

    public void init(Application application) {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void setConnectionHandler(ImConnectionListener connectionHandler) {
        this.connectionHandler = connectionHandler;
    }

    public void setMessageDispatcher(ImMessageListener messageDispatcher) {
        this.messageDispatcher = messageDispatcher;
    }

    public void setLostPacketHandler(QosEventListener lostPacketHandler) {
        this.lostPacketHandler = lostPacketHandler;
    }

    /** 连接IM服务器（阻塞，勿在主线程调用），0为成功。 */
    public int connect() {
        return client.connect();
    }

    /** 发出登录指令，结果由ImConnectionListener.onConnectResult通知。 */
    public int login(PLoginInfo loginInfo) {
        // Stored before the login is sent, so a disconnect during login can still repeat it.
        lastLogin = loginInfo;
        return client.login(loginInfo);
    }

    public int send(Protocal p) {
        return client.send(p);
    }

    public int logout() {
        lastLogin = null;
        return client.logout();
    }

    /** 断开连接并忘记登录信息（不再自动重登）。 */
    public void reset() {
        lastLogin = null;
        client.close();
    }

    public void release() {
        reset();
    }

    public boolean isConnectedToServer() {
        return client.isConnected();
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public boolean isLoggedIn() {
        return client.isLoggedIn();
    }

    public boolean isOnline() {
        return client.isConnected() && client.isLoggedIn();
    }

    public String getLoginUserId() {
        return client.getUserId();
    }

    public String getLocalUserId() {
        return client.getUserId();
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }

    @Override
    public void onLoginResult(int code) {
        // The listener is read when the posted task runs, not when the event arrives; if none is
        // set then, the event is dropped.
        post(() -> {
            if (connectionHandler != null)
                connectionHandler.onConnectResult(code);
        });
    }

    @Override
    public void onKickout(PKickoutInfo info) {
        // Cleared at once on the event's thread, so a disconnect that follows the kickout finds no
        // login to repeat.
        lastLogin = null;
        post(() -> {
            if (connectionHandler != null)
                connectionHandler.onKickout(info);
        });
    }

    @Override
    public void onDisconnected(int code) {
        post(() -> {
            if (connectionHandler != null)
                connectionHandler.onDisconnected(code);
        });
        // Copied to a local because logout, reset or a kickout can clear the field meanwhile.
        // Reconnecting runs on the thread that delivered the event, after the disconnect notice
        // has only been queued, and login is sent only when connect returns 0.
        PLoginInfo relogin = lastLogin;
        if (autoReLogin && relogin != null && client.connect() == 0)
            client.login(relogin);
    }

    @Override
    public void onData(Protocal p) {
        post(() -> {
            // The packet is split into its getFp, getFrom, getDataContent and getTypeu values,
            // passed in that order.
            if (messageDispatcher != null)
                messageDispatcher.onMessageReceived(p.getFp(), p.getFrom(), p.getDataContent(), p.getTypeu());
        });
    }

    @Override
    public void onAck(String fp) {
        post(() -> {
            if (lostPacketHandler != null)
                lostPacketHandler.onPacketLost(fp);
        });
    }

    @Override
    public void onLost(ArrayList<Protocal> lost) {
        // The same list object that came with the event is handed to the listener.
        post(() -> {
            if (lostPacketHandler != null)
                lostPacketHandler.onLostPackets(lost);
        });
    }
}
