/*
 * Sends typed messages through MessageSender and offers pass-through text helpers. Each send
 * method fixes the type code at 31, 32 or 34 and the fourth argument at true, and returns the
 * sender's int result.
 */
package app.chat2;

import android.content.Context;

import app.chat.receiver.MessageSender;

public abstract class MessageTextHelper
{
	public static int sendSystemMessage(Context context, String chattingUserUID, String msgInfo, boolean sync2RecentChatList, int typeu)
	{
		// The sync flag and type value given to this method do not change the call it makes.
		return MessageSender.sendMessage(context, chattingUserUID, msgInfo, true,
				31);
	}

	public static int sendRecallMessage(Context context, String chattingUserUID, String msgInfo)
	{
		return MessageSender.sendMessage(context, chattingUserUID, msgInfo, true,
				32);
	}

	public static int sendGroupMessage(Context context, String chattingUserUID, String msgInfo, boolean sync2RecentChatList, int typeu)
	{
		return MessageSender.sendMessage(context, chattingUserUID, msgInfo, true,
				34);
	}

	/**
	 * The plain helpers return their argument as it is, null included.
	 */
	public static String plainTitle(String title)
	{
		return title;
	}

	public static String plainContent(String content)
	{
		return content;
	}

	/**
	 * 原样返回引用文本.
	 * @param quote 引用内容
	 * @return 引用文本
	 */
	public static String plainQuote(String quote)
	{
		return quote;
	}

	/**
	 * 原样返回文本.
	 * @param text 文本
	 * @return 文本
	 */
	public static String plainText(String text)
	{
		return text;
	}
}
