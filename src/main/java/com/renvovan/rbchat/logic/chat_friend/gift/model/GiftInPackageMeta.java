package com.renvovan.rbchat.logic.chat_friend.gift.model;

import java.io.Serializable;

/**
 * 收到的礼物在礼物包中的信息.
 */
public class GiftInPackageMeta implements Serializable {
}
