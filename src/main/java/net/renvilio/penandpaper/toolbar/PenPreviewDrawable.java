/*
 * Renders a sample of the current pen: a sine-shaped stroke built from synthetic touch events is
 * drawn by an InkEngine into an offscreen bitmap, which is then copied onto the canvas inside a
 * black border. Pen style and width are reread from the "blub" preferences on every draw, so
 * invalidating the drawable is how callers show a changed pen.
 */
package net.renvilio.penandpaper.toolbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import net.renvilio.penandpaper.touch.InkEngine;
import net.renvilio.penandpaper.touch.PenSetting;
import net.renvilio.penandpaper.touch.Stroke;
import net.renvilio.penandpaper.touch.StrokeSegment;
import net.renvilio.penandpaper.touch.TouchEvent;

public class PenPreviewDrawable extends Drawable {

	private float[] line;
	private float scale;
	private Paint paint;
	private Context context;
	private StrokeSegment strokeSegment;
	private Stroke stroke;
	private InkEngine inkEngine;
	private Bitmap bitmap;
	
	public PenPreviewDrawable(Context context, float scale) {
		this.paint = new Paint();
		this.context = context;
		this.scale = scale;
		this.line = new float[400];
		this.inkEngine = new InkEngine(context);
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(3F);
		paint.setStyle(Paint.Style.STROKE);
		
		this.stroke = new Stroke();
		// A single segment is reused across draws; draw clears and refills it each time.
		this.strokeSegment = new StrokeSegment(100);
		
		this.stroke.segments.add(strokeSegment);
		this.stroke.penSetting = new PenSetting();
		this.stroke.penSetting.penColor = Color.RED;

	}
	
	@Override
	public void draw(Canvas canvas) {
		// The bitmap takes the size of the first canvas drawn on and is reused on later draws.
		if(bitmap == null) {
			bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
			inkEngine.setBitmap(bitmap);
		}
		canvas.drawColor(Color.WHITE);
		// Integer division: a 300 by 100 canvas gives xOffset 30, xRange 240, advance 1.2 and yAmp
		// 25.
		float xOffset = canvas.getWidth()/10;
		float xRange = canvas.getWidth() - canvas.getWidth()/5;
		float advance = xRange / (200);
		float yAmp = canvas.getHeight()/4;
		// With magnitude/100 as the step, i = 100 reaches π, so i running from 0 to about 200
		// spans one full sine period.
		float magnitude = (float)Math.PI;
		strokeSegment.clear();
		
		// Sample stroke: a sine wave across the preview, first event is a down, the rest are moves
		strokeSegment.addTouchEvent(
				new TouchEvent(
						xOffset + 0f * advance, 
						canvas.getHeight()/2 + yAmp * (float)Math.sin(magnitude/100 * 0f), 
						MotionEvent.ACTION_DOWN, 0L, 0f));
		
		// i grows by 10 percent plus 1 each step (1, 2.1, 3.31, 4.641, ...) up to about 201.1.
		// That gives 32 move events that thin out to the right, and the last x lands slightly past
		// xOffset + xRange.
		for(float i = 1; i < 205; i = 1 + i + 0.1F*i) {
			strokeSegment.addTouchEvent(
					new TouchEvent(
							xOffset + i * advance, 
							canvas.getHeight()/2 + yAmp * (float)Math.sin(magnitude/100 * i),
							MotionEvent.ACTION_MOVE, 0L, 0f));

		}
		
		SharedPreferences prefs = context.getSharedPreferences("blub", Context.MODE_PRIVATE);
		this.stroke.penSetting.penStyle = prefs.getInt("penStyle", 0);
		// Width is clamped to at least 1; nib pens are drawn at double width, so a stored 10 gives
		// 20.
		this.stroke.penSetting.penWidth = Math.max(1F, prefs.getFloat("penWidth", 10));
		
		if(this.stroke.penSetting.penStyle == PenSetting.PENS_NIB) {
			this.stroke.penSetting.penWidth = this.stroke.penSetting.penWidth * 2F;
		}
		// Clearing to light gray before each render keeps strokes from earlier draws from showing
		// through.
		bitmap.eraseColor(Color.LTGRAY);
		inkEngine.draw(stroke);
		
		canvas.drawBitmap(bitmap, 0, 0, null);
		canvas.drawRect(0, 0, canvas.getWidth() - 1, 
				canvas.getHeight() - 1, paint);
	}

	/**
	 * Alpha and color filters are ignored, so the preview always draws at full opacity.
	 */
	@Override
	public void setAlpha(int alpha) {
		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}

	@Override
	public int getOpacity() {
		// Reported opaque because draw paints a white fill over the whole canvas before the bitmap
		// goes on top.
		return PixelFormat.OPAQUE;
	}

}
