/*
 * Defines the integer type codes for IM messages, grouped by feature: presence and plain chat, the
 * add-friend exchange between requester A, the server and target B, video/voice call signalling,
 * real-time voice signalling, stranger chat, group chat with its system notices, and read notices.
 * Interface fields are implicitly public static final, so code can use these names through static
 * import or by implementing the interface. Each constant is a compile-time int, so the classes
 * that use it hold the literal value, and changing a number means recompiling those classes.
 */
package com.renvovan.rainbowchat.common.dto.cnst;

public interface UserProtocalsType
{

	////////////////////////////////////////////////////////////////////////////
	// 以下为：核心功能IM消息类型定义
	public static final int MT01_OF_ONLINE_NOTIVICATION = 0x1;
	/**
	 * The number in each name matches the decimal value of its hex literal, e.g. MT02 is 0x2 = 2
	 * and MT10 below is 0xa = 10; this holds for all the codes here except the two ending in BB.
	 */
	public static final int MT02_OF_OFFLINE_NOTIVICATION = 0x2;
	public static final int MT03_OF_CHATTING_MESSAGE = 0x3;
	
	////////////////////////////////////////////////////////////////////////////
	// 以下为：添加好友流程需要用到的IM消息类型定义
	public static final int MT05_OF_ADD_FRIEND_REQUEST_A$TO$SERVER = 0x5; // A
																			// 把添加好友的请求发给服务器
	public static final int MT06_OF_ADD_FRIEND_REQUEST_RESPONSE$FOR$ERROR_SERVER$TO$A = 0x6; // A收到的添加失败信息(server
																								// to
																								// A)
	public static final int MT07_OF_ADD_FRIEND_REQUEST_INFO_SERVER$TO$B = 0x7; // A的添加请求发给B
	/**
	 * B answers a pending request with 0x8 to agree or 0x9 to reject, and the codes that follow
	 * carry the outcome: 0xa for friend info and 0xc for a rejection, both to A, and 0xb for an
	 * error to B.
	 */
	public static final int MT08_OF_PROCESS_ADD$FRIEND$REQ_B$TO$SERVER_AGREE = 0x8; // B处理用户添加
																						// -->
																						// AGREE
	public static final int MT09_OF_PROCESS_ADD$FRIEND$REQ_B$TO$SERVER_REJECT = 0x9; // B处理用户添加
																						// --
																						// >
																						// reject
	public static final int MT10_OF_PROCESS_ADD$FRIEND$REQ_FRIEND$INFO$SERVER$TO$CLIENT = 0xa; // 结果通知给
																										// A
																										// friend
																										// info
																										// (server
																										// to
																										// A)
	public static final int MT11_OF_PROCESS_ADD$FRIEND$REQ_RESPONSE$FOR$ERROR_SERVER$TO$B = 0xb; // B收到的添加失败信息(server
																										// to
																										// B)
	public static final int MT12_OF_PROCESS_ADD$FRIEND$REQ_SERVER$TO$A_REJECT_RESULT = 0xc; // A收到的拒绝信息(server
																							// to
																							// A)
	
	////////////////////////////////////////////////////////////////////////////
	// 视频与语音聊天功能需要用到的IM消息类型定义
	public static final int MT14_OF_VIDEO$VOICE_END$CHATTING = 0xe; // 结束聊天
	public static final int MT15_OF_VIDEO$VOICE_SWITCH$TO$VOICE$ONLY = 0xf; // 切换到语音
	public static final int MT16_OF_VIDEO$VOICE_SWITCH$TO$VOICE$AND$VIDEO = 0x10; // 切换到视频
	/**
	 * A opens a call with 0x11 and can withdraw it with 0x12, B answers with 0x13 or 0x14, and
	 * 0xe, 0xf and 0x10 apply to a call in progress.
	 */
	public static final int MT17_OF_VIDEO$VOICE$REQUEST_REQUESTING$FROM$A = 0x11; // A发起视频通话请求消息
	public static final int MT18_OF_VIDEO$VOICE$REQUEST_ABRORT$FROM$A = 0x12; // A发起视频通话取消消息
	public static final int MT19_OF_VIDEO$VOICE$REQUEST_ACCEPT$TO$A = 0x13; // B同意视频通话消息
	public static final int MT20_OF_VIDEO$VOICE$REQUEST_REJECT$TO$A = 0x14; // B拒绝视频通话消息
	
