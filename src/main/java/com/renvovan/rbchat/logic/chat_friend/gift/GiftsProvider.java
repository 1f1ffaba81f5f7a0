/*
 * Keeps one built-in gift list in a shared GiftsMeta and fills it from a fixed set of four gifts
 * the first time it is needed. Callers either read the list through getGiftsMeta, which can load
 * it first, or run LoadGiftsTask, which loads it if needed and then hands the same shared object
 * to an observer before execute returns.
 */
package com.renvovan.rbchat.logic.chat_friend.gift;

import android.content.Context;

import com.renvovan.rbchat.logic.chat_friend.gift.model.Gift;
import com.renvovan.rbchat.logic.chat_friend.gift.model.GiftsMeta;

import java.util.Arrays;
import java.util.Observer;

/**
 * 可赠送的礼物列表（应用内置）.
 */
public class GiftsProvider {
    /**
     * Created when the class loads; every caller shares this instance and its single giftsMeta.
     */
    private static final GiftsProvider instance = new GiftsProvider();
    private final GiftsMeta giftsMeta = new GiftsMeta();

    public static GiftsProvider getInstance() {
        return instance;
    }

    /**
     * @param load 为true时若尚未加载则先加载
     */
    public GiftsMeta getGiftsMeta(boolean load) {
        // With load false the returned object may still be empty, with isHasLoaded false.
        if (load && !giftsMeta.isHasLoaded())
            loadGifts();
        return giftsMeta;
    }

    private void loadGifts() {
        // setGifts replaces the contents and sets the loaded flag, so calling this again does no
        // harm.
        giftsMeta.setGifts(Arrays.asList(
                new Gift("flower", "鲜花", 10, "gift_flower", "送你一朵花，祝你天天开心！"),
                new Gift("coffee", "咖啡", 20, "gift_coffee", "请你喝杯咖啡，辛苦啦！"),
                new Gift("cake", "蛋糕", 50, "gift_cake", "甜甜的蛋糕送给你！"),
                new Gift("trophy", "奖杯", 100, "gift_trophy", "你是最棒的！")));
    }

    /**
     * 加载礼物列表，完成后把GiftsMeta交给观察者.
     */
    public static class LoadGiftsTask {
        public LoadGiftsTask(Context context) {
        }

        /** 内置列表的加载不耗时，不显示进度提示. */
        public LoadGiftsTask setShowProgress(boolean showProgress) {
            // Returns itself so calls can be chained; the flag has no effect.
            return this;
        }

        public void execute(GiftsMeta gm, Observer observer) {
            // Only the given object's flag is checked, but the shared instance is what gets loaded
            // and reported; update runs on the caller's thread with a null Observable.
            if (!gm.isHasLoaded())
                getInstance().loadGifts();
            if (observer != null)
                observer.update(null, getInstance().giftsMeta);
        }
    }
}
