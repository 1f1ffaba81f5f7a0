package com.lanbevex.compose.ui.theme;

import androidx.compose.ui.graphics.ColorKt;

/**
 * Fixed app palette. Each value is a packed ARGB long built once through Compose Color, so every
 * getter returns the same value.
 */
public abstract class ThemeColors {
    private static final long primaryColor = ColorKt.Color(4291869951L);
    private static final long backgroundColor = ColorKt.Color(4291609308L);
    private static final long dividerColor = ColorKt.Color(4293900488L);
    private static final long borderColor = ColorKt.Color(4284895396L);
    private static final long accentColor = ColorKt.Color(4284636017L);
    private static final long cardColor = ColorKt.Color(4286403168L);

    public static final long getBorderColor() {
        return borderColor;
    }

    public static final long getAccentColor() {
        return accentColor;
    }

    public static final long getBackgroundColor() {
        return backgroundColor;
    }

    public static final long getCardColor() {
        return cardColor;
    }

    public static final long getPrimaryColor() {
        return primaryColor;
    }

    public static final long getDividerColor() {
        return dividerColor;
    }
}
