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
     * 响应项在所在列表中的位置（第几行）。
     */
    private int position = 0;

    /**
     * position is not a constructor argument, so it stays 0 until setPosition is called. It is the
     * only field that can change after construction.
     */
    public SearchPayload(int type, boolean expanded, Object payload) {
        super();
        this.type = type;
        this.expanded = expanded;
        this.payload = payload;
    }

    public Object getPayload() {
        return payload;
    }

    public int getPosition() {
        return position;
    }

    public int getType() {
        return type;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
