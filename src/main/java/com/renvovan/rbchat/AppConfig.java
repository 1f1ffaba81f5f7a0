/*
 * Builds every server and web-page address the app uses from the values UrlConfig supplies, once,
 * when the interface is first used. Interface fields are implicitly public static final and are
 * initialised in the order they are written. httpBaseUrl feeds the OA and rainbow server roots,
 * rainbowServerRootUrl feeds the servlet and clause addresses, and webBaseUrl feeds the web page
 * paths. A field must therefore stay below every field it concatenates. If imPort is not a number,
 * parseInt throws and the interface fails to initialise.
 */
package com.renvovan.rbchat;

import com.blankj.utilcode.util.AppUtils;

import app.image.UrlConfig;

public interface AppConfig {
	/**
	 * Read once from AppUtils when the interface is initialised, so it does not change while the
	 * process runs.
	 */
	boolean isDebug = AppUtils.isAppDebug();

	String httpBaseUrl = UrlConfig.getUrl("httpUrl");

	/** OA/IM接口服务（ImApi、OaApi）：与httpUrl同一主机，端口7300 */
	String oaServerUrl = UrlConfig.withPort(httpBaseUrl, 7300);

	/**
	 * Ends with a slash, so the servlet names below are appended without one: a base B gives
	 * B/rainbowchat_server/UserAvatarUploader.
	 */
	String rainbowServerUrl = httpBaseUrl + "/rainbowchat_server/";

	/**
	 * IM服务器的ip地址.
	 */
	String imServerIp = UrlConfig.getUrl("imIp");

	/** IM服务器的端口 */
	int imServerPort = Integer.parseInt(UrlConfig.getUrl("imPort"));

	/**
	 * Page paths below begin with their own slash, so this base must not end with one.
	 */
	String webBaseUrl = UrlConfig.getUrl("webUrl");

	String friendsPageUrl = webBaseUrl + "/pages/workFlow/friends/index";
	String portalPageUrl = webBaseUrl + "/pages/index/portal";

	String addressBookPageUrl = webBaseUrl + "/pages/workFlow/workFlowForm/addressBook/index";

	String treeSelectPageUrl = webBaseUrl + "/pages/message/treeSelect/index";

	/** 待办工作 **/
	String workFlowPageUrl = webBaseUrl + "/pages/index/workFlow";
	// 消息中心入口
	String messagePageUrl = webBaseUrl + "/pages/message/message/index?type=";
	String attendancePageUrl = webBaseUrl + "/pages/workFlow/attendance/index";
	// 现场打卡
	String fieldPunchCardPageUrl = webBaseUrl + "/pages/apply/fieldPunchCard/index";
	String workFlowRecordPageUrl = webBaseUrl + "/pages/workFlow/record/record";

	// 考勤列表
	String attendanceListPageUrl = webBaseUrl + "/pages/workFlow/attendanceList/index";

	/**
	 * Same value as rainbowServerUrl, trailing slash included.
	 */
	String rainbowServerRootUrl = rainbowServerUrl;

	// 上传用户头像
	String userAvatarUploaderUrl = rainbowServerRootUrl
			+ "UserAvatarUploader";
	// 下载用户头像
	String userAvatarDownloaderUrl = rainbowServerRootUrl
			+ "UserAvatarDownloader";
	// 上传聊天图片
	String msgImageUploaderUrl = rainbowServerRootUrl
			+ "MsgImageUploader";
	// 上传聊天语音
	String msgVoiceUploaderUrl = rainbowServerRootUrl
			+ "MsgVoiceUploader";
	// 上传朋友圈照片
	String myPhotoUploaderUrl = rainbowServerRootUrl
			+ "MyPhotoUploder";
	// 上传朋友圈语音
	String myVoiceUploaderUrl = rainbowServerRootUrl
			+ "MyVoiceUploader";
	// 二进制文件（语音、图片、大文件、短视频等）的下载地址
	String binaryDownloaderUrl = rainbowServerRootUrl
			+ "BinaryDownloader";
	// 大文件文件上传地址
	String bigFileUploaderUrl = rainbowServerRootUrl
			+ "BigFileUploader";
	// 大文件下载地址
	String bigFileDownloaderUrl = rainbowServerRootUrl
			+ "BigFileDownloader";
	// 上传短视频
	String shortVideoUploaderUrl = rainbowServerRootUrl
			+ "ShortVideoUploader";
	// 下载短视频
	String shortVideoDownloaderUrl = rainbowServerRootUrl
			+ "ShortVideoDownloader";
	// 上传短视频缩略图
	String shortVideoThumbUploaderUrl = rainbowServerRootUrl
			+ "ShortVideoThumbUploader";
	// 下载短视频缩略图
	String shortVideoThumbDownloaderUrl = rainbowServerRootUrl
			+ "ShortVideoThumbDownloader";
	// 上传地理位置的预览图
	String locationPreviewUploaderUrl = rainbowServerRootUrl
			+ "LocationPreviewUploader";

	/**
	 * Clause pages are served under the same root as the upload and download servlets.
	 */
	String privacyHtmlUrl = rainbowServerRootUrl + "clause/privacy.html";
	String privacyCnHtmlUrl = rainbowServerRootUrl + "clause/privacy_cn.html";
	String qnaCnHtmlUrl = rainbowServerRootUrl + "clause/qna_cn.html";
	String qnaHtmlUrl = rainbowServerRootUrl + "clause/qna.html";

	/**
	 * Type codes are the strings "0", "1" and "2", not ints.
	 */
	String NO_TYPE = String.valueOf(0);
	String TYPE_ONE = String.valueOf(1);
	String TYPE_TWO = String.valueOf(2);

	/** 临时聊天（陌生人之间）的聊天类型 */
	String CHAT_TYPE_GUEST_TO_GUEST = TYPE_ONE;
}
