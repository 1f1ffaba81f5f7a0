package com.renvovan.rbchat.logic.search.model;

/**
 * <b>功能说明</b>：搜索结果列表中一行的响应项封装模型。
 *
 */
public class SearchPayload {
    /**
     * 响应项类型（主要用于外观的渲染上）。
     */
    private int type;
    /**
     * 响应项是否正在展开。
     */
    private boolean expanded;
    /**
     * 响应项内容载体。
     */
    private Object payload;
    /**
     * “查看更多”项所属栏目的响应项类型。
     */
    private int parentViewType = 0;

    /**
     * parentViewType is not a constructor argument, so it stays 0 until setParentViewType is called. It is the
     * only field that can change after construction.
     */
    public SearchPayload(int type, boolean expanded, Object payload) {
        super();
        this.type = type;
        this.expanded = expanded;
        this.payload = payload;
    }

    public Object getData() {
        return payload;
    }

    public int getParentViewType() {
        return parentViewType;
    }

    public int getViewType() {
        return type;
    }

    public boolean isHead() {
        return expanded;
    }

    public void setParentViewType(int parentViewType) {
        this.parentViewType = parentViewType;
    }
}
