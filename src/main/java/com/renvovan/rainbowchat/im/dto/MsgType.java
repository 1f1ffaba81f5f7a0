/*
 * Integer constants for message types. The values are not contiguous (0 to 9, then 90 and 91, then
 * 10001 to 10006), so they cannot be used directly as array indexes.
 */
package com.renvovan.rainbowchat.im.dto;

/**
 * 聊天消息类型（消息包体的ty）。ChatTypeManager通过反射按声明顺序读取这些常量。
 */
public interface MsgType
{
	int TYPE_TEXT = 0;
	int TYPE_IMAGE = 1;
	int TYPE_VOICE = 2;
	int TYPE_GIFT$SEND = 3;
	int TYPE_GIFT$GET = 4;
	int TYPE_FILE = 5;
	int TYPE_SHORTVIDEO = 6;
	int TYPE_CONTACT = 7;
	int TYPE_LOCATION = 8;
	int TYPE_VOIP$RECORD = 9;
	int TYPE_SYSTEAM$INFO = 90;
	int TYPE_REVOKE = 91;
	int TYPE_WORK$ORDER = 10001;
	int TYPE_CHAT$RECORD = 10002;
	int TYPE_SHAKE = 10003;
	int TYPE_SHARE$LINK = 10004;
	int TYPE_BPM$NOTICE = 10005;
	int TYPE_ADD$HISTORY = 10006;
}
