/*
 * Holds the logged-in user's session state and the IM SDK wiring for the app. The constructor
 * writes the configured IM host and port into ConfigEntity and then calls initClients.
 * initClients, guarded by the initialized flag, creates the connection, dispatch and lost-packet
 * handlers, registers them with ConnectionManager, and builds the roster, group, message, alarm,
 * badge, upload, download, revoke and HTTP helpers. Login code fills the user fields through the
 * setters and parse methods. releaseMobileImSdk unregisters the handlers, nulls the user fields
 * and the roster, group, message, alarm, face and badge caches, and clears the initialized flag so
 * that a later initClients call rebuilds everything. logout sends the logout packet in the
 * background and then calls releaseMobileImSdk.
 */
package com.renvovan.rbchat;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eva.android.widget.WidgetUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.renvovan.mall.ImProvider;
import com.renvovan.mall.ImProviderImpl;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.cache.FaceDataProvider;
import com.renvovan.rbchat.cache.GroupCache;
import com.renvovan.rbchat.cache.GroupsMessagesProvider;
import com.renvovan.rbchat.cache.MessagesProvider;
import com.renvovan.rbchat.cache.ObservableCounter;
import com.renvovan.rbchat.cache.RosterCache;
import com.renvovan.rbchat.logic.main.LoginActivity;
import com.renvovan.rbchat.logic.main.loginimpl.BpmUserInfo;
import com.renvovan.rbchat.logic.main.loginimpl.PermItem;
import com.renvovan.rbchat.network.http.bigfile.BigFileDownloadManager;

import app.chat.MessageRevokeManager;
import app.chat.receiver.ImConnectionHandler;
import app.chat.receiver.ImMessageDispatcher;
import app.chat.receiver.LostPacketHandler;

import chatroom.ChatSessionManager;

import upload.UploadTaskManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import connection.ConnectionManager;

import im.ImSendManager;

import executor.MainThreadRunner;

import net.x52im.mobileimsdk.android.conf.ConfigEntity;

import app.call.CallScreen;
import session.ImSessionManager;

public class IMClientManager implements ImProvider.Holder
{
	private static String TAG = IMClientManager.class.getSimpleName();
	private final Application application;

	/** 是否已初化化 */
	private boolean initialized;

	/** 客户端连接服务器的链接管理类 */
	private ImConnectionHandler mobileImClient = null;

	/** 客户端与服务器的消息收发分发管理类 */
	private ImMessageDispatcher chatConnector = null;

	/** 未收到服务器消息确认包自动重发管理类 */
	private LostPacketHandler chatHelper = null;

	/** 当前登录用户的登录成功后服务端返回的详细信息为本实体 */
	private RosterElementEntity rosterElement = null;

	/**
	 * Set together with mobilePhone and account by parseTokenInfo; releaseMobileImSdk does not
	 * clear these three.
	 */
	public String accessToken = null;

	public String mobilePhone = null;

	public String account = null;

	/**
	 * Set from a permission JSON by updatePerBtn and updateAnckBtn. isBpmAdmin is set by
	 * parseBpmUserInfo and reset to false on release.
	 */
	public boolean hasPerBtn = false;
	public boolean hasAnckBtn = false;
	public boolean isBpmAdmin = false;
	/** 是否显示朋友圈Tab */
	public boolean circleEnabled = true;
	/**
	 * 当前客户端的ip地址
	 */
	public String clientIp = null;

	/** 推送服务给本设备的token */
	public String deviceToken = null;

	/** The open 1:1 chat's gift observer, told of each gift an incoming friend message carries. */
	public Observer giftReceivedObserver = null;

	/**
	 * 客户端的位置信息
	 */
	public String clientLocation = null;

	/** 地图类型，默认3天地图
	 * 1-高德地图，2-百度地图，3-天地图 */
	public int mapType = 3;

	/**聊天消息事务帮助类对象  */
	private MessagesProvider messagesProvider = null;

	/**群聊消息事务帮助类对象  */
	private GroupsMessagesProvider groupsMessagesProvider = null;

	/** 信息提示仓库 */
	private AlarmsProvider alarmsProvider = null;

	/**花名册*/
	private RosterCache cacheProvider = null;

	/**群组*/
	private GroupCache dataCache = null;

	/**表情工具类对象 */
	private FaceDataProvider faceDataProvider = null;

	private ObservableCounter cacheProvider2 = null;

