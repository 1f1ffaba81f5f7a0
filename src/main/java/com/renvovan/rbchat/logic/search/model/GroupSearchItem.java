/*
 * Immutable pair of a group entity and an integer match type; GroupViewHolder.bindGroup reads
 * both, and its extra label depends on the match type being 1 or 2.
 */
package com.renvovan.rbchat.logic.search.model;

import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;

/**
 * <b>功能说明</b>：封装群搜索结果项：群信息及其匹配类型。
 */

public class GroupSearchItem {
    /**
     * 本搜索项对应的群信息实体。
     */
    private GroupEntity group;
    /**
     * 匹配类型（如群名称匹配，或群名称和群成员都匹配）。
     */
    private int matchType;

    public GroupSearchItem(GroupEntity group, int matchType) {
        super();
        this.group = group;
        this.matchType = matchType;
    }

    public GroupEntity getGroup() {
        return group;
    }

    public int getMatchType() {
        return matchType;
    }
}