	////////////////////////////////////////////////////////////////////////////
	// 即时语音聊天需要用到的IM消息类型定义
	public static final int MT31_OF_REAL$TIME$VOICE$REQUEST_REQUESTING$FROM$A = 0x1f; // A发起即时语音通话请求消息
	/**
	 * Real-time voice repeats the request, withdraw, accept and reject pattern in its own range
	 * 0x1f to 0x23, so the value alone separates it from video/voice calls.
	 */
	public static final int MT32_OF_REAL$TIME$VOICE$REQUEST_ABRORT$FROM$A = 0x20; // A发起即时语音通话取消消息
	public static final int MT33_OF_REAL$TIME$VOICE$REQUEST_ACCEPT$TO$A = 0x21; // B同意即时语音通话消息
	public static final int MT34_OF_REAL$TIME$VOICE$REQUEST_REJECT$TO$A = 0x22; // B拒绝即时语音通话消息
	public static final int MT35_OF_REAL$TIME$VOICE_END$CHATTING = 0x23; // (A与B任意一方均可)结束聊天
	
	////////////////////////////////////////////////////////////////////////////
	// 以下为：临时性的会话消息（也就是陌生人之间的聊天 / 附近的人中的聊天信息）
	public static final int MT42_OF_TEMP$CHAT$MSG_A$TO$SERVER = 0x2a; // A向B发送消息时，先把此消息作为打包后的消息发给服务器
	public static final int MT43_OF_TEMP$CHAT$MSG_SERVER$TO$B = 0x2b; // 服务器在缓存好A的消息后，就把通知B收取消息的命令（本消息是一条命令消息）
	/**
	 * Shares the MT43 prefix but uses 0x8f = 143, so it stays distinct from 0x2b.
	 */
	public static final int MT43_OF_TEMP$CHAT$MSG_SERVER$TO$BB = 0x8f; // 用于“附近的人”功能中的陌生人聊天取离线消息所使用的命令回执
	
	////////////////////////////////////////////////////////////////////////////
	// 群聊功能需要用到的IM消息类型定义
	public static final int MT44_OF_GROUP$CHAT$MSG_A$TO$SERVER = 0x2c; // 群聊：当用户发送了一条群聊消息后，接收方（服务器）需要应该按照指定通知策略将此消息通知组内其它成员
	public static final int MT45_OF_GROUP$CHAT$MSG_SERVER$TO$B = 0x2d; // 群聊：服务器在缓存好A的消息后，就把通知群内其它成员收取消息的命令（本消息是一条命令消息）
	/**
	 * Likewise distinct from 0x2d through 0x91 = 145; the group ID -1 it serves is
	 * GroupEntity.DEFAULT_GROUP_ID_FOR_BBS.
	 */
	public static final int MT45_OF_GROUP$CHAT$MSG_SERVER$TO$BB = 0x91; // 用于群聊功能中的缺省群组(ID=-1)的聊天取离线消息所使用的命令回执
	public static final int MT46_OF_GROUP$SYSCMD_MYSELF$BE$INVITE_FROM$SERVER = 0x2e; // 群系统通知命令：当用户被邀请入群时，此命令同时会用到：群聊服务器与群聊客户端
	public static final int MT47_OF_GROUP$SYSCMD_COMMON$INFO_FROM$SERVER = 0x2f; 	// 群系统通知命令：当有好友加群后、有好友退群后。此命令会用到：群聊服务器与群聊客户端
	public static final int MT48_OF_GROUP$SYSCMD_DISMISSED_FROM$SERVER = 0x30; 	// 群系统通知命令：当群被解散后。此命令会用到：群聊服务器与群聊客户端
	public static final int MT49_OF_GROUP$SYSCMD_YOU$BE$KICKOUT_FROM$SERVER = 0x31; 	// 群系统通知命令：自己被踢出群后通知时。此命令会用到：群聊服务器与群聊客户端
	public static final int MT50_OF_GROUP$SYSCMD_SOMEONEB$REMOVED_FROM$SERVER = 0x32; 	// 群系统通知命令：当有别人被踢出群后。此命令会用到：群聊服务器与群聊客户端
	public static final int MT51_OF_GROUP$SYSCMD_GROUP$NAME$CHANGED_FROM$SERVER = 0x33; 	// 群系统通知命令：当群名称被修改后。此命令会用到：群聊服务器与群聊客户端
	
	////////////////////////////////////////////////////////////////////////////
	// 消息已读消息定义
	public static final int MT101_MSG$MESSAGE_READ$SERVER = 0x65; // 消息已读通知。
	
}