	private UploadTaskManager imageLoader = null;

	/** 大文件下载管理类对象 */
	private BigFileDownloadManager bigFileDownloadManager = null;

	/** 聊天消息撤回帮助类 */
	private MessageRevokeManager logicHelper = null;
	private ImProvider imProvider = null;

	/**************************************************************************************************
	 * 服务器登陆时返回的附加信息从这里定义
	 **************************************************************************************************/

	/**当前通过IM登录验证的sessionId */
	private String sessionId = null;

	/**当前通过IM登录验证的用户登录名 */
	private String loginName = null;

	/**当前通过IM登录验证的用户ID */
	private String userUid = null;

	/** 中间页面callback */
	private CallScreen callback = null;

	/**
	 * Changed only through setLoggedIn; releaseMobileImSdk leaves it as it is.
	 */
	private boolean loggedIn = false;

	static {
		// Runs once when the class is loaded, before any instance exists.
		WidgetUtils.flags = 31;
	}

	public IMClientManager(Application context) {
		this.application = context;
		// initConfig sets the server host and port before it creates the SDK objects through
		// initClients.
		this.initConfig();
	}

	private void stopBackgroundTasks()
	{
		// Called only from releaseMobileImSdk, posted to the main thread.
		ImSessionManager.getInstance(this.application).stop();
	}

	private void resetInitState() {
		this.initialized = false;
	}

	/***********************************************************************
	 * 用户权限相关
	 ***********************************************************************/
	private boolean hasPermission(String permQueryResult ,String enCode) {
		// Returns false when either argument is null. Malformed JSON makes fromJson throw
		// JsonSyntaxException, and that reaches the caller.
		if (permQueryResult != null && enCode != null) {
			boolean has = false;
			Gson g = new Gson();
			// Expects a JSON array of PermItem objects. Each item may carry a list of buttons,
			// each with an enCode.
			List<PermItem> permissions = g.fromJson(permQueryResult, new TypeToken<ArrayList<PermItem>>() {
			}.getType());
			for (PermItem permission : permissions) {
				if(permission.getButton() != null) {
					for (PermItem.Button button : permission.getButton()) {
						if (enCode.equals(button.getEnCode())) {
							has = true;
							// Leaves only the inner loop, so the outer loop goes on scanning. has
							// stays true once any item's buttons contain enCode; for example,
							// "btn_per" in the first item's buttons gives true.
							break;
						}
					}
				}
			}
			return has;
		}
		return false;
	}

	/** 退出登录重置UI.
	 *
	 * @param context
	 * @param observer
	 */
	@SuppressWarnings("deprecation")
	public static void logout(final Context context, final Observer observer) {
		// The observer is passed to execute and picked up as params[0]. code stays -1 if no user
		// is logged in or if sending throws, and 0 means the packet was sent.
		new AsyncTask<Object, Void, Integer>(){
			private Observer o = null;
			@Override
			protected Integer doInBackground(Object... params) {
				int code = -1;
				try {
					if(params != null)
						o = (Observer)params[0];

					// 发出注销登陆请求
					if (MyApplication.from(context).getImManager().getLocalUserInfo() != null) {
						code = ImSendManager.getInstance().sendLogout();
					}
				} catch (Exception e) {
					Log.e(TAG, "错误发生于doLogout:sendLoginout时：" + e.getMessage(), e);
				}
				return code;
			}
			@Override
			protected void onPostExecute(Integer code) {
				// 只有在登陆之前是已经正常登陆过的
				if (MyApplication.from(context).getImManager().getLocalUserInfo() != null) {
					// Logs the send result only when a user was logged in; otherwise nothing was
					// sent.
					if (code == 0)
						Log.d(LoginActivity.class.getSimpleName(), "注销登陆请求已成功发出！");
					else
						Log.w(LoginActivity.class.getSimpleName(), "注销登陆请求发送失败。错误码是：" + code + "！");
                }
				// Release runs on the UI thread even when sending failed or no user was logged in,
				// so local state is always torn down.
				try {
					// 释放资源
					MyApplication.from(context).getImManager().releaseMobileImSdk();
				}
				catch (Exception e)
				{
					Log.e(TAG, "错误发生于logoutMobileIMSDK:onPostExecute:releaseMobileIMSDK()时：" + e.getMessage(), e);
				}
				// The observer is notified with null arguments only after the resources are
				// released.
				if(o != null)
					o.update(null, null);
			}
		}.execute(observer);
	}

