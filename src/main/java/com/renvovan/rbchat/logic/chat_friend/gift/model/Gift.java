/*
 * Holds one gift: the identifier used for lookup, a display name, a price, the name of a drawable
 * resource and the text sent with the gift.
 */
package com.renvovan.rbchat.logic.chat_friend.gift.model;

import java.io.Serializable;

/**
 * 一种礼物：标识、名称、价格（积分）、图片（drawable资源名）与赠送时的话语.
 */
public class Gift implements Serializable {
    /**
     * GiftsMeta.getGift calls equals on this value, so it must not be null.
     */
    private final String gift_ident;
    private final String gift_name;
    private final int price;
    /**
     * A resource name, not a numeric id; GiftsMeta.showGiftDrawable resolves it when the image is
     * shown.
     */
    private final String res_drawable_id;
    private final String res_dialogue;

    public Gift(String gift_ident, String gift_name, int price, String res_drawable_id, String res_dialogue) {
        this.gift_ident = gift_ident;
        this.gift_name = gift_name;
        this.price = price;
        this.res_drawable_id = res_drawable_id;
        this.res_dialogue = res_dialogue;
    }

    public String getGift_ident() { return gift_ident; }
    public String getGift_name() { return gift_name; }
    public int getPrice() { return price; }
    public String getRes_drawable_id() { return res_drawable_id; }
    public String getRes_dialogue() { return res_dialogue; }
}
