/*
 * A base main screen that on creation first checks the application's crash flag. When the flag is
 * set, it relaunches the app's launch activity and finishes itself. Otherwise it registers with
 * ActivityTracker, binds GeniusService through the application context and calls the openSharePage
 * hook. Two observers are placed on the shared IM dispatcher on every resume and cleared on
 * destroy, along with the unbind and the tracker removal. Subclasses fill in the empty
 * readShareBean, openSharePage and bindTitleClick hooks, which are reached through the
 * initDataFromIntent and initListeners overrides and onCreate.
 */
package com.renvovan.rbchat.logic.main.mainimpl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.eva.android.widget.ActivityRoot;
import com.king.zxing.CameraScan;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.main.LoginActivity;
import com.renvovan.rbchat.logic.qrcode.QRCodeScanActivity;
import com.renvovan.rbchat.service.GeniusService;

import java.util.Observer;

import app.chat.receiver.ImMessageDispatcher;
import app.chat2.ChatOpenObserver;
import app.chat2.VideoCallRequestObserver;
import helper.ActivityTracker;

/**
 * 应用程序主Activity类。
 *
 */
public class AbstractMainActivity extends ActivityRoot {
	private static final String TAG = "AbstractMainActivity";

	/**
	 * 实时事件观察者.
	 * */
	private Observer rosterObserver = new VideoCallRequestObserver(this);
	/**
	 * Both observers are built once per activity instance with this activity as their context, and
	 * they are handed to the dispatcher only in addObservers.
	 */
	private Observer messageObserver = new ChatOpenObserver(this);
    /**
     * 底层数据通信服务对象.
     */
    private GeniusService geniusService;

    /**
     * The dispatcher is looked up through the application singleton on every call and never
     * cached, so it always reflects the IM manager's current connector.
     */
    private static ImMessageDispatcher imDispatcher() {
        // 视频聊天请求交给friendRequestObserver，实时语音请求在无聊天界面时交给groupMessageObserver
        return MyApplication.getInstance().getImManager().getChatConnector();
    }

    /**
     * Runs on each onResume, so returning to this screen puts these two observers back into the
     * dispatcher's slots.
     */
    private void addObservers(){
        imDispatcher().setFriendRequestObserver(this.rosterObserver);
        imDispatcher().setGroupMessageObserver(this.messageObserver);
    }

    /**
     * 绑定底层service后，在onServiceConnected()回调中取得{@link GeniusService}实例。
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the binder comes from GeniusService. geniusService stays null until
            // this callback arrives, some time after bindService returns.
            geniusService = ((GeniusService.LocalBinder)service).getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this only when the connection is lost, not after unbindService, so the
            // field is not cleared by onDestroy.
            geniusService = null;
        }

    };

    /**
     * 检查是否出现了APP异常现场，如有则重启APP并关闭本界面。
     *
     * @return true表示已进入异常重启逻辑
     */
    private boolean handleAppCrashScene() {
        try {
            String localClassName = this.getClass().getSimpleName();

            // Only the value -1 counts as a crash scene; any other value lets normal startup
            // continue.
            if (MyApplication.appHearthCheckFlag == -1) {
                Log.w(TAG, "【APP异常现场检查-主】已在" + localClassName + "中检测到APP异常现场，马上进入异常重启逻辑（即接力跳转到闪屏入口界面【第2/2步】）。。。");

                Context context = MyApplication.getInstance();
                Intent iIntent = context.getPackageManager().getLaunchIntentForPackage(
                        context.getPackageName());
                // NEW_TASK is needed because the start goes through the application context, which
                // is not an activity.
                iIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(iIntent);
                LoginActivity.setImServiceActive(context, false);
                // 本页没必要保留，及时关闭
                finish();
                // Returning true makes onCreate skip tracker registration, service binding and the
                // share hook.
                return true;
            } else {
                Log.d(TAG, "【APP异常现场检查-主】在" + localClassName + "中未检测到APP异常现场，什么也不需要做！（MyApplication.appHearthCheckFlag=" + MyApplication.appHearthCheckFlag + "）");
            }
        } catch (Exception e) {
            // Any failure here is logged and reported as no crash scene, so startup proceeds.
            Log.w(TAG, e);
        }
        return false;
    }

    /**
     * Setting null empties both dispatcher slots, even if another screen filled them after this
     * one resumed.
     */
    private void removeObservers() {
        imDispatcher().setFriendRequestObserver(null);
        imDispatcher().setGroupMessageObserver(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, and results without data, are ignored.
        if (resultCode == RESULT_OK && data != null) {
            // 二维码扫描的返回结果
            if (requestCode == 1017) {
                String cameraScanResult = CameraScan.parseScanResult(data);
                Log.v(TAG, "2维码扫码结果：" + cameraScanResult);
                // The raw scanned text goes to QRCodeScanActivity with this activity as the
                // context that acts on it.
                QRCodeScanActivity.handleScanResult(this, cameraScanResult);
            }
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs before the crash check, so the base class setup happens even when
		// the screen finishes at once.
		super.onCreate(savedInstanceState);

        // 检测到APP异常现场时已重启APP，本界面无需继续初始化
        if (handleAppCrashScene())
            return;

        // Registration happens only on the normal path, while onDestroy removes the activity
        // unconditionally.
        ActivityTracker.getInstance().add(this);

        // 启动服务
        bindGeniusService();
        openSharePage();
	}

    @Override
    protected void initDataFromIntent() {
        readShareBean();
    }

    @Override
    protected void initListeners() {
        bindTitleClick();
    }

    /** 读取外部应用分享过来的数据 */
    protected void readShareBean() {}

    /** 跳转到外部应用分享的处理界面 */
    protected void openSharePage() {}

    /** 设置标题栏的点击监听 */
    protected void bindTitleClick() {}

    @Override
    protected void onDestroy() {
    	Log.i(TAG,"onDestroy？");
        removeObservers();
        unbindGeniusService();
        ActivityTracker.getInstance().remove(this);

        // Observers, the binding and the tracker entry are released before super.onDestroy.
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Observers are attached before super.onResume runs.
        addObservers();
        super.onResume();
    }

    /**
     * 绑定（启动）底层IM通信service.
     */
    protected void bindGeniusService() {
        Context appContext = getApplicationContext();
        // BIND_AUTO_CREATE starts the service if it is not running. The same application context
        // must be used to unbind, which unbindGeniusService does.
        appContext.bindService(new Intent(appContext, GeniusService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
    }

    protected void unbindGeniusService() {
        try {
            // Unbinding a connection that was never bound, as on the crash path, throws
            // IllegalArgumentException, which is logged and ignored here.
            getApplicationContext().unbindService(this.serviceConnection);
        }catch(Exception e){
            Log.w(TAG, e);
        }
    }
}
