/*
 * Composes a result bitmap by drawing overlay images over a source bitmap, all inside the
 * constructor, so getResult and showOn only read what was produced. For each overlay, the current
 * image is drawn onto a fresh bitmap the size of the source, the overlay is drawn on top, and that
 * bitmap becomes current. Overlays therefore stack in order: the single overlay first, then the
 * list in index order. When nothing is drawn, the result is the source object itself.
 */
package app.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.widget.ImageView;

import java.util.List;

import app.render.model.ComposerOptions;
import app.render.model.OverlayItem;
import app.render.source.OverlayBitmaps;

public class ImageComposer {

    private Context context;
    private Bitmap source;
    private Bitmap result;

    private Bitmap current;
    private OverlayItem overlay;
    private boolean repeat;

    /***
     *
     * @param context 上下文
     * @param source 源图
     * @param options 配置选项
     * @param decorations 装饰品
     * @param overlay 覆盖
     * @param overlays 覆盖列表
     */
    ImageComposer(Context context, Bitmap source, ComposerOptions options, List<?> decorations, OverlayItem overlay, List<OverlayItem> overlays, boolean repeat) {
        this.context = context;
        this.repeat = repeat;
        this.source = source;
        this.overlay = overlay;

        // current carries the image built so far from one overlay draw to the next, while result
        // stays the source until an overlay is actually drawn.
        current = this.source;
        result = this.source;

        // Order matters here, because each later overlay paints over the ones drawn before it.
        applyOptions(options);
        applyDecorations(decorations);
        drawOverlay(this.overlay);
        drawOverlays(overlays);
    }
//按指定角度绕中心旋转图片
    private Bitmap rotateBitmap(Bitmap original, int degree) {
        Matrix matrix = new Matrix();
        matrix.setRotate(
                degree,
                original.getWidth() / 2f,   //中心x坐标
                original.getHeight() / 2f   //中心y坐标
        );
        // With the matrix applied, the output takes the rotated bounds: a 100x50 image turned 90
        // degrees comes back 50x100. Filtering is enabled for smoother edges.
        Bitmap newer = Bitmap.createBitmap(
                original,
                0,
                0,
                original.getWidth(),
                original.getHeight(),
                matrix,
                true
        );
        return newer;
    }

    private void applyOptions(ComposerOptions options) {
    }

    private void applyDecorations(List<?> decorations) {
        if (decorations != null) {
            for (int i = 0; i < decorations.size(); i++) {
                // A null element throws NullPointerException out of the constructor.
                java.util.Objects.requireNonNull(decorations.get(i));
                applyOptions(null);
            }
        }
    }

    private void drawOverlay(OverlayItem overlay) {
        // With a null source nothing is drawn, and the result stays null.
        if (overlay != null && source != null) {
            Paint overlayPaint = new Paint();
            // Paint alpha runs from 0 to 255 and affects only the overlay, since current is drawn
            // with no paint.
            overlayPaint.setAlpha(overlay.getAlpha());

            // A fresh bitmap with the source's size and config, so the previous current image is
            // never drawn on.
            Bitmap alpha = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
            Canvas canvas = new Canvas(alpha);
            canvas.drawBitmap(current, 0, 0, null);

            //叠加图
            Bitmap alpComp = OverlayBitmaps.load(context, overlay);
            //按叠加项指定的角度旋转
            alpComp = rotateBitmap(alpComp, (int) overlay.getPlacement().getRotation());

            // The rotation above was truncated to whole degrees, so 45.9 becomes 45. In repeat
            // mode the rotated overlay is tiled over the whole canvas, and placement x and y are
            // not used.
            if (repeat) {
                overlayPaint.setShader(new BitmapShader(alpComp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                canvas.drawRect(canvas.getClipBounds(), overlayPaint);
            } else {
                // Placement x and y are fractions of the source size: x 0.5 and y 0.25 on a
                // 200x100 source put the overlay's top-left corner at (100, 25).
                canvas.drawBitmap(
                        alpComp,
                        (float) overlay.getPlacement().getX() * source.getWidth(),
                        (float) overlay.getPlacement().getY() * source.getHeight(),
                        overlayPaint
                );
            }
            // Moving current forward makes the next overlay draw on top of this one.
            current = alpha;
            result = alpha;
        }
    }

    private void drawOverlays(List<OverlayItem> overlays) {
        if (overlays != null) {
            for (int i = 0; i < overlays.size(); i++) {
                drawOverlay(overlays.get(i));
            }
        }
    }

    /**
     * Returns the same bitmap object on every call, with no copy made.
     */
    public Bitmap getResult() {
        return result;
    }

    public void showOn(ImageView imageView) {
        imageView.setImageBitmap(getResult());
    }
}
