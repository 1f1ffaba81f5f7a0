/*
 * Holds the settings for one text overlay. They are written through chained setters that each
 * return this, and read back through getters. Position and rotation live in a nested Placement
 * that the item owns and only its setters write. The defaults are opaque black text at size 14
 * with no shadow.
 */
package app.render.model;

/**
 * 叠加到图片上的一段文字（水印）：位置（占图片宽高的比例）、旋转角度、颜色、透明度、阴影与字号.
 */
public class OverlayItem {
    /** 叠加的位置与旋转角度. */
    public static class Placement {
        /**
         * These are fractions of the image's width and height, taken as given with no range check.
         */
        private double x;
        private double y;
        private double rotation;

        public double getX() { return x; }
        public double getY() { return y; }
        public double getRotation() { return rotation; }
    }

    private final String text;
    private final Placement placement = new Placement();
    private int textColor = 0xFF000000;
    /**
     * textAlpha is stored apart from the alpha byte of textColor, and its getter is named
     * getAlpha.
     */
    private int textAlpha = 255;
    private double textSize = 14;
    private float shadowRadius = 0;
    private float shadowDx = 0;
    private float shadowDy = 0;
    /**
     * A shadow radius of 0 is what OverlayBitmaps treats as no shadow.
     */
    private int shadowColor = 0;

    public OverlayItem(String text) {
        this.text = text;
    }

    public OverlayItem setPositionX(double x) { placement.x = x; return this; }
    public OverlayItem setPositionY(double y) { placement.y = y; return this; }
    public OverlayItem setRotation(double degree) { placement.rotation = degree; return this; }
    public OverlayItem setTextColor(int color) { textColor = color; return this; }
    public OverlayItem setTextAlpha(int alpha) { textAlpha = alpha; return this; }
    public OverlayItem setTextSize(double size) { textSize = size; return this; }

    public OverlayItem setTextShadow(float radius, float dx, float dy, int color) {
        shadowRadius = radius;
        shadowDx = dx;
        shadowDy = dy;
        shadowColor = color;
        return this;
    }

    public String getText() { return text; }
    /**
     * The returned Placement is the live object, not a copy, but its fields can only be changed
     * through this item's setters.
     */
    public Placement getPlacement() { return placement; }
    public int getAlpha() { return textAlpha; }
    public int getTextColor() { return textColor; }
    public double getTextSize() { return textSize; }
    public float getShadowRadius() { return shadowRadius; }
    public float getShadowDx() { return shadowDx; }
    public float getShadowDy() { return shadowDy; }
    public int getShadowColor() { return shadowColor; }
}
