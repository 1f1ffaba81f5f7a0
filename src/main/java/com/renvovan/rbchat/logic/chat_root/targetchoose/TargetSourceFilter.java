package com.renvovan.rbchat.logic.chat_root.targetchoose;

import java.io.Serializable;

/**
 * 多选对话框中用于过滤信息源的过滤器（随Intent传给目标选择界面）.
 */
public abstract class TargetSourceFilter<T> implements Serializable
{
	/**
	 * Return true to keep the item as a candidate, false to drop it.
	 */
	public abstract boolean allow(T originalData);
}
