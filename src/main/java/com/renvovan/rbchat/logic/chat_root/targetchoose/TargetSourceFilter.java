package com.renvovan.rbchat.logic.chat_root.targetchoose;

import java.io.Serializable;

/**
 * 目标选择界面的候选过滤器：随Intent传给选择界面，决定某个候选（好友、群或最近会话）是否列出.
 */
public abstract class TargetSourceFilter<T> implements Serializable {
    /** 返回true表示保留该候选. */
    public abstract boolean allow(T originalData);
}
