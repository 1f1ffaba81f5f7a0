/*
 * Renders one OverlayItem's text into a new bitmap just large enough for the text, plus room for
 * its shadow.
 */
package app.render.source;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;

import app.render.model.OverlayItem;

/**
 * 把叠加文字画成位图（字号按sp换算，带阴影）.
 */
public abstract class OverlayBitmaps {
    public static Bitmap load(Context context, OverlayItem item) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(item.getTextColor());
        // The text size is treated as sp, so it scales with the display density and the user's
        // font scale.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, (float) item.getTextSize(), context.getResources().getDisplayMetrics()));
        if (item.getShadowRadius() > 0)
            paint.setShadowLayer(item.getShadowRadius(), item.getShadowDx(), item.getShadowDy(), item.getShadowColor());
        String text = item.getText() == null ? "" : item.getText();
        Paint.FontMetrics fm = paint.getFontMetrics();
        // The padding covers the shadow's offset plus its blur. For example, radius 2, dx 1 and dy
        // -1 give a pad of 4, which is added to both width and height.
        int pad = (int) Math.ceil(Math.abs(item.getShadowDx()) + Math.abs(item.getShadowDy()) + item.getShadowRadius());
        int w = Math.max(1, (int) Math.ceil(paint.measureText(text)) + pad);
        int h = Math.max(1, (int) Math.ceil(fm.descent - fm.ascent) + pad);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Placing the baseline at -ascent puts the top of the glyphs at the bitmap's top edge.
        new Canvas(bitmap).drawText(text, 0, -fm.ascent, paint);
        return bitmap;
    }
}
