/*
 * Collects a source bitmap and overlay settings and passes them to ImageComposer, which does all
 * of its drawing when build() constructs it. The source is either a bitmap given directly or the
 * BitmapDrawable an ImageView currently shows. The setters return the builder, so calls can be
 * chained before build().
 */
package app.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import app.render.model.OverlayItem;

public final class ComposerBuilder {

        private Context context;
        private Bitmap bitmap;
        /**
         * Off by default, so each overlay is placed once at its position rather than tiled.
         */
        private boolean repeat = false;
        private OverlayItem overlay;
        private List<OverlayItem> overlays = new ArrayList<>();
        private List<?> decorations = new ArrayList<>();

        private void loadBitmapFrom(ImageView imageView) {
            imageView.invalidate();
            Drawable drawable = imageView.getDrawable();
            // A null drawable leaves bitmap null, and the composer then draws nothing and returns
            // null. Any drawable other than BitmapDrawable is treated the same way.
            if (drawable instanceof BitmapDrawable) {
                // 仅支持BitmapDrawable
                BitmapDrawable bd = (BitmapDrawable) drawable;
                // The drawable's bitmap is used as the source as-is, with no copy made here.
                this.bitmap = bd.getBitmap();
            }
        }

        private ComposerBuilder(Context context, Bitmap bitmap) {
            this.context = context;
            this.bitmap = bitmap;
        }

        private ComposerBuilder(Context context, ImageView imageView) {
            this.context = context;
            loadBitmapFrom(imageView);
        }

        public static ComposerBuilder from(Context context, Bitmap bitmap) {
            return new ComposerBuilder(context, bitmap);
        }
    //以ImageView当前显示的图片创建
        public static ComposerBuilder fromView(Context context, ImageView imageView) {
            return new ComposerBuilder(context, imageView);
        }

        public ImageComposer build() {
            // Options are passed as null and decorations stays an empty list. Each build() creates
            // a new composer, which draws immediately.
            return new ImageComposer(context, bitmap, null, decorations, overlay, overlays, repeat);
        }

        public ComposerBuilder setOverlays(List<OverlayItem> overlays) {
            // Passing null makes the composer skip the overlay list entirely.
            this.overlays = overlays;
            return this;
        }

        public ComposerBuilder setRepeat(boolean repeat) {
            this.repeat = repeat;
            return this;
        }

}
