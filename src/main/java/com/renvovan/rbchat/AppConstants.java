/*
 * Holds one constant that aliases AppConfig.TYPE_TWO as the group chat type.
 */
package com.renvovan.rbchat;

public interface AppConstants {

	/** 群聊的聊天类型（好友为AppConfig.NO_TYPE，临时聊天为AppConfig.TYPE_ONE） */
	String CHAT_TYPE_GROUP = AppConfig.TYPE_TWO;
}
