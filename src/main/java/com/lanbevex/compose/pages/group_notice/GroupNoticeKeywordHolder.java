/*
 * Keeps a single keyword string in a static field for shared get and set; it is null until set.
 */
package com.lanbevex.compose.pages.group_notice;

public abstract class GroupNoticeKeywordHolder {
    private static String keyword;

    public static final String getKeyword() {
        return keyword;
    }

    public static final void setKeyword(String str) {
        keyword = str;
    }
}
