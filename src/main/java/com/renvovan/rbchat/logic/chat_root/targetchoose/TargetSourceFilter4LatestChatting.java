/*
 * Narrows TargetSourceFilter to AlarmItem entries and leaves allow abstract, so each instance
 * chooses which items remain.
 */
package com.renvovan.rbchat.logic.chat_root.targetchoose;

import alarm.AlarmItem;

/**
 * 多选对话框中用于过滤最近聊天相关的信息源.
 * 
 */
public abstract class TargetSourceFilter4LatestChatting
		extends TargetSourceFilter<AlarmItem>
{
	@Override
	abstract public boolean allow(AlarmItem originalData);
}
