/*
 * Turns bitmaps into rounded-corner drawables and sets them on an ImageView, optionally stroking a
 * rounded border directly onto the pixels first. Both the resource and bitmap entry points lead
 * into setRoundedBitmap. That method makes sure the bitmap is mutable before the border is painted
 * in place, and falls back to the plain bitmap if building the drawable fails.
 */
package app.image2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import app.util.BitmapLoader;

public abstract class RoundedImageUtils
{
	private static String TAG = RoundedImageUtils.class.getSimpleName();


	/** 在bitmap上直接绘制边框（borderPx或borderColor为-1时不绘制），并生成圆角Drawable */
	public static RoundedBitmapDrawable createRoundedDrawable(Context context, Bitmap originalBitmap, int cornerPx, int borderPx, int borderColor)
	{
		// The same object is passed on, so the border painted below ends up in the drawable; the
		// input must be mutable for the Canvas to draw on it.
		Bitmap bitmap2 = originalBitmap;
		final int originBitmapWidth = originalBitmap.getWidth();
		final int originBitmapHeight = originalBitmap.getHeight();

		// Either value at -1 skips the border. As an int colour, -1 is opaque white, so white
		// cannot be chosen as a border colour here.
		if(borderPx != -1 && borderColor != -1){
			Canvas c = new Canvas(originalBitmap);
			c.drawBitmap(originalBitmap, 0, 0, null);

			Paint p = new Paint();
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(borderPx);
			p.setAntiAlias(true);
			p.setColor(borderColor);

			// The rect is inset by borderPx/3 using integer division: borderPx 6 on a 100x100
			// bitmap gives (2,2,98,98). A stroke is centred on its path, so 1px of it falls
			// outside the bitmap and is clipped.
			c.drawRoundRect(new RectF(borderPx/3, borderPx/3, originBitmapWidth - borderPx/3, originBitmapHeight - borderPx/3), cornerPx, cornerPx, p);
		}

		RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap2);
		// The drawable clips to the same radius used for the painted border, so the border follows
		// the visible corners.
		roundedBitmapDrawable.setCornerRadius(cornerPx);
		roundedBitmapDrawable.setAntiAlias(true);
		return roundedBitmapDrawable;
	}

	/** 展现带圆角边框的图片(根据指定的图片id) */
	public static void setRoundedResource(Context context, int resId, ImageView imageView, int cornerPx, int borderPx, int borderColor)
	{
		final Bitmap bitmap = BitmapLoader.loadBitmap(context, resId);	// 此处用原始的Bitmap即可
		if(bitmap != null)
			setRoundedBitmap(context, bitmap, imageView, cornerPx, borderPx, borderColor);
	}

	/**
	 * 展现带圆角边框的图片(根据指定的图片bitmap)
	 *
	 * @param cornerPx 图片圆角的像素
	 * @param borderPx 图片边框粗细的像素
	 * @param borderColor 图片边框色
	 */
	public static void setRoundedBitmap(Context context, Bitmap bitmap, ImageView imageView, int cornerPx, int borderPx, int borderColor)
	{
		RoundedBitmapDrawable roundedBitmapDrawable = null;
		if(bitmap != null) {
			try {
				// An immutable bitmap is copied as ARGB_8888, which leaves the caller's bitmap
				// unchanged in that case; a mutable one is drawn on directly.
				roundedBitmapDrawable = createRoundedDrawable(context
						, (bitmap.isMutable()?bitmap:bitmap.copy(Bitmap.Config.ARGB_8888, true)) /* Bitmap过来的时候必须是可以修改的哦 */
						, cornerPx, borderPx, borderColor);
			} catch (OutOfMemoryError e) {
				Log.w(TAG, e);
			} catch (Exception e) {
				Log.w(TAG, e);
			}
		}

		// A null bitmap leaves the view untouched; a failed build shows the unrounded bitmap
		// instead.
		if(roundedBitmapDrawable != null)
			imageView.setImageDrawable(roundedBitmapDrawable);
		else if(bitmap != null)
			imageView.setImageBitmap(bitmap);
	}
}
