package com.lanbevex.compose.ui.theme;

import androidx.compose.material3.Typography;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontFamily;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.unit.TextUnitKt;

public abstract class ThemeTypography {
    /**
     * Replaces a single text style with 16 sp normal weight in the default font, 24 sp line height
     * and 0.5 sp letter spacing. The other styles keep the Material3 defaults.
     */
    private static final Typography typography = new Typography(null, null, null, null, null, null, null, null, null, new TextStyle(0, TextUnitKt.getSp(16), FontWeight.Companion.getNormal(), null, null, FontFamily.Companion.getDefault(), null, TextUnitKt.getSp(0.5d), null, null, null, 0, null, null, null, null, TextUnitKt.getSp(24), null, null, null, null, null, 4128601, null), null, null, null, null, null, null, null, 32255, null);

    public static final Typography getTypography() {
        return typography;
    }
}
