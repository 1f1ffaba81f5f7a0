/*
 * Wraps each chat-server endpoint as a blocking JSON POST and provides parsers for the text each
 * endpoint returns. Every request method builds a parameter object, either through params or by
 * converting a DTO with fastjson, and calls post. post sends the object to rainbowServerUrl plus
 * "rest/" plus the action name on a shared OkHttp client, then copies success and returnValue into
 * a DataFromServer. Errors while executing the call or reading the reply become a failed result
 * that carries the exception message. Callers pass returnValue to the parse methods, which use
 * Gson and yield empty lists or null for null input.
 */
package com.renvovan.rbchat.network.http;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eva.framework.dto.DataFromServer;
import com.eva.framework.dto.LoginInfo2;
import com.eva.framework.dto.LogoutInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rainbowchat.http.logic.dto.OfflineMsgDTO;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.UserRegisterDTO;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.logic.alarm.model.SessionDto;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import alarm.AlarmItem;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 聊天服务端的HTTP接口：每个接口都是以JSON提交到 {@link AppConfig#rainbowServerUrl}"rest/接口名" 的POST请求，
 * 服务端以JSON {"success":..., "returnValue":"..."} 应答，returnValue（多为JSON文本）由各parse*方法解析.
 */
public class HttpRestHelper
{
	private final static String TAG = HttpRestHelper.class.getSimpleName();

	/**
	 * Every request body is sent as UTF-8 JSON.
	 */
	private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");
	/**
	 * One client is shared by all calls so connections can be pooled; a call fails after 10 s
	 * trying to connect, or after 30 s without read or write progress.
	 */
	private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
			.connectTimeout(10, TimeUnit.SECONDS)
			.readTimeout(30, TimeUnit.SECONDS)
			.writeTimeout(30, TimeUnit.SECONDS)
			.build();

	/** 提交一个接口请求，网络或应答出错时返回失败的结果（returnValue为错误信息）. */
	static DataFromServer post(String action, JSONObject params)
	{
		DataFromServer dfs = new DataFromServer();
		Request request = new Request.Builder()
				.url(AppConfig.rainbowServerUrl + "rest/" + action)
				.post(RequestBody.create(params.toJSONString(), JSON_TYPE))
				.build();
		// try-with-resources closes the response, so its connection is released even when parsing
		// fails.
		try (Response response = CLIENT.newCall(request).execute())
		{
			// The body is parsed whatever the HTTP status; an empty or non-JSON body throws here
			// or on the next line and becomes a failure in the catch.
			JSONObject ret = JSON.parseObject(response.body().string());
			// getBooleanValue treats a missing success field as false.
			dfs.setSuccess(ret.getBooleanValue("success"));
			// returnValue is read as a string, so a nested JSON object or array arrives as its
			// JSON text, ready for the parse methods.
			dfs.setReturnValue(ret.getString("returnValue"));
		}
		catch (Exception e)
		{
			Log.w(TAG, "【HTTP】" + action + "请求失败：" + e.getMessage());
			dfs.setSuccess(false);
			// The exception message replaces returnValue, so callers must check success before
			// parsing it.
			dfs.setReturnValue(e.getMessage());
		}
		return dfs;
	}

	/** 由"名1, 值1, 名2, 值2..."组成请求参数. */
	static JSONObject params(Object... namesAndValues)
	{
		JSONObject p = new JSONObject();
		// Takes the arguments in pairs, and names must be Strings; a trailing name with no value
		// is ignored. For example, params("a", 1, "b") yields {"a":1}.
		for (int i = 0; i + 1 < namesAndValues.length; i += 2)
			p.put((String) namesAndValues[i], namesAndValues[i + 1]);
		return p;
	}

	private static <T> ArrayList<T> parseList(String json, Type type)
	{
		// A null reply, such as a failed lookup, becomes an empty list instead of being passed to
		// Gson.
		if (json == null)
			return new ArrayList<>();
		ArrayList<T> list = new Gson().fromJson(json, type);
		// Gson returns null for empty text, and that is also turned into an empty list.
		return list == null ? new ArrayList<>() : list;
	}

	// ------------------------------------------------------------------ 登录、注册、个人信息

	/** 登录：返回 {"authed_info":用户认证信息（登录失败时无）, "update_info":..., "msg":失败原因}. */
	public static DataFromServer submitLogin(LoginInfo2 loginInfo)
	{
		// fastjson converts the DTO's bean properties into the request object; the cast requires
		// the DTO to serialise to a JSON object.
		return post("login", (JSONObject) JSON.toJSON(loginInfo));
	}

	public static DataFromServer submitLogout(LogoutInfo logoutInfo)
	{
		return post("logout", (JSONObject) JSON.toJSON(logoutInfo));
	}

	/** 注册：返回 {"user_uid":新用户uid}，uid为"0"表示该邮箱已被注册. */
	public static DataFromServer registerUser(UserRegisterDTO dto)
	{
		return post("register", (JSONObject) JSON.toJSON(dto));
	}

	public static DataFromServer requestPasswordReset(String email)
	{
		return post("password_reset", params("user_mail", email));
	}

	/** 返回"1"成功，"2"原密码不正确. */
	public static DataFromServer submitUpdatePassword(String oldPsw, String newPsw, String uid)
	{
		return post("update_password", params("old_psw", oldPsw, "user_psw", newPsw, "user_uid", uid));
	}

	public static DataFromServer submitUpdateNicknameAndSex(String nickname, String sex, String uid)
	{
		return post("update_user", params("nickname", nickname, "user_sex", sex, "user_uid", uid));
	}

	public static DataFromServer submitUpdateWhatsUp(String whatsUp, String uid)
	{
		// Uses the same update_user action as the nickname update, with a different field in the
		// parameters.
		return post("update_user", params("whatsUp", whatsUp, "user_uid", uid));
	}

	public static DataFromServer submitUpdateUserDesc(String userDesc, String uid)
	{
		return post("update_user", params("userDesc", userDesc, "user_uid", uid));
	}

	public static RosterElementEntity parseUserAuthedInfo(String json)
	{
		// Same parsing as parseRosterElement; a null reply gives null.
		return parseRosterElement(json);
	}

	public static String parseUserId(String json)
	{
		JSONObject o = parseJsonObject(json);
		// Null text gives null, and otherwise the uid field is read as text, for example "0" for
		// an email that is already registered.
		return o == null ? null : o.getString("user_uid");
	}

	// ------------------------------------------------------------------ 好友

	public static DataFromServer getRosterListFromServer(String uid)
	{
		return post("roster", params("user_uid", uid));
	}

	/** 按邮箱（byMail为true时）或uid查询用户，未找到时returnValue为null. */
	public static DataFromServer submitGetUserInfo(boolean byMail, String mail, String uid)
	{
		return post("user_info", params("by_mail", byMail, "user_mail", mail, "user_uid", uid));
	}

	public static DataFromServer queryUserInfo(boolean byMail, String mail, String uid)
	{
		// Delegates unchanged, so both names reach the user_info action.
		return submitGetUserInfo(byMail, mail, uid);
	}

	/** 随机查找用户：性别和在线状态为"-1"表示不限，"1"为男/在线，"0"为女/离线. */
	public static DataFromServer queryRandomFriends(String uid, String sex, String online)
	{
		return post("random_users", params("user_uid", uid, "user_sex", sex, "online", online));
	}

	/** 返回用户照片文件名：[[文件名], ...]. */
	public static DataFromServer queryPreviewPhotos(String uid)
	{
		return post("photos", params("user_uid", uid));
	}

	/** 返回用户声音相册：[[文件名, 时长毫秒], ...]. */
	public static DataFromServer queryPVoices(String uid)
	{
		return post("pvoices", params("user_uid", uid));
	}

	public static DataFromServer updateFriendRemark(String remark, String mobile, String moreDesc, String uid, String friendUid)
	{
		return post("friend_remark", params("friendRemark", remark, "friendMobileNum", mobile
				, "friendMoreDesc", moreDesc, "user_uid", uid, "friend_user_uid", friendUid));
	}

	public static DataFromServer submitDeleteFriend(String uid, String friendUid)
	{
		return post("friend_delete", params("user_uid", uid, "friend_user_uid", friendUid));
	}

	public static DataFromServer loadFriendRequests(String uid)
	{
		return post("friend_requests", params("user_uid", uid));
	}

	public static ArrayList<RosterElementEntity> parseRosterList(String json)
	{
		// The TypeToken carries the element type, so Gson builds RosterElementEntity objects
		// rather than maps.
		return parseList(json, new TypeToken<ArrayList<RosterElementEntity>>(){}.getType());
	}

	public static ArrayList<RosterElementEntity> parseFriendList(String json)
	{
		return parseRosterList(json);
	}

	public static ArrayList<RosterElementEntity> parseFriendRequests(String json)
	{
		return parseRosterList(json);
	}

	public static RosterElementEntity parseRosterElement(String json)
	{
		// Null text, as on a lookup that found nothing, gives null rather than an exception.
		return json == null ? null : new Gson().fromJson(json, RosterElementEntity.class);
	}

	// ------------------------------------------------------------------ 离线消息、会话

	/** 取服务端为本用户保存的离线聊天消息（anchor非null时只取该指纹之后的）. */
	public static DataFromServer submitGetOfflineMessages(String uid, String anchorFingerPrint)
	{
		return post("offline_messages", params("user_uid", uid, "anchor_fp", anchorFingerPrint));
	}

	public static ArrayList<OfflineMsgDTO> parseOfflineMessages(String json)
	{
		return parseList(json, new TypeToken<ArrayList<OfflineMsgDTO>>(){}.getType());
	}

	/** 服务端会话列表转为首页消息列表项：群聊为类型9，临时聊天（chatType 1）为类型8，单聊为类型4. */
	public static ArrayList<AlarmItem> convertSessionList(ArrayList<SessionDto> sessions)
	{
		ArrayList<AlarmItem> items = new ArrayList<>();
		if (sessions == null)
			return items;
		for (SessionDto s : sessions)
		{
			// Only a non-empty group id marks a group session; a null or empty one falls through
			// to the single-chat types.
			boolean isGroup = s.getGid() != null && !s.getGid().isEmpty();
			AlarmItem item = new AlarmItem();
			// For example, a null gid with chatType 1 gives type 8, a null gid with chatType 2 or
			// null gives 4, and gid "g5" gives 9 whatever the chatType.
			item.setType(isGroup ? 9 : s.getChatType() != null && s.getChatType() == 1 ? 8 : 4);
			// Group rows are keyed and titled by the group id and name, other rows by the friend's
			// id and remark.
			item.setUid(isGroup ? s.getGid() : s.getFid());
			item.setTitle(isGroup ? s.getGname() : s.getRemark());
			item.setContent(s.getMsgContent());
			// The boxed fields may be null, so each one defaults to 0 or false to fill the item
			// completely.
			item.setMsgType(s.getMsgType() == null ? 0 : s.getMsgType());
			item.setTime(s.getMsgTime2() == null ? 0 : s.getMsgTime2());
			// The unread count is stored as text: flagNum 3 becomes "3", and null becomes "0".
			item.setUnreadCount(String.valueOf(s.getFlagNum() == null ? 0 : s.getFlagNum()));
			// Only an isTop of exactly 1 pins the item; null or any other value leaves it
			// unpinned.
			item.setAlwaysTop(s.isTop() != null && s.isTop() == 1);
			items.add(item);
		}
		return items;
	}

	// ------------------------------------------------------------------ 群组

	public static DataFromServer getGroupListFromServer(String uid)
	{
		return post("groups", params("user_uid", uid));
	}

	/** 群信息（含uid用户是否在群内），群不存在时returnValue为null. */
	public static DataFromServer submitGetGroupInfo(String gid, String uid)
	{
		return post("group_info", params("g_id", gid, "user_uid", uid));
	}

	public static DataFromServer queryGroupInfo(String gid, String uid)
	{
		return submitGetGroupInfo(gid, uid);
	}

	public static DataFromServer queryGroupMembers(String gid)
	{
		return post("group_members", params("g_id", gid));
	}

	/** 建群：创建者为群主，返回新群信息. */
	public static DataFromServer submitCreateGroup(String uid, String nicknameInGroup, ArrayList<GroupMemberEntity> members)
	{
		// The member list is nested as it is and serialised with the other fields when post builds
		// the body.
		return post("group_create", params("user_uid", uid, "nickname_ingroup", nicknameInGroup, "members", members));
	}

	/** 邀请入群，members每项为[群id, 用户uid, 昵称]，返回"1"成功. */
	public static DataFromServer submitInviteToGroup(String type, String uid, String nicknameInGroup, String gid, ArrayList<ArrayList<String>> members)
	{
		return post("group_invite", params("type", type, "user_uid", uid, "nickname_ingroup", nicknameInGroup, "g_id", gid, "members", members));
	}

	public static DataFromServer submitInviteMembers(String type, String uid, String nicknameInGroup, String gid, ArrayList<ArrayList<String>> members)
	{
		return submitInviteToGroup(type, uid, nicknameInGroup, gid, members);
	}

	/** 通过分享入群（type："1"扫码，"2"名片），返回"1"成功. */
	public static DataFromServer submitJoinGroup(String type, String gname, String sharedByUid, String gid, ArrayList<ArrayList<String>> members)
	{
		// Shares the group_invite action with submitInviteToGroup, but sends the sharer's uid as
		// user_uid and the group name in place of an in-group nickname.
		return post("group_invite", params("type", type, "user_uid", sharedByUid, "g_name", gname, "g_id", gid, "members", members));
	}

	/** 移除群成员（群主删人，或成员自己退群），返回"1"成功，"2"无权操作. */
	public static DataFromServer submitRemoveMembers(String uid, String nicknameInGroup, String gid, ArrayList<ArrayList<String>> members)
	{
		return post("group_remove", params("user_uid", uid, "nickname_ingroup", nicknameInGroup, "g_id", gid, "members", members));
	}

	public static DataFromServer removeGroupMembers(String uid, String nicknameInGroup, String gid, ArrayList members)
	{
		return submitRemoveMembers(uid, nicknameInGroup, gid, members);
	}

	public static DataFromServer submitTransferOwner(String uid, String toUid, String toNickname, String gid)
	{
		return post("group_transfer", params("user_uid", uid, "to_user_uid", toUid, "to_nickname", toNickname, "g_id", gid));
	}

	public static DataFromServer updateGroupName(String gname, String gid, String uid, String nicknameInGroup)
	{
		return post("group_update", params("g_name", gname, "g_id", gid, "user_uid", uid, "nickname_ingroup", nicknameInGroup));
	}

	public static DataFromServer updateNicknameInGroup(String nicknameInGroup, String gid, String uid)
	{
		return post("group_nickname", params("nickname_ingroup", nicknameInGroup, "g_id", gid, "user_uid", uid));
	}

	public static DataFromServer updateGroupNotice(String notice, String gid, String uid)
	{
		return post("group_update", params("g_notice", notice, "g_id", gid, "user_uid", uid));
	}

	public static DataFromServer dismissGroup(String uid, String nicknameInGroup, String gid)
	{
		return post("group_dismiss", params("user_uid", uid, "nickname_ingroup", nicknameInGroup, "g_id", gid));
	}

	public static ArrayList<GroupEntity> parseGroupList(String json)
	{
		return parseList(json, new TypeToken<ArrayList<GroupEntity>>(){}.getType());
	}

	public static GroupEntity parseGroupEntity(String json)
	{
		return json == null ? null : new Gson().fromJson(json, GroupEntity.class);
	}

	public static ArrayList<GroupMemberEntity> parseGroupMembers(String json)
	{
		return parseList(json, new TypeToken<ArrayList<GroupMemberEntity>>(){}.getType());
	}

	// ------------------------------------------------------------------ 文件

	/**
	 * 查询文件在服务端的断点续传信息（type：0大文件，1短视频），返回 {"retCode":"1"已完整存在/"2"已有部分/"0"没有,
	 * "chunkCount":服务端已连续收到的块数}.
	 */
	public static DataFromServer queryBreakpointInfo(String fileMd5, String uid, int type)
	{
		// The int type is boxed into the parameters and sent as a JSON number.
		return post("breakpoint_info", params("file_md5", fileMd5, "user_uid", uid, "type", type));
	}

	public static JSONObject parseJsonObject(String json)
	{
		// Null text gives null, which is why parseUserId checks the result before reading from it.
		return json == null ? null : JSON.parseObject(json);
	}
}
