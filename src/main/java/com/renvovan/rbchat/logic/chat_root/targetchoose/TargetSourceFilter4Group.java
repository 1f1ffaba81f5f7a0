/*
 * Fixes TargetSourceFilter's data type to GroupEntity and leaves allow abstract, so each instance
 * decides which groups stay listed.
 */
package com.renvovan.rbchat.logic.chat_root.targetchoose;

import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;

/**
 * 多选对话框中用于过滤群相关的信息源.
 * 
 */
public abstract class TargetSourceFilter4Group
		extends TargetSourceFilter<GroupEntity>
{
	@Override
	abstract public boolean allow(GroupEntity originalData);
}
