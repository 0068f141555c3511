/*
 * Turns touch events into ink on a backing bitmap, either live from a view or by replaying stored
 * strokes. A DOWN event resets a four-slot touch history and sets up the paint, and for marker
 * pens a tinted stamp bitmap. Each later event adds to that history, fits curves in x and y over
 * the slot index, and draws the span between two older touches as short sub-lines or stamps.
 * Finished spans go to the bitmap from setBitmap, while live calls also copy that bitmap to the
 * view and overlay a preview of the newest span. Calls must arrive as DOWN, MOVE…, UP on one
 * instance.
 */
package net.renvilio.penandpaper.touch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Random;

import net.renvilio.penandpaper.R;
import net.renvilio.penandpaper.utils.MathUtils;

/** Class for handling the ink when drawing. Best to use always the same instance
 * of this class, since it keeps the recent touch events between calls.
 */
public class InkEngine {
	/**
	 * Number of touches kept; the steady state fits its curves over exactly these slots, indexed 0
	 * to 3.
	 */
	private static final int TOUCH_HISTORY = 4;

	private static float   SEG_LENG=0.25f;
	private static float   SEG_LENG_MARKER=.1f;

	/**
	 * Installed on the view canvas while the bitmap is copied with explicit rectangles, so the
	 * caller's transform does not apply to that copy.
	 */
	private Matrix         identity=new Matrix();
	/**
	 * Reused for every replayed point, so replaying a stroke allocates no events.
	 */
	private TouchEvent     tempTouchEvent=new TouchEvent();

	private Bitmap         bitmap;
	/**
	 * Every committed span is drawn through this canvas, so setBitmap must be called before any
	 * stroke reaches a committing event.
	 */
	private Canvas         bitmapCanvas;

	private Paint          myPaint=new Paint();
	/**
	 * Used for the eraser, so its lines clear bitmap pixels to transparent instead of painting.
	 */
	private PorterDuffXfermode clearMode=new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
	
	private Bitmap         brushMarker;
	private Bitmap         brushMarker2;
	private Bitmap         brushMarker3;
	/**
	 * Square stamp with sides of the rounded penWidth, at least 1, redrawn at each marker DOWN and
	 * reallocated only when that rounded width changes.
	 */
	private Bitmap         myBrush;
	/**
	 * All three marker images are scaled into the stamp through this one source rectangle, taken
	 * from the first image's size.
	 */
	private Rect           brushSrcRect;
	private RectF          brushDstRect=new RectF();

	/**
	 * RGB rows are zero except their offsets (entries 4, 9, 14), which get the pen colour's
	 * channels at DOWN, while the alpha row passes alpha through. The stamp thus keeps the image's
	 * alpha shape but takes the pen colour.
	 */
	private float[]        colorTransform={
			0,0,0,0,0,
			0,0,0,0,0,
			0,0,0,0,0,
			0,0,0,1,0};
	private ColorMatrix     colorMatrix=new ColorMatrix();
	private ColorMatrixColorFilter  colorFilter=new ColorMatrixColorFilter(colorMatrix);

	/**
	 * Newest filled slot of recentTouches; -1 until the first DOWN, and a non-DOWN event at -1
	 * matches no branch and is ignored. It rises 0, 1, 2 and then stays at 2, because the history
	 * is shifted after each steady-state event.
	 */
	private int           recentTouchesIndex=-1;
	private TouchEvent[]  recentTouches=new TouchEvent[TOUCH_HISTORY];
	/**
	 * Width memory shared by the calligraphic and nib styles; calligraphic sets Float.MAX_VALUE at
	 * DOWN to mean no width yet.
	 */
	private float         oldStrokeWidth=0;

	/**
	 * Used in x/y pairs, fed points (t, coordinate) where t is a history slot, then read with
	 * predict at fractional t between slots; each is reset before refilling.
	 */
	private PolynomialFitter polyFitX4=new PolynomialFitter(3);
	private PolynomialFitter polyFitY4=new PolynomialFitter(3);
	private PolynomialFitter polyFitX3=new PolynomialFitter(2);
	private PolynomialFitter polyFitY3=new PolynomialFitter(2);
	private PolynomialFitter polyFitX2=new PolynomialFitter(2);
	private PolynomialFitter polyFitY2=new PolynomialFitter(2);
	private PolynomialFitter polyFitX1=new PolynomialFitter(1);
	private PolynomialFitter polyFitY1=new PolynomialFitter(1);