	private void initConfig()
	{
		/** Step 1  : 配置好即时通讯服务器的ip与端口号 */
		ConfigEntity.serverIP = AppConfig.imServerIp;
		ConfigEntity.serverPort = AppConfig.imServerPort;

		/** Step 2 : 初始化IM相关对象 */
        initClients();
	}

	/**
	 * 释放IMSDK框架及本类持有的登录相关资源.
	 */
	public void releaseMobileImSdk()
	{
		// The connection is released first; the handlers are then unregistered.
		ConnectionManager.getInstance().release();

		// Clearing the flag is what lets the next initClients call build fresh handlers and
		// caches.
		this.resetInitState();

		// 释放SDK资源
        ConnectionManager.getInstance().setConnectionHandler(null);
		ConnectionManager.getInstance().setMessageDispatcher(null);

		// 反注册事件通知观察者
		ConnectionManager.getInstance().setLostPacketHandler(null);

		/** 当前登录用户的登录成功后服务端返回的详细信息为本实体 */
		rosterElement = null;
		userUid = null;
		loginName = null;
		sessionId = null;
		cacheProvider = null;
		dataCache = null;
		messagesProvider = null;
		groupsMessagesProvider = null;
		alarmsProvider = null;
		faceDataProvider = null;
		cacheProvider2 = null;
		callback = null;
		isBpmAdmin = false;

		// Chat sessions and revoke state are cleared in memory. logicHelper itself is kept until
		// initClients replaces it.
		ChatSessionManager.getInstance().clear();
		logicHelper.clearAll();

		// Background tasks are stopped on the main thread through MainThreadRunner rather than on
		// the calling thread.
		MainThreadRunner.post(() -> {
			this.stopBackgroundTasks();
		});
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setUserUid(String userUid) {
		this.userUid = userUid;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public void setCurrentCallScreen(CallScreen callback) {
		this.callback = callback;
	}

	public void parseTokenInfo(String token) {
		// Keys missing from the JSON yield null, and all three fields are always overwritten.
		JSONObject json = JSON.parseObject(token);
		String t = json.getString("accessToken");
		String m = json.getString("mobilePhone");
		String a = json.getString("account");

		this.accessToken = t;
		this.mobilePhone = m;
		this.account = a;
	}

	// 解析BPM用户信息，包含指定角色ID时标记为BPM管理员
	public void parseBpmUserInfo(String json) {
		// Null input leaves isBpmAdmin unchanged.
		if (json == null) return;

		try {
			Gson gson = new Gson();
			// If the JSON is malformed, fromJson throws here, before isBpmAdmin is reset, so the
			// previous value survives.
			BpmUserInfo res = gson.fromJson(json, BpmUserInfo.class);
			List<String> roles = res.getRoleIds();
			// Reset first, so a payload with no role list, or without the fixed ID below, clears
			// admin status.
			this.isBpmAdmin = false;
			// Admin only when the role list contains this exact ID string.
			if (roles != null && roles.contains("573892423470588677")) {
				this.isBpmAdmin = true;
			}
		} catch (JsonSyntaxException e) {
			// 格式错误的数据忽略
		}
	}

	public void setLocalUserInfo(RosterElementEntity rosterElement) {
		this.rosterElement = rosterElement;
		// The uid is derived from the entity, so passing null clears both the entity and userUid.
		this.userUid = rosterElement == null ? null : rosterElement.getUser_uid();
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public void updatePerBtn(String query) {
		this.hasPerBtn = hasPermission(query, "btn_per");
	}
	public void updateAnckBtn(String query) {
		this.hasAnckBtn = hasPermission(query, "btn_anck");
	}

	/**
	 * Uses the segment after the last '-'. For example, "map-bd" splits into ["map","bd"] and
	 * gives 2, and "x-y-tdt" gives 3. Null input, a value with no '-', or an unknown suffix leaves
	 * mapType unchanged.
	 */
	public void updateMapType(String type) {
		if (type == null) return;
		String[] list = type.split("-");
		if (list.length < 2) return;
		int length = list.length - 1;
		String name = list[length];
		switch (name) {
			case "gd": this.mapType = 1;break;
			case "bd": this.mapType = 2;break;
			case "tdt": this.mapType = 3;break;
		}
	}

	/**
	 * 统一管理的网络请求对象
	 */
	@Override
	public ImProvider getImProvider() {
		return this.imProvider;
	}

	public AlarmsProvider getAlarmsProvider()
	{
		return this.alarmsProvider;
	}

	public ImConnectionHandler getMobileImClient() {
		return mobileImClient;
	}

	public BigFileDownloadManager getBigFileDownloadManager() {
		return bigFileDownloadManager;
	}

	public UploadTaskManager getUploadTaskManager() {
		return imageLoader;
	}

	/**
	 * 当前通过IM登录验证的sessionId.
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * 当前通过IM登录验证的用户ID.
	 *
	 * @return 系统中的某用户ID
	 */
	public String getUserUid() {
		return userUid;
	}

	/**
	 * 当前通过IM登录验证的用户登录名.
	 *
	 * @return 系统中的某用户标识
	 */
	public String getLoginName() {
		return loginName;
	}

	public CallScreen getCallback() {
		return callback;
	}

	public FaceDataProvider getFaceProvider()
	{
		// Created lazily. Because release nulls it, the next call builds a new one.
		if (faceDataProvider == null)
		{
			faceDataProvider = new FaceDataProvider(application);
		}
		return faceDataProvider;
	}

	/**
	 * This and the other cache getters return null after releaseMobileImSdk until initClients runs
	 * again.
	 */
	public RosterCache getCacheProvider()
	{
		return this.cacheProvider;
	}

	public ObservableCounter getBadgeProvider()
	{
		return this.cacheProvider2;
	}

	public GroupsMessagesProvider getGroupsMessagesProvider()
	{
		return this.groupsMessagesProvider;
	}

	public GroupCache getGroupsProvider() {
		return dataCache;
	}

	/**
	 * 当前登录用户的登录成功后服务端返回的详细信息为本实体.
	 *
	 * @return 包含好友们相关信息的结构体
	 */
	public RosterElementEntity getLocalUserInfo() {
		return rosterElement;
	}

	/**
	 * 聊天消息撤回逻辑帮助类.
	 */
	public MessageRevokeManager getLogicHelper() {
		return logicHelper;
	}

	/**
	 * 聊天消息事务帮助类.
	 */
	public MessagesProvider getMessagesProvider()
	{
		return this.messagesProvider;
	}

	public ImMessageDispatcher getChatConnector() {
		return chatConnector;
	}

	/**
	 * 初始化mobileIMSDK系统、登录相关监听观察者及本地数据仓库（只执行一次，直到被释放）.
	 */
	public void initClients()
	{
		// Guard that makes repeated calls a no-op until releaseMobileImSdk clears the flag.
		if (!this.initialized)
		{
			mobileImClient = new ImConnectionHandler(application);
			chatConnector = new ImMessageDispatcher(application);
			chatHelper = new LostPacketHandler(application);
			// ConnectionManager is initialised before the handlers are attached to it.
			ConnectionManager.getInstance().init(application);
			ConnectionManager.getInstance().setConnectionHandler(mobileImClient);
			ConnectionManager.getInstance().setMessageDispatcher(chatConnector);

			// 注册聊天消息丢包自动重传观察者
			ConnectionManager.getInstance().setLostPacketHandler(chatHelper);

			// Sets the SDK's keep-alive sensing mode to MODE_5S for every connection.
			ConfigEntity.setSenseMode(ConfigEntity.SenseMode.MODE_5S);

			// Automatic re-login by the SDK is switched off.
			ConnectionManager.autoReLogin = false;

			cacheProvider = new RosterCache();
			dataCache = new GroupCache();
			messagesProvider = new MessagesProvider();
			groupsMessagesProvider = new GroupsMessagesProvider();
			alarmsProvider = new AlarmsProvider(application);
			cacheProvider2 = new ObservableCounter();

			imageLoader = new UploadTaskManager(application);

			bigFileDownloadManager = new BigFileDownloadManager(application);

			// 聊天消息撤回逻辑帮助类
			logicHelper = new MessageRevokeManager();

			// The HTTP provider is rooted at the rainbow server address, which ends with a slash.
			imProvider = new ImProviderImpl(AppConfig.rainbowServerRootUrl);

			this.initialized = true;
		}
	}

	public boolean isCurrentUser(String userUid) {
		RosterElementEntity u = getLocalUserInfo();
		// False when no user is logged in or when userUid is null; otherwise an exact string
		// comparison with the logged-in user's uid.
		return u!=null && (userUid != null && userUid.equals(u.getUser_uid()));
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}
}
