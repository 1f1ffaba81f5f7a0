/*
 * Builds five copies of the watermark text for an overlay, rotated -30 and laid out in a zigzag
 * column; null or empty text gives an empty list.
 */
package com.renvovan.rbchat.utils_new;

import java.util.ArrayList;
import java.util.List;

import app.render.model.OverlayItem;

/**
 * 聊天背景的水印：把水印文字排成斜向的几行，交给图片合成叠加到背景图上.
 */
public abstract class ImageUrlParser {
    public static List<OverlayItem> parse(String text) {
        List<OverlayItem> items = new ArrayList<>();
        if (text == null || text.isEmpty())
            return items;
        // x alternates 0.05, 0.3, 0.05, 0.3, 0.05 while y steps by 0.18: 0.1, 0.28, 0.46, 0.64,
        // 0.82.
        for (int i = 0; i < 5; i++) {
            items.add(new OverlayItem(text)
                    .setPositionX(i % 2 == 0 ? 0.05 : 0.3)
                    .setPositionY(0.1 + i * 0.18)
                    .setRotation(-30)
                    .setTextColor(0xFF999999)
                    .setTextAlpha(60)
                    .setTextSize(14));
        }
        return items;
    }
}
