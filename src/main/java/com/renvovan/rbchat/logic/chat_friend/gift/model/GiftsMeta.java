/*
 * Holds the gift list and a flag that tells whether it has been filled, with lookup by identifier
 * and a helper that shows a gift image.
 */
package com.renvovan.rbchat.logic.chat_friend.gift.model;

import android.content.Context;
import android.widget.ImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 礼物列表（按标识查找），以及是否已加载.
 */
public class GiftsMeta implements Serializable {
    private final List<Gift> gifts = new ArrayList<>();
    private boolean hasLoaded = false;

    /**
     * Copies the entries into the owned list; even an empty list sets the loaded flag.
     */
    public void setGifts(List<Gift> list) {
        gifts.clear();
        gifts.addAll(list);
        hasLoaded = true;
    }

    public List<Gift> getGifts() {
        // Returns the internal list itself, not a copy.
        return gifts;
    }

    public boolean isHasLoaded() {
        return hasLoaded;
    }

    public Gift getGift(String ident) {
        for (Gift g : gifts) {
            // Linear search that returns the first match, or null when nothing matches or the list
            // is still empty.
            if (g.getGift_ident().equals(ident))
                return g;
        }
        return null;
    }

    /** 显示礼物图片（resName为drawable资源名，找不到时显示默认图标）. */
    public static void showGiftDrawable(Context context, ImageView view, String resName) {
        // getIdentifier returns 0 for an unknown name; that case, like a null name, falls back to
        // a platform star icon.
        int id = resName == null ? 0 : context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
        view.setImageResource(id != 0 ? id : android.R.drawable.star_big_on);
    }
}
