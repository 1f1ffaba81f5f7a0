/*
 * Fixes TargetSourceFilter's data type to roster entries and leaves allow abstract, so each
 * instance decides which friends stay listed.
 */
package com.renvovan.rbchat.logic.chat_root.targetchoose;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;

/**
 * 多选对话框中用于过滤好友相关的信息源.
 * 
 */
public abstract class TargetSourceFilter4Friend
		extends TargetSourceFilter<RosterElementEntity>
{
	@Override
	abstract public boolean allow(RosterElementEntity originalData);
}