	private Random         randi=new Random();

	/**
	 * The history slots are created once here; the draw methods copy into them with set instead of
	 * replacing them.
	 */
	public InkEngine(Context context) {
		BitmapFactory.Options options=new BitmapFactory.Options();
		
		options.inPreferredConfig=Bitmap.Config.ARGB_8888;
		options.inMutable=false;
		brushMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.brush_marker, options);
		brushMarker2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.brush_marker2, options);
		brushMarker3 = BitmapFactory.decodeResource(context.getResources(), R.drawable.brush_marker3, options);
		brushSrcRect=new Rect(0,0,brushMarker.getWidth(),brushMarker.getHeight());

		myPaint.setAntiAlias(true);
		for (int i=0; i<recentTouches.length; i++)
			recentTouches[i]=new TouchEvent();	
	}

	/**
	 * Frees the stamp and marker images, so call it only when no more drawing follows on this
	 * instance.
	 */
	public void recycle() {
		if (myBrush!=null) 
			myBrush.recycle();
		if (brushMarker!=null) 
			brushMarker.recycle();
		if (brushMarker2!=null) 
			brushMarker2.recycle();
		if (brushMarker3!=null) 
			brushMarker3.recycle();
	}
	
	/**
	 * The bitmap is kept by reference, so committed ink lands directly in the caller's bitmap.
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap=bitmap;
		bitmapCanvas=new Canvas(bitmap);
	}
	
	public void draw(ArrayList<Stroke> strokes) {
		for (int i=0; i<strokes.size(); i++) {
			draw(strokes.get(i));
		}
	}
	
	// replays a stored stroke onto the bitmap, returns the number of points drawn
	public int draw(Stroke stroke) {
		int c=0;
		StrokeSegment seg;
		PenSetting current=stroke.penSetting;
		for (int j=0; j<stroke.segments.size(); j++) {
			seg=stroke.segments.get(j);
			for (int k=0; k<seg.currentPosition; k++) {
				tempTouchEvent.x=seg.posX[k];
				tempTouchEvent.y=seg.posY[k];
				// Stored times are offsets from their segment's start time.
				tempTouchEvent.time=seg.time[k]+seg.startTime;
				tempTouchEvent.action=MotionEvent.ACTION_MOVE;
				// A stroke of one stored point gets DOWN then UP at the same spot; the UP arrives
				// at history slot 0 and commits a dot from the point to a point 0.01 px away.
				if (j==0 && k==0 && k==seg.currentPosition-1 && j+1==stroke.segments.size()) { // 1 point touch
					tempTouchEvent.action=MotionEvent.ACTION_DOWN;
					// No view canvas or rectangles are needed, since offscreen drawing only writes
					// through bitmapCanvas.
					draw(null, current, tempTouchEvent, null, null,true);
					tempTouchEvent.action=MotionEvent.ACTION_UP;
					draw(null, current, tempTouchEvent, null, null,true);					
				} else {
					if (j==0 && k==0) // first point
						tempTouchEvent.action=MotionEvent.ACTION_DOWN;
					else if (k==seg.currentPosition-1 && j+1==stroke.segments.size()) // last point
						tempTouchEvent.action=MotionEvent.ACTION_UP;
					draw(null, current, tempTouchEvent, null, null,true);
				}
				c++;
			}
		}
		return c;
	}
	
	public void draw(Canvas canvas, PenSetting currentTool, TouchEvent event, Rect viewRect, Rect bitmapRect) {
		draw(canvas, currentTool, event, viewRect, bitmapRect, false);
	}
	
	/**
	 * Drawing to the bitmap lags the finger by one span, because a span needs the touch after it
	 * for its curve. With offscreen false, each event first copies the whole bitmap to canvas, so
	 * the preview drawn on top replaces the previous event's preview.
	 */
	private void draw(Canvas canvas, PenSetting currentTool, TouchEvent event, Rect viewRect, Rect bitmapRect, boolean offscreen) {
		if (event.action==MotionEvent.ACTION_DOWN) {
			if (currentTool.penStyle==PenSetting.PENS_CALLIGRAPHIC)
				oldStrokeWidth=Float.MAX_VALUE;
			if (currentTool.penStyle==PenSetting.PENS_MARKER || currentTool.penStyle==PenSetting.PENS_MARKER2 || currentTool.penStyle==PenSetting.PENS_MARKER3) {
				randi.setSeed(0);
				colorTransform[4]=Color.red(currentTool.penColor);
				colorTransform[9]=Color.green(currentTool.penColor);
				colorTransform[14]=Color.blue(currentTool.penColor);
				// E.g. pen colour red 51, green 102, blue 204 makes every stamp pixel (51, 102,
				// 204) with the image's own alpha.
				colorFilter=new ColorMatrixColorFilter(colorTransform);
				myPaint.setColorFilter(colorFilter);

				if (myBrush!=null) {
					// E.g. penWidth 12.4 rounds to 12, so a 12-wide stamp is reused; width 0.3
					// rounds to 0 and is raised to 1.
					if (myBrush.getWidth()!=Math.round(currentTool.penWidth)) {
						myBrush.recycle();
						myBrush=Bitmap.createBitmap(Math.max(1, Math.round(currentTool.penWidth)), Math.max(1, Math.round(currentTool.penWidth)), Bitmap.Config.ARGB_8888);
					}
				} else
					myBrush=Bitmap.createBitmap(Math.max(1, Math.round(currentTool.penWidth)), Math.max(1, Math.round(currentTool.penWidth)), Bitmap.Config.ARGB_8888);
				// Cleared because a reused stamp still holds the previous stroke's image.
				myBrush.eraseColor(Color.TRANSPARENT);
				Canvas myCanvas=new Canvas(myBrush);
				brushDstRect.set(0, 0, myBrush.getWidth(), myBrush.getHeight());

				myPaint.setXfermode(null);
				// The image is painted into the stamp at alpha 96 of 255, so each stamp is
				// translucent and overlapping stamps build up density.
				myPaint.setAlpha(96);
				if (currentTool.penStyle==PenSetting.PENS_MARKER)
					myCanvas.drawBitmap(brushMarker, brushSrcRect, brushDstRect, myPaint);
				else if (currentTool.penStyle==PenSetting.PENS_MARKER2)
					myCanvas.drawBitmap(brushMarker2, brushSrcRect, brushDstRect, myPaint);
				else
					myCanvas.drawBitmap(brushMarker3, brushSrcRect, brushDstRect, myPaint);

				// The stamp is already tinted, so the filter is removed before myPaint draws
				// stamps and lines.
				myPaint.setColorFilter(null);
			}
			if (currentTool.penStyle!=PenSetting.PENS_ERASER) {
				// setColor also replaces the alpha set to 96 above with the pen colour's own
				// alpha.
				myPaint.setColor(currentTool.penColor);
				myPaint.setXfermode(null);
			} else {
				myPaint.setColor(Color.TRANSPARENT);
				myPaint.setXfermode(clearMode);
			}

			recentTouches[0].set(event);
			recentTouchesIndex=0;
			// At DOWN the coordinates are zero and the step 0.01; every style except nib gets
			// penWidth back, and nib goes through its speed-zero path.
			myPaint.setStrokeWidth(this.getStrokeSize(recentTouches[recentTouchesIndex].pressure, 0f, 0f, 0.01f, 0.01f, 0.01f,currentTool));
			if (!offscreen) {
				drawBitmap(canvas, bitmap, viewRect, bitmapRect);
				// Dot on the view only; nothing is committed to the bitmap at DOWN.
				canvas.drawLine(event.x, event.y, event.x+0.01f, event.y+0.01f, myPaint);
			}
		} else if (recentTouchesIndex==0) { 
			recentTouchesIndex++;
			recentTouches[recentTouchesIndex].set(event);
			myPaint.setStrokeWidth(this.getStrokeSize(recentTouches[recentTouchesIndex].pressure, 0f, 0f, 0.01f, 0.01f, 0.01f,currentTool));
			if (event.action==MotionEvent.ACTION_UP) {
				Log.d("blub", "MotionEvent.ACTION_UP");
				// A two-point stroke commits one straight line; the 0.01 offset keeps it nonzero
				// when both points coincide.
				draw(bitmapCanvas, recentTouches[0].x, recentTouches[0].y, recentTouches[1].x+0.01f, recentTouches[1].y+0.01f, 1.0f, currentTool);
				if (!offscreen) 
					drawBitmap(canvas, bitmap, viewRect, bitmapRect);		
			} else {
				if (!offscreen) {
					drawBitmap(canvas, bitmap, viewRect, bitmapRect);
					// This straight line goes to the view canvas only; the next event commits the
					// smoothed piece to the bitmap. NIB is left out as in the next preview.
					if (currentTool.penStyle!=PenSetting.PENS_ERASER &&
							currentTool.penStyle!=PenSetting.PENS_NIB)  
						draw(canvas, recentTouches[0].x, recentTouches[0].y, recentTouches[1].x, recentTouches[1].y, 1.0f, currentTool);
				}	
			}
		} else if (recentTouchesIndex==1) {
			recentTouchesIndex++;
			recentTouches[recentTouchesIndex].set(event);
			polyFitX1.reset();
			polyFitY1.reset();

			polyFitX2.reset();
			polyFitY2.reset();

			for (int j=1; j<4; j++) {
				polyFitX2.addPoint(j, recentTouches[j-1].x);
				polyFitY2.addPoint(j, recentTouches[j-1].y);
				if (j<3) {
					polyFitX1.addPoint(j, recentTouches[j-1].x);
					polyFitY1.addPoint(j, recentTouches[j-1].y);
				}
			}

			// Round caps close the joints between consecutive sub-lines; the cap is never reset,
			// so later strokes keep it.
			myPaint.setStrokeCap(Paint.Cap.ROUND);
			float mySegLength=calcSegLength(recentTouches[0].x, recentTouches[0].y, recentTouches[1].x, recentTouches[1].y,currentTool);
			float x,y,newx,newy;
			x=(float)(polyFitX2.predict(1.0f)+polyFitX1.predict(1.0f))/2;
			y=(float)(polyFitY2.predict(1.0f)+polyFitY1.predict(1.0f))/2;
			// E.g. step 0.25 gives t = 1.25, 1.5, 1.75, 2.0: four sub-lines, the last ending at
			// touch 1, because the bound is 2 plus the step.
			for (float t=1+mySegLength; t<2.0+mySegLength; t+=mySegLength) {
				newx=(float)(polyFitX2.predict(t)+polyFitX1.predict(t))/2;
				newy=(float)(polyFitY2.predict(t)+polyFitY1.predict(t))/2;
				draw(bitmapCanvas, x, y, newx, newy, mySegLength, currentTool);
				x=newx; y=newy;
			}
			// With no later point, UP here also commits the span from touch 1 to touch 2 from the
			// curve alone, t from 2 to 3.
			if (event.action==MotionEvent.ACTION_UP) {
				mySegLength=calcSegLength(recentTouches[1].x, recentTouches[1].y, recentTouches[2].x, recentTouches[2].y,currentTool);
				x=(float)polyFitX2.predict(2f);
				y=(float)polyFitY2.predict(2f);
				for (float t=2+mySegLength; t<3.0+mySegLength; t+=mySegLength) {
					newx=(float)polyFitX2.predict(t);
					newy=(float)polyFitY2.predict(t);
					draw(bitmapCanvas, x, y, newx, newy, mySegLength, currentTool);
					x=newx; y=newy;
				}
				if (!offscreen) 
					drawBitmap(canvas, bitmap, viewRect, bitmapRect);		
			} else {
				if (!offscreen) {
					drawBitmap(canvas, bitmap, viewRect, bitmapRect);
					if (currentTool.penStyle!=PenSetting.PENS_ERASER &&
							currentTool.penStyle!=PenSetting.PENS_NIB) {
						mySegLength=calcSegLength(recentTouches[1].x, recentTouches[1].y, recentTouches[2].x, recentTouches[2].y,currentTool);
						x=(float)polyFitX2.predict(2f);
						y=(float)polyFitY2.predict(2f);
						for (float t=2+mySegLength; t<3.0+mySegLength; t+=mySegLength) {
							newx=(float)polyFitX2.predict(t);
							newy=(float)polyFitY2.predict(t);
							draw(canvas, x, y, newx, newy, mySegLength, currentTool);
							x=newx; y=newy;
						}
					}
				}	
			}
		} else if (recentTouchesIndex==2) { // frequent state
			recentTouchesIndex++;
			recentTouches[recentTouchesIndex].set(event);

			polyFitX2.reset();
			polyFitY2.reset();

			polyFitX3.reset();
			polyFitY3.reset();

			polyFitX4.reset();
			polyFitY4.reset();

			for (int j=0; j<4; j++) {
				polyFitX4.addPoint(j, recentTouches[j].x);
				polyFitY4.addPoint(j, recentTouches[j].y);
			}
			for (int j=1; j<4; j++) {
				polyFitX3.addPoint(j, recentTouches[j].x);
				polyFitY3.addPoint(j, recentTouches[j].y);
			}
			for (int j=0; j<3; j++) {
				polyFitX2.addPoint(j, recentTouches[j].x);
				polyFitY2.addPoint(j, recentTouches[j].y);
			}

			float mySegLength=calcSegLength(recentTouches[1].x, recentTouches[1].y, recentTouches[2].x, recentTouches[2].y,currentTool);
			float x,y,newx,newy;
			x=(float)(polyFitX4.predict(1.0f)+polyFitX3.predict(1.0f)+polyFitX2.predict(1.0f))/3;
			y=(float)(polyFitY4.predict(1.0f)+polyFitY3.predict(1.0f)+polyFitY2.predict(1.0f))/3;
			for (float t=1+mySegLength; t<2.0+mySegLength; t+=mySegLength) {
				newx=(float)(polyFitX4.predict(t)+polyFitX3.predict(t)+polyFitX2.predict(t))/3;
				newy=(float)(polyFitY4.predict(t)+polyFitY3.predict(t)+polyFitY2.predict(t))/3;
				draw(bitmapCanvas, x, y, newx, newy, mySegLength, currentTool);
				x=newx; y=newy;
			}

			// On UP the final span, touch 2 to touch 3, is committed from two fits, except for
			// calligraphic and marker styles, whose strokes end at touch 2.
			if (event.action==MotionEvent.ACTION_UP) {
				if (currentTool.penStyle!=PenSetting.PENS_CALLIGRAPHIC && 
						currentTool.penStyle!=PenSetting.PENS_MARKER &&
						currentTool.penStyle!=PenSetting.PENS_MARKER2 &&
						currentTool.penStyle!=PenSetting.PENS_MARKER3) {
					mySegLength=calcSegLength(recentTouches[2].x, recentTouches[2].y, recentTouches[3].x, recentTouches[3].y,currentTool);
					x=(float)(polyFitX4.predict(2f)+polyFitX3.predict(2f))/2;
					y=(float)(polyFitY4.predict(2f)+polyFitY3.predict(2f))/2;
					for (float t=2+mySegLength; t<3.0+mySegLength; t+=mySegLength) {
						newx=(float)(polyFitX4.predict(t)+polyFitX3.predict(t))/2;
						newy=(float)(polyFitY4.predict(t)+polyFitY3.predict(t))/2;
						draw(bitmapCanvas, x, y, newx, newy, mySegLength, currentTool);
						x=newx; y=newy;
					}
				}
				if (!offscreen) 
					drawBitmap(canvas, bitmap, viewRect, bitmapRect);		
			} else {
				if (!offscreen) {
					drawBitmap(canvas, bitmap, viewRect, bitmapRect);
					// Only the styles not listed here get a curved preview of the newest span.
					if (currentTool.penStyle!=PenSetting.PENS_ERASER &&
							currentTool.penStyle!=PenSetting.PENS_NIB &&
							currentTool.penStyle!=PenSetting.PENS_CALLIGRAPHIC &&
							currentTool.penStyle!=PenSetting.PENS_MARKER &&
							currentTool.penStyle!=PenSetting.PENS_MARKER2 &&
							currentTool.penStyle!=PenSetting.PENS_MARKER3) {
						mySegLength=calcSegLength(recentTouches[2].x, recentTouches[2].y, recentTouches[3].x, recentTouches[3].y,currentTool);
						x=(float)(polyFitX4.predict(2f)+polyFitX3.predict(2f))/2;
						y=(float)(polyFitY4.predict(2f)+polyFitY3.predict(2f))/2;
						for (float t=2+mySegLength; t<3.0+mySegLength; t+=mySegLength) {
							newx=(float)(polyFitX4.predict(t)+polyFitX3.predict(t))/2;
							newy=(float)(polyFitY4.predict(t)+polyFitY3.predict(t))/2;
							draw(canvas, x, y, newx, newy, mySegLength, currentTool);
							x=newx; y=newy;
						}
					}
				}
			}
			// shift recentTouches back by one position
			recentTouches[0].set(recentTouches[1]);
			recentTouches[1].set(recentTouches[2]);
			recentTouches[2].set(recentTouches[3]);
			// Slots 0-2 now hold the three newest touches, so the next event fills slot 3 again;
			// this also runs after UP, until the next DOWN resets the index.
			recentTouchesIndex=2;
		}		
	}

	/**
	 * Markers stamp the brush centred on each sub-line's midpoint, so stamp spacing follows the
	 * step from calcSegLength; other styles draw the sub-line itself.
	 */
	private void draw(Canvas canvas, float x, float y, float newx, float newy, float mySegLength, PenSetting currentTool) {
		if (currentTool.penStyle==PenSetting.PENS_MARKER || currentTool.penStyle==PenSetting.PENS_MARKER2 || currentTool.penStyle==PenSetting.PENS_MARKER3) { 
			float centerX=(x+newx)/2.0f;
			float centerY=(y+newy)/2.0f;
			canvas.drawBitmap(myBrush, centerX-currentTool.penWidth/2.0f, centerY-currentTool.penWidth/2.0f, myPaint);
		} else {
			if (currentTool.penStyle==PenSetting.PENS_CALLIGRAPHIC) {
				float rad = MathUtils.atan2(x-newx, y-newy);
				if (Float.isNaN(rad)) 
					rad=0;
				// The factor spans (1.2 − 1) × 0.66 = 0.132 to 2.2 × 0.66 = 1.452 of penWidth,
				// depending on the angle.
				float newStrokeWidth = (MathUtils.sin(rad*2f+(float)Math.PI/4f)+1.2f)*.66f;
				// E.g. penWidth 10: the first sub-line gets 5; a factor of 1.452 next gives 5 ×
				// 0.8 + 14.52 × 0.2 = 6.904.
				if (oldStrokeWidth==Float.MAX_VALUE) 
					oldStrokeWidth=currentTool.penWidth * 0.5f;
				else 
					oldStrokeWidth = oldStrokeWidth * 0.8f + newStrokeWidth*currentTool.penWidth * 0.2f; // keep a little bit of the old width to keep it smooth
				myPaint.setStrokeWidth(oldStrokeWidth);
			} else
				myPaint.setStrokeWidth(this.getStrokeSize(0f, x, y, newx, newy,mySegLength,currentTool));
			canvas.drawLine(x, y, newx, newy, myPaint);
		}
	}
	
	/**
	 * With viewRect null the bitmap is drawn at the origin under the canvas's current matrix.
	 * Otherwise viewRect's part of the bitmap is scaled into bitmapRect in untransformed
	 * coordinates, and save/restore brings back the caller's matrix.
	 */
	private void drawBitmap(Canvas canvas, Bitmap bitmap, Rect viewRect, Rect bitmapRect) {
		if (viewRect==null)
			canvas.drawBitmap(bitmap, 0, 0, null);
		else {
			canvas.save();
			canvas.setMatrix(identity);
			canvas.drawBitmap(bitmap, viewRect, bitmapRect, null);
			canvas.restore();
		}		
	}

	/**
	 * The step is 5 divided by the distance, giving one sub-line per 5 px and at least 2. E.g. 20
	 * px gives 0.25 (four sub-lines); 3 px or zero distance (1/0 is infinite) give 0.5. For
	 * markers, 20 px at penWidth 20 gives 0.05, one stamp per pixel.
	 */
	private float calcSegLength(float x, float y, float newx, float newy, PenSetting currentTool) {
		float myDist=(FloatMath.sqrt((x-newx)*(x-newx)+(y-newy)*(y-newy)))/5;
		if (currentTool.penStyle==PenSetting.PENS_MARKER || currentTool.penStyle==PenSetting.PENS_MARKER2 || currentTool.penStyle==PenSetting.PENS_MARKER3) 
			myDist=(myDist*100) / (currentTool.penWidth); // marker spacing scales with the brush width
		float mySegLength=Math.min(.5f, 1.0f/myDist);// 2 segments minimum
		return mySegLength;
	}
	/**
	 * Same rule, but a span may be a single sub-line.
	 */
	private float calcSegLength(float x, float y, float newx, float newy) {
		float myDist=(FloatMath.sqrt((x-newx)*(x-newx)+(y-newy)*(y-newy)))/5;
		float mySegLength=Math.min(1.0f, 1.0f/myDist);// 1 segment minimum
		return mySegLength;
	}

	/**
	 * Only nib reads the coordinates and step and updates oldStrokeWidth; every other style
	 * returns penWidth.
	 */
	private float getStrokeSize(float pressure, float x, float y, float newx, float newy, float seg, PenSetting currentTool) {
		float myStrokeWidth=currentTool.penWidth;
		if (currentTool.penStyle==PenSetting.PENS_PEN || currentTool.penStyle==PenSetting.PENS_ERASER)
			myStrokeWidth=currentTool.penWidth;
		else if (currentTool.penStyle==PenSetting.PENS_NIB) {
			// Speed is the sub-line length over the step size. With f = speed/2.5, the raw width
			// 2ln f + ln² f equals (ln f + 1)² - 1, lowest at f = 1/e. E.g. 5 px at step 0.25:
			// speed 20, f 8, raw 8.48, times 3/20 for penWidth 3 gives about 1.27 before clamping.
			// A pen held still, speed 0, takes the smallest positive f, so the logarithm is finite.
			float speed=(float)Math.sqrt((x-newx)*(x-newx)+(y-newy)*(y-newy))/seg;
			float factor=Math.max(Float.MIN_VALUE, speed/2.5f);
			float newStrokeWidth = (float)(2.0*Math.log(factor)+Math.log(factor)*Math.log(factor));
			newStrokeWidth=newStrokeWidth*currentTool.penWidth/20.0f;
			// E.g. old 2 and target 1.27: clamped to 1.9, inside the bounds 0.6 to 9 for penWidth
			// 3, then blended to (4 + 1.9) / 3 ≈ 1.97.
			newStrokeWidth = Math.min(oldStrokeWidth*1.02f, Math.max(oldStrokeWidth*0.95f, newStrokeWidth)); // limit acceleration
			newStrokeWidth = Math.min(newStrokeWidth, currentTool.penWidth*3f); // limit maximum
			newStrokeWidth = Math.max(currentTool.penWidth/5f, newStrokeWidth); // limit minimum
			myStrokeWidth=(oldStrokeWidth*2f+newStrokeWidth)/3f;// set x(t) = 2/3x(t-1)+1/3x(t)
			oldStrokeWidth=myStrokeWidth;
		}
		return myStrokeWidth;
	}
}
