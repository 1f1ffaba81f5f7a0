package com.lanbevex.compose.ui.theme;

import androidx.compose.ui.unit.TextUnitKt;

/**
 * Sizes are stored as packed sp TextUnit longs: body 16 sp, title 20 sp.
 */
public final class ThemeTextSizes {
    public static final ThemeTextSizes INSTANCE = new ThemeTextSizes();
    private static final long bodySize = TextUnitKt.getSp(16);
    private static final long titleSize = TextUnitKt.getSp(20);

    private ThemeTextSizes() {
    }

    public final long getBodySize() {
        return bodySize;
    }

    public final long getTitleSize() {
        return titleSize;
    }
}
