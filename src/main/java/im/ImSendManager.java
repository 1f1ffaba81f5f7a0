/*
 * Eager singleton over ConnectionManager that sends data packets and logs out. Its LoginTask
 * connects on a background thread and sends the login only after a connect result of 0.
 */
package im;

import android.os.AsyncTask;

import net.x52im.mobileimsdk.server.protocal.Protocal;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;

import connection.ConnectionManager;

/**
 * IM数据发送：聊天与指令数据包、注销，以及连接并登录IM服务器的任务。
 */
public class ImSendManager {
    private static final ImSendManager instance = new ImSendManager();

    public static ImSendManager getInstance() {
        return instance;
    }

    /**
     * 发送一个数据包给toUserId（服务端指令发给"0"）；QoS为true时等待服务端应答，未给指纹时生成一个。
     *
     * @return 0：已成功发出
     */
    public int sendMessage(String content, String toUserId, boolean QoS, String fingerPrint, int typeu) {
        ConnectionManager cm = ConnectionManager.getInstance();
        // A fingerprint is generated only when QoS is on and none was given. For example, QoS true
        // with null yields a new one, while QoS false with null passes null through.
        String fp = QoS && fingerPrint == null ? Protocal.genFingerPrint() : fingerPrint;
        return cm.send(new Protocal(Protocal.TYPE_DATA, content, cm.getLoginUserId(), toUserId, QoS, fp, typeu));
    }

    public int sendLogout() {
        return ConnectionManager.getInstance().logout();
    }

    /**
     * 连接IM服务器并登录：连接结果（0为成功）先交给onConnectResult，成功后再发出登录指令，
     * 登录结果由ImConnectionListener.onConnectResult通知。
     */
    public abstract static class LoginTask {
        private final PLoginInfo loginInfo;

        public LoginTask(PLoginInfo loginInfo) {
            this.loginInfo = loginInfo;
        }

        protected abstract void onConnectResult(int code);

        @SuppressWarnings("deprecation")
        public void start() {
            new AsyncTask<Object, Void, Integer>() {
                @Override
                protected Integer doInBackground(Object... params) {
                    return ConnectionManager.getInstance().connect();
                }

                @Override
                protected void onPostExecute(Integer code) {
                    // The main thread gets every connect result, failures included, before any
                    // login is sent.
                    onConnectResult(code);
                    if (code == 0)
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> ConnectionManager.getInstance().login(loginInfo));
                }
            }.execute();
        }
    }
}
