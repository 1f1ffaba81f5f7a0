package com.lanbevex.compose.ui.theme;

import androidx.compose.ui.graphics.ColorKt;

/**
 * Singleton of extra colors. overlayColor and darkColor have no getters, so nothing outside this
 * class can read them.
 */
public final class ThemeExtraColors {
    public static final ThemeExtraColors INSTANCE = new ThemeExtraColors();
    private static final long lightColor = ColorKt.Color(4294309882L);
    private static final long whiteColor = ColorKt.Color(4294967295L);
    private static final long overlayColor = ColorKt.Color(741291775);
    private static final long darkColor = ColorKt.Color(4281085750L);

    private ThemeExtraColors() {
    }

    public final long getLightColor() {
        return lightColor;
    }

    public final long getWhiteColor() {
        return whiteColor;
    }
}
