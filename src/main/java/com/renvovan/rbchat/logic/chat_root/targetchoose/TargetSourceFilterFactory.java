/*
 * Creates the filters the multi-target chooser applies to its three sources, each one able to drop
 * the conversation identified by toId. The group and friend filters drop it only when
 * currnetChatViewType says that conversation is of their kind. The "Other" filters drop it
 * whatever the type, and the latest-chatting filter also keeps only certain item types.
 */
package com.renvovan.rbchat.logic.chat_root.targetchoose;

import android.util.Log;

import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;

import alarm.AlarmItem;

/**
 * 多目标选择时，数据源过滤器创建工厂类。
 * 
 */
public abstract class TargetSourceFilterFactory
{
	private final static String TAG = TargetSourceFilterFactory.class.getSimpleName();
	
	/** 创建一个用于群信息过滤的过滤器 */
	public static TargetSourceFilter4Group createGroupFilter(int currnetChatViewType, final String toId)
	{
		return new TargetSourceFilter4Group()
		{
			@Override
			public boolean allow(GroupEntity originalData)
			{
				// 当前正在聊天的是群聊才需要过滤
				if(currnetChatViewType == 2)
					// 过滤掉当前正在聊天的群
					return toId==null||!toId.equals(originalData.getG_id());
				else
					return true;
			}
		};
	}
	
	/** 创建一个用于好友信息过滤的过滤器 */
	public static TargetSourceFilter4Friend createFriendFilter(int currnetChatViewType, final String toId)
	{
		return new TargetSourceFilter4Friend()
		{
			@Override
			public boolean allow(RosterElementEntity originalData)
			{
				// 当前正在聊天的是好友聊天或陌生人聊天才需要过滤
				if(currnetChatViewType == 0 ||
						currnetChatViewType == 1)
					// 过滤掉当前正在聊天的用户
					return toId==null||!toId.equals(originalData.getUser_uid());
				else
					return true;
			}
		};
	}
	
	/** 创建一个用于好友信息过滤的过滤器 */
	public static TargetSourceFilter4Friend createOtherFriendFilter(int currnetChatViewType, final String toId)
	{
		return new TargetSourceFilter4Friend()
		{
			@Override
			public boolean allow(RosterElementEntity originalData)
			{
				// The match applies whatever the chat type; a null toId makes equals return false,
				// so every entry is kept.
				return !originalData.getUser_uid().equals((toId));
			}
		};
	}
	
	/** 创建一个用于群信息过滤的过滤器 */
	public static TargetSourceFilter4Group createOtherGroupFilter(int currnetChatViewType, final String toId)
	{
		return new TargetSourceFilter4Group()
		{
			@Override
			public boolean allow(GroupEntity originalData)
			{
				Log.e(TAG, "##################originalData.getG_id()="+originalData.getG_id()+", toId="+toId);
				return !originalData.getG_id().equals((toId));
			}
		};
	}
	
	/** 创建一个用于最近聊天信息过滤的过滤器 */
	public static TargetSourceFilter4LatestChatting createLatestChattingFilter(int currnetChatViewType, final String toId)
	{
		return new TargetSourceFilter4LatestChatting()
		{
			@Override
			public boolean allow(AlarmItem originalData)
			{
				// 只保留类型为8、4、9的会话项
				boolean allow = originalData.getType()==8 ||
						originalData.getType()==4||
						originalData.getType()==9;

				if(allow)
				{
					// 过滤掉当前正在聊天的对象
					return !originalData.getUid().equals(toId);
				}

				return false;
			}
		};
	}
}
