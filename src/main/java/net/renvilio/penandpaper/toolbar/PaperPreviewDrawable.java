/*
 * Draws a small page: a blurred shadow, then the page content (a bitmap or a plain color) and a
 * black outline. The page fills the canvas inset by 5% on each side.
 */
package net.renvilio.penandpaper.toolbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class PaperPreviewDrawable extends Drawable {

	private Bitmap bitmap = null;
	/**
	 * Used only when bitmap is null. It stays white unless the int constructor sets another color.
	 */
	private int color = Color.WHITE;

	public PaperPreviewDrawable(Context context, final Bitmap backgroundImage) {
		bitmap = backgroundImage;
	}
	
	@Override
	public void draw(Canvas canvas) {
		float left = canvas.getWidth() * 0.05f;
		float top = canvas.getHeight() * 0.05f;
		float right = canvas.getWidth() * 0.95f;
		float bottom = canvas.getHeight() * 0.95f;

		Paint paint = new Paint();
        final float padding= 50;
		// blurred shadow offset to the lower right of the paper
        final BlurMaskFilter blurFilter = new BlurMaskFilter(padding, BlurMaskFilter.Blur.OUTER);

		paint.setMaskFilter(blurFilter);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
        // The shadow is the page moved 2.5% right and down, and OUTER blur draws only the glow
        // outside it. Example: on a 200 by 200 canvas the page spans 10..190 and the shadow
        // 15..195.
        canvas.drawRect(canvas.getWidth() * 0.075f,
                canvas.getHeight() * 0.075f,
                canvas.getWidth() * 0.975f,
                canvas.getHeight() * 0.975f, paint);

		// Cleared so that the content and outline are drawn sharp.
		paint.setMaskFilter(null);

		// content
		if (bitmap != null) {
			// The whole bitmap is scaled to fill the page rectangle, without keeping its aspect
			// ratio.
			canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(left, top, right,
					bottom), null);
		} else {
			paint.setColor(color);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(left, top, right, bottom, paint);
		}

		// border
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		// The stroke width is never set here, so the outline uses Paint's default hairline.
		canvas.drawRect(left, top, right, bottom, paint);

	}

	public PaperPreviewDrawable(Context context, int color) {
		this.color = color;
	}

	@Override
	public void setAlpha(int alpha) {
		// ignore
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		// ignore
	}

	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}

	@Override
	public int getMinimumHeight() {
		return 128;
	}

}
