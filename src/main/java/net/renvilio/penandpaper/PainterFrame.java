/*
 * Provides a zoomable drawing surface that shows a page's paper background beneath its ink and
 * records finger strokes into a StrokeStorage. surfaceCreated must run before anything is drawn:
 * it calls initialize to size the canvas, read the pen and paper preferences and build the pinch
 * detector, then loads the saved page or starts a new one. Single-finger touches are mapped
 * through the inverse zoom matrix into canvas coordinates, stored, and drawn live. Once the
 * undoable ink grows past a length limit, older strokes are baked into undoBitmap. undo, redo,
 * clear and store share the three bitmaps, the stroke indices and the stored flag, and
 * surfaceDestroyed saves the page before freeing the bitmaps.
 */
package net.renvilio.penandpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;

import net.renvilio.penandpaper.logging.LevelLog;
import net.renvilio.penandpaper.touch.InkEngine;
import net.renvilio.penandpaper.touch.PenSetting;
import net.renvilio.penandpaper.touch.Stroke;
import net.renvilio.penandpaper.touch.StrokeStorage;
import net.renvilio.penandpaper.touch.TouchEvent;
import net.renvilio.penandpaper.utils.ImageTools;

public class PainterFrame extends SurfaceView implements SurfaceHolder.Callback{

	/**
	 * Starting sizes only; initialize replaces both with the view's size, and every bitmap and
	 * rectangle uses these values.
	 */
	int CANVAS_WIDTH = 1920;
	int CANVAS_HEIGHT = 1200;
	
	private SurfaceHolder surfaceHolder;
	private MainActivity context;
	/**
	 * Becomes true at the end of surfaceCreated and false at the start of surfaceDestroyed; while
	 * it is false, redraw and live stroke drawing leave the surface alone.
	 */
	private boolean isActive = false;
	public Page currentPage;
	
	PenSetting penSetting = new PenSetting();

	/**
	 * Held at half the canvas size in each direction, so drawFrame halves its source rectangle and
	 * getCurrentBitmap scales it back up.
	 */
	private Bitmap backgroundBitmap;
	/**
	 * Full-size ink shown on screen: the content of undoBitmap plus every stroke that can still be
	 * undone.
	 */
	private Bitmap drawingBitmap;
	/**
	 * Ink that can no longer be undone; undo rebuilds drawingBitmap from it before replaying the
	 * remaining strokes.
	 */
	private Bitmap undoBitmap;

	/**
	 * Cleared by every edit or preference change and set by store, which saves only while it is
	 * false.
	 */
	private boolean stored = false;
	private Paint bitmapPaint = new Paint();
	private StrokeStorage strokeStorage = new StrokeStorage();
	/**
	 * Set when a second finger appears or when dismissActionProvider returns true on a press;
	 * until the next ACTION_DOWN it drops every single-finger event.
	 */
	private boolean invalidStroke = false;
	private InkEngine inkEngine;
	private TouchEvent tempEvent = new TouchEvent();
	/**
	 * matrix maps canvas coordinates to the screen and matrixInverse maps screen to canvas; any
	 * code that changes one must invert it into the other.
	 */
	Matrix matrix = new Matrix();
	Matrix matrixInverse = new Matrix();
	float[] point = new float[2];
	Rect rectBitmap = new Rect();
	Rect rectDisplay = new Rect();
	RectF rectBitmapF = new RectF();
	Matrix identity = new Matrix();
	private ScaleGestureDetector mScaleDetector;
	private SharedPreferences prefs;
	private OnSharedPreferenceChangeListener prefsListener;
	
	public PainterFrame(MainActivity context, AttributeSet attr) {
		super(context, attr);
		this.context = context;
		
		surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        
	}
	
	
	void initialize(){
		
		// The canvas takes the view's size here, so every bitmap created afterwards matches the
		// surface one pixel to one pixel when not zoomed.
		CANVAS_WIDTH = getWidth();
		CANVAS_HEIGHT = getHeight();
		
		rectBitmapF.set(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
		
		// With filtering off, zoomed ink is drawn as sharp enlarged pixels rather than smoothed.
		bitmapPaint.setFilterBitmap(false);
		
		prefs = this.context.getSharedPreferences("blub", Context.MODE_PRIVATE);
		
		penSetting.penColor = prefs.getInt("color_3", Color.BLACK);
		penSetting.penWidth = prefs.getFloat("penWidth", 10f);
		penSetting.penStyle = prefs.getInt("penStyle",0);
		
		
		// Runs on any preference change. It clears stored, updates the pen and logs only the
		// values that differ, and reloads the paper when its type changes, or for type 9 when only
		// the image id changes.
		prefsListener = new OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs,
					String key) {
				Log.d("blub", "onSharedPreferenceChanged");
				stored = false;
				
				int penColor = PainterFrame.this.prefs.getInt("color_3", Color.BLACK);
				// A negative stored width becomes 0.
				float penWidth = Math.max(0, PainterFrame.this.prefs.getFloat("penWidth", 10f));
				int penStyle = PainterFrame.this.prefs.getInt("penStyle", 0);
				if (penWidth != penSetting.penWidth || penStyle != penSetting.penStyle) {
					penSetting.penWidth = penWidth;
					penSetting.penStyle = penStyle;
					LevelLog.log(LevelLog.PEN_CHANGE, penWidth, penStyle);
				}
				if (penColor != penSetting.penColor) {
					penSetting.penColor = penColor;
					LevelLog.log(LevelLog.COLOR_CHANGE, penColor);
				}
				
				int myPaperType = PainterFrame.this.prefs.getInt("paperType", 3);
				long myBackgroundId = PainterFrame.this.prefs.getLong("paperTypeID", 333l);
				if ( myPaperType != penSetting.backgroundType || 
						(myPaperType == 9 && myBackgroundId != penSetting.backgroundID)) {
					Log.d("blub", myPaperType+"/"+penSetting.backgroundType+"  "+myBackgroundId+"/"+penSetting.backgroundID);
					LevelLog.log(LevelLog.PAPER_CHANGE, myPaperType);
					currentPage.backgroundType = myPaperType;
					penSetting.backgroundType = myPaperType;
					currentPage.backgroundID = myBackgroundId;
					penSetting.backgroundID = myBackgroundId;
					
					if (backgroundBitmap != null && !backgroundBitmap.isRecycled())
						backgroundBitmap.recycle();

					// Types 0 to 2 are plain colours taken from PAPER_TYPES, types 3 to 8 are
					// image resources from the same table, and type 9 is a saved png named by its
					// id; each is built at half the canvas size.
					if (penSetting.backgroundType < 3) {
						backgroundBitmap = Bitmap.createBitmap(CANVAS_WIDTH/2, CANVAS_HEIGHT/2, Bitmap.Config.ARGB_8888);
						backgroundBitmap.eraseColor(PenSetting.PAPER_TYPES[penSetting.backgroundType]);
					} else if (penSetting.backgroundType < 9) {
							backgroundBitmap = ImageTools.decodeSampledBitmapFromResource(context.getResources(),
								PenSetting.PAPER_TYPES[penSetting.backgroundType],CANVAS_WIDTH/2, CANVAS_HEIGHT/2);
					} else {
						try{
							backgroundBitmap = ImageTools.decodeSampledBitmapFromMyFile(myBackgroundId+".png", CANVAS_WIDTH/2, CANVAS_HEIGHT/2, context);						
						} catch(Exception e) {
							e.printStackTrace();
							// A file that can't be read leaves the plain paper of type 0.
							backgroundBitmap = Bitmap.createBitmap(CANVAS_WIDTH/2, CANVAS_HEIGHT/2, Bitmap.Config.ARGB_8888);
							backgroundBitmap.eraseColor(PenSetting.PAPER_TYPES[0]);
						}
					}
					if (backgroundBitmap!=null && !backgroundBitmap.isRecycled())
						Log.i("blub", "backgroundBitmap!=null && !backgroundBitmap.isRecycled()" );
					else
						Log.i("blub", "backgroundBitmap==null || backgroundBitmap.isRecycled()" );

					redraw();
				}
			}
		};
		
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);
		
		
		inkEngine = new InkEngine(context);
		
		mScaleDetector = new ScaleGestureDetector(context, new OnScaleGestureListener() {
			
			// lastFocus holds the focus of the previous event, scale and translate accumulate the
			// zoom, and translateStart is the canvas point that was under the fingers when the
			// pinch began.
			float lastFocusX;
			float lastFocusY;
			float scale;
			float translateX;
			float translateY;
			private float[] point = new float[2];
			private float[] translateStart = new float[2];
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				computeMatrix(detector);
				redraw();
				return true;
			}
			
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				// After a snap back to no zoom, the next pinch starts from no zoom too.
				if (matrix.isIdentity()) {
					scale = 1f;
					translateX = translateY = 0;
				}
				lastFocusX = detector.getFocusX();
				lastFocusY = detector.getFocusY();
				translateStart[0] = detector.getFocusX();
				translateStart[1] = detector.getFocusY();
				// Mapped into canvas coordinates so computeMatrix can keep that page point under
				// the fingers.
				matrixInverse.mapPoints(translateStart);
				computeMatrix(detector);
				return true;
			}
			
			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				computeMatrix(detector);
				redraw();
			}

			void computeMatrix(ScaleGestureDetector detector) {

					// scale carries over between gestures, unless onScaleBegin found no zoom, and
					// stays within 1 to 8.
					scale *= detector.getScaleFactor();
			        scale = Math.min(8.0f, Math.max(1.0f, scale));
			        
			        // Each of the five passes maps the midpoint of the old and new focus into
			        // canvas space with the inverse from the pass before. It then rebuilds the
			        // scale around that point and adds its offset from translateStart to the
			        // translation, so later passes correct against the matrix the earlier ones
			        // produced.
			        for (int i = 0; i<5; i++) {
				        point[0] = (detector.getFocusX() + lastFocusX)/2f;
				        point[1] = (detector.getFocusY() + lastFocusY)/2f;
				        matrixInverse.mapPoints(point);
				        
				        matrix.setScale(scale, scale, point[0], point[1]);
				        
				        translateX += translateStart[0] - point[0];
				        translateY += translateStart[1] - point[1];
				        matrix.postTranslate(-translateX, -translateY);

				        matrix.invert(matrixInverse);
			        
			        }
			        lastFocusX = detector.getFocusX();
			        lastFocusY = detector.getFocusY();
			        
			        // The translation is clamped before the snap test, so a clamped position can
			        // still snap back.
			        limitDrag();
			        
			        matrix.getValues(matVals);
			        // A zoom below 1.1 whose offset is within a twentieth of the canvas snaps back
			        // to no zoom; for a 1920 by 1200 canvas that means within 96 pixels across and
			        // 60 down.
			        if (matVals[0]<1.1f && matVals[2]<CANVAS_WIDTH/20f && matVals[2]>-CANVAS_WIDTH/20f && matVals[5]<CANVAS_HEIGHT/20f && matVals[5]>-CANVAS_HEIGHT/20f) {
			        	matrix.reset();
			        	matrixInverse.reset();
			        	
			        }
			}
			float[] matVals = new float[9];
			private void limitDrag() {
				matrix.getValues(matVals);
				float transX = matVals[2];
				float transY = matVals[5];
				float scaleX = matVals[0];
				float scaleY = matVals[4];
				
				// These lower bounds keep part of the page visible. At the bound, the right edge
				// of the page sits at transX + width*scale = 20*scale; for example, at scale 2 on
				// a 1920 canvas, transX stops at -3800 and 40 screen pixels of page remain.
				float maxX = (-CANVAS_WIDTH+20)*scaleX;
				float maxY = (-CANVAS_HEIGHT+20)*scaleY;
				
				float min = 20;
				
				// The left edge of the page may move right only to 20 pixels short of the screen's
				// right side, and the top edge only to 80 pixels short of the bottom.
				if (transX > CANVAS_WIDTH-min)
					transX = CANVAS_WIDTH-min;
				else if(transX < maxX)
					transX = maxX;
				
				if (transY > CANVAS_HEIGHT-80)
					transY = CANVAS_HEIGHT-80;
				else if(transY < maxY)
					transY = maxY;
				
				matVals[2] = transX;
				matVals[5] = transY;
				
				// The clamped values are written back and inverted again, keeping touch mapping in
				// step with what is shown.
				matrix.setValues(matVals);
				matrix.invert(matrixInverse);
			}
		});
	}


	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("blub", "surfaceCreated");
		// surfaceDestroyed drops the storage, so a surface that is created again needs a fresh
		// one.
		if (strokeStorage == null) 
			strokeStorage = new StrokeStorage();
		
		// Must come first: the canvas size, the preferences and the ink engine used below are all
		// set up there.
		initialize();
		
		try {
			
			// A null page is turned into an exception so that it takes the same new-page path as a
			// failed load.
			currentPage = Page.loadCurrentPage(context);
			
			if (currentPage == null)
				throw new Exception("currentPage==null");

			// The saved page's paper overrides the paper last chosen in the preferences.
			penSetting.backgroundType = currentPage.backgroundType;
			penSetting.backgroundID = currentPage.backgroundID;
			
			if (backgroundBitmap != null && !backgroundBitmap.isRecycled())
				backgroundBitmap.recycle();

			if (penSetting.backgroundType < 3) {
				backgroundBitmap = Bitmap.createBitmap(CANVAS_WIDTH/2, CANVAS_HEIGHT/2, Bitmap.Config.ARGB_8888);
				backgroundBitmap.eraseColor(PenSetting.PAPER_TYPES[penSetting.backgroundType]);
			} else if (penSetting.backgroundType < 9) {
					backgroundBitmap = ImageTools.decodeSampledBitmapFromResource(context.getResources(),
						PenSetting.PAPER_TYPES[penSetting.backgroundType],CANVAS_WIDTH/2, CANVAS_HEIGHT/2);
			} else {
				try{
					// When the gallery image file is missing, the page itself falls back to plain
					// type 0, and that type is saved with it later.
					File f = getContext().getFileStreamPath(penSetting.backgroundID+".png");
					if (f.exists()) {
						backgroundBitmap = ImageTools.decodeSampledBitmapFromMyFile(penSetting.backgroundID+".png", CANVAS_WIDTH/2, CANVAS_HEIGHT/2, context);
					} else {
						currentPage.backgroundType = 0;
						penSetting.backgroundType = currentPage.backgroundType;
						backgroundBitmap = Bitmap.createBitmap(CANVAS_WIDTH/2, CANVAS_HEIGHT/2, Bitmap.Config.ARGB_8888);
						backgroundBitmap.eraseColor(PenSetting.PAPER_TYPES[penSetting.backgroundType]); 
					}
				}catch(Exception e) {
					e.printStackTrace();
					backgroundBitmap = Bitmap.createBitmap(CANVAS_WIDTH/2, CANVAS_HEIGHT/2, Bitmap.Config.ARGB_8888);
					backgroundBitmap.eraseColor(PenSetting.PAPER_TYPES[0]);
				}
			}
			
			if (backgroundBitmap!=null && !backgroundBitmap.isRecycled())
				Log.i("blub", "backgroundBitmap!=null && !backgroundBitmap.isRecycled()" );
			else
				Log.i("blub", "backgroundBitmap==null || backgroundBitmap.isRecycled()" );

			
			// The saved content becomes the undo base, and a mutable copy is made for drawing;
			// then every stroke that is still undoable, from undoStrokeIndex up to currentStroke,
			// is replayed over that copy.
			currentPage.loadStrokeStorage(context, strokeStorage);
			undoBitmap = currentPage.getContent(context, true);
			drawingBitmap = undoBitmap.copy(undoBitmap.getConfig(), true);
			inkEngine.setBitmap(drawingBitmap);
		
			// Math.max keeps the first index at zero or above when undoStrokeIndex is negative.
			for (int i = Math.max(0, strokeStorage.undoStrokeIndex); i <= strokeStorage.currentStroke; i++) {
				if (strokeStorage.strokes.get(i).status == Stroke.STATUS_UNDOABLE)
					inkEngine.draw(strokeStorage.strokes.get(i));
			}
			
			LevelLog.log(LevelLog.OLD_PAGE, currentPage.id);
			
		} catch(Exception e) {
			e.printStackTrace();
			currentPage = Page.newPage(context);
			prefs = this.context.getSharedPreferences("blub", Context.MODE_PRIVATE);

			if (backgroundBitmap != null)
				backgroundBitmap.recycle();

			// As in clear(), a gallery paper is not carried over to the new page.
			if (penSetting.backgroundType == 9)
				penSetting.backgroundType = 4;
			// Type 9 has been mapped to 4 just above, so the else branch only ever decodes
			// resource papers 3 to 8.
			if (penSetting.backgroundType < 3) {
				backgroundBitmap = Bitmap.createBitmap(CANVAS_WIDTH/2, CANVAS_HEIGHT/2, Bitmap.Config.ARGB_8888);
				backgroundBitmap.eraseColor(PenSetting.PAPER_TYPES[penSetting.backgroundType]);
			} else {
				backgroundBitmap = ImageTools.decodeSampledBitmapFromResource(context.getResources(),
					PenSetting.PAPER_TYPES[penSetting.backgroundType],CANVAS_WIDTH/2, CANVAS_HEIGHT/2);			}

			if (drawingBitmap != null)
				drawingBitmap.recycle();
			drawingBitmap = Bitmap.createBitmap(CANVAS_WIDTH, CANVAS_HEIGHT, Bitmap.Config.ARGB_8888);
			
			if (undoBitmap != null)
				undoBitmap.recycle();
			undoBitmap = Bitmap.createBitmap(CANVAS_WIDTH, CANVAS_HEIGHT, Bitmap.Config.ARGB_8888);
	
			strokeStorage.clear();

			inkEngine.setBitmap(drawingBitmap);
			// Making the undo boundary the current stroke leaves nothing undoable on the new page.
			strokeStorage.undoStrokeIndex = strokeStorage.currentStroke;
			
			LevelLog.log(LevelLog.NEW_PAGE, currentPage.id);

		}
		
		// Writes the page's paper back to the preferences; penSetting already holds the same
		// values, so the listener that may run sees no paper change.
		Editor editor =this.context.getSharedPreferences("blub", Context.MODE_PRIVATE).edit();
		editor.putLong("paperTypeID", penSetting.backgroundID);
		editor.putInt("paperType", penSetting.backgroundType);
		editor.commit();
		
		// Set just before redraw, because redraw draws nothing while the surface is inactive.
		isActive = true;
		
		redraw();
	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		this.surfaceHolder = holder;
	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.w("blub", "surfaceDestroyed");
		// Cleared first so that no later redraw locks a surface that is going away.
		isActive = false;
			
		prefs = this.context.getSharedPreferences("blub", Context.MODE_PRIVATE);
		prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);

		// The page has to be saved before the bitmaps it writes out are recycled below.
		store();

		if (backgroundBitmap != null)
			backgroundBitmap.recycle();
		if (drawingBitmap != null)
			drawingBitmap.recycle();
		if (undoBitmap != null)
			undoBitmap.recycle();
		strokeStorage = null;
		
		LevelLog.log(LevelLog.PAINTING_CLOSED, currentPage.id);
		
		LevelLog.storeAndReset(context);
		
		System.gc();
	}
	

	/**
	 * The screen rectangle is mapped through the inverse matrix to find the part of the canvas in
	 * view. For example, at scale 2 with no offset, a 1920 by 1200 screen shows canvas 0..960 by
	 * 0..600, and therefore background 0..480 by 0..300.
	 */
	private void drawFrame(Canvas canvas) {
		canvas.drawColor(Color.GRAY);
		canvas.setMatrix(identity);
		rectDisplay.set(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
		
		rectBitmapF.set(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
		matrixInverse.mapRect(rectBitmapF);
		
		// The background is held at half size, so its source rectangle is the canvas one halved.
		rectBitmap.set(	Math.round(rectBitmapF.left/2), 
						Math.round(rectBitmapF.top/2),
						Math.round(rectBitmapF.right/2),
						Math.round(rectBitmapF.bottom/2));
		canvas.drawBitmap(backgroundBitmap, rectBitmap, rectDisplay, bitmapPaint);

		rectBitmapF.set(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
		matrixInverse.mapRect(rectBitmapF);
		
		rectBitmap.set(	Math.round(rectBitmapF.left), 
						Math.round(rectBitmapF.top),
						Math.round(rectBitmapF.right),
						Math.round(rectBitmapF.bottom));
		canvas.drawBitmap(drawingBitmap, rectBitmap, rectDisplay, bitmapPaint);
	}

	/**
	 * Used while a stroke is being drawn. The background is drawn here, and inkEngine draws the
	 * ink from the two rectangles together with the new event.
	 */
	private void drawFrame(Canvas canvas, TouchEvent touchEvent) {
		canvas.drawColor(Color.GRAY);
		// When zoomed, the background goes on in screen space, and then the canvas takes the zoom
		// matrix so the ink engine draws in canvas coordinates; with no zoom, both rectangles
		// passed to it are the same canvas rectangle.
		if (!matrix.isIdentity()) {
			canvas.setMatrix(identity);
			
			rectDisplay.set(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
			
			rectBitmapF.set(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
			matrixInverse.mapRect(rectBitmapF);
			
			rectBitmap.set(	Math.round(rectBitmapF.left/2), 
							Math.round(rectBitmapF.top/2),
							Math.round(rectBitmapF.right/2),
							Math.round(rectBitmapF.bottom/2));
			canvas.drawBitmap(backgroundBitmap, rectBitmap, rectDisplay, null);
			canvas.setMatrix(matrix);
			
			rectBitmap.set(	Math.round(rectBitmapF.left), 
							Math.round(rectBitmapF.top),
							Math.round(rectBitmapF.right),
							Math.round(rectBitmapF.bottom));
			
			inkEngine.draw(canvas, penSetting, touchEvent, rectBitmap, rectDisplay);
		} else {
			

			rectDisplay.set(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
			
			rectBitmapF.set(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
			matrixInverse.mapRect(rectBitmapF);
			
			rectBitmap.set(	Math.round(rectBitmapF.left/2), 
							Math.round(rectBitmapF.top/2),
							Math.round(rectBitmapF.right/2),
							Math.round(rectBitmapF.bottom/2));
			canvas.drawBitmap(backgroundBitmap, rectBitmap, rectDisplay, null);

			rectBitmap.set(	Math.round(rectBitmapF.left), 
							Math.round(rectBitmapF.top),
							Math.round(rectBitmapF.right),
							Math.round(rectBitmapF.bottom));
			
			inkEngine.draw(canvas, penSetting, touchEvent, rectBitmap, rectBitmap);
			
		}
	}

	
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// A second finger cancels the stroke in progress and feeds the pinch detector; returning
		// false here reports the event as not consumed, unlike every other path.
		if (e.getPointerCount() > 1) {
			strokeStorage.cancelStroke();
			mScaleDetector.onTouchEvent(e);
			invalidStroke = true;
			redraw();
			return false;
		}else {
			
			// Only a new press re-decides whether the gesture is dropped; after a pinch, any
			// single-finger events that follow stay dropped until the next ACTION_DOWN.
			if(e.getAction() == MotionEvent.ACTION_DOWN)
				invalidStroke = context.dismissActionProvider();
				
			if (invalidStroke)
				return true;

			stored = false;

			// The touch is mapped from screen to canvas coordinates, so strokes keep their place
			// on the page at any zoom.
			point[0] = e.getX();
			point[1] = e.getY();
			matrixInverse.mapPoints(point);
			
			tempEvent.x = point[0];
			tempEvent.y = point[1];
			tempEvent.time = e.getEventTime();
			tempEvent.pressure = e.getPressure();
			tempEvent.action = e.getAction();

			strokeStorage.addTouchEvent(tempEvent, penSetting);
			
			if (isActive) {
				Canvas c = surfaceHolder.lockCanvas();
				drawFrame (c, tempEvent);
				if (c != null) {
					surfaceHolder.unlockCanvasAndPost(c);
				}
			}
			
			// When the finger lifts, the lengths of the undoable strokes after undoStrokeIndex are
			// summed. If the sum passes 500, the oldest ones are baked into undoBitmap and marked
			// abandoned until it drops below 500. For example, strokes of 300, 250 and 100 give
			// 650; the 300 stroke is baked, leaving 350.
			if ( e.getAction() == MotionEvent.ACTION_UP){
				int count = 0;
				int i;

				for (i = strokeStorage.undoStrokeIndex+1; i <= strokeStorage.currentStroke; i++) {
						if (strokeStorage.strokes.get(i).status == Stroke.STATUS_UNDOABLE)
							count += strokeStorage.strokes.get(i).totalLength;
				}
				
				// bake older strokes into the undo bitmap once the undoable ink gets too long
				if (count > 500) {
					// The ink engine is pointed at undoBitmap only for the baking and then back at
					// drawingBitmap, which the live drawing needs.
					inkEngine.setBitmap(undoBitmap);
					// The stroke at currentStroke is excluded by the strict bound, so the last
					// stroke drawn always stays undoable; undoStrokeIndex advances to each baked
					// stroke.
					for (i = strokeStorage.undoStrokeIndex+1; i < strokeStorage.currentStroke; i++) {
							if (strokeStorage.strokes.get(i).status == Stroke.STATUS_UNDOABLE) {
								strokeStorage.strokes.get(i).status = Stroke.STATUS_ABANDONED;
								count -= strokeStorage.strokes.get(i).totalLength;
								inkEngine.draw(strokeStorage.strokes.get(i));
								strokeStorage.undoStrokeIndex = i;
								if (count<500)
									break;
							}
					}
					inkEngine.setBitmap(drawingBitmap);
				}
			}
			
		}
		return true;
	}
	
	/**
	 * Draws the full frame; an exception while drawing is printed, and the finally block still
	 * posts any locked canvas.
	 */
	private void redraw(){
		if (isActive) {
			Canvas c = null;
			try{
				c = surfaceHolder.lockCanvas();
				drawFrame (c);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(c!=null)
					surfaceHolder.unlockCanvasAndPost(c);	
			}
		}
	}
	
	public Bitmap getCurrentBitmap() {
		// Builds a new full-size picture with the half-size background scaled up beneath the ink;
		// the returned bitmap is separate from the view's own bitmaps.
		Bitmap resultBitmap = Bitmap.createBitmap(	drawingBitmap.getWidth(),
													drawingBitmap.getHeight(), 
													Bitmap.Config.ARGB_8888);
		Canvas resultCanvas = new Canvas(resultBitmap);
		resultCanvas.drawBitmap(backgroundBitmap, 
								new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight()),
								new Rect(0, 0, drawingBitmap.getWidth(), drawingBitmap.getHeight()),
									null);
		resultCanvas.drawBitmap(drawingBitmap, 0, 0, null);

		return resultBitmap;
	}
	
	public void clear() {
		// The current page is saved before it is replaced.
		store();
		currentPage = Page.newPage(context);

		// A gallery paper is not carried over: the new page gets type 4, and the preference write
		// lets the listener switch penSetting and the background to that paper.
		if (penSetting.backgroundType!=9) {
			currentPage.backgroundType = penSetting.backgroundType;			
		} else {
			currentPage.backgroundType = 4;			
			Editor editor =this.context.getSharedPreferences("blub", Context.MODE_PRIVATE).edit();
			editor.putInt("paperType", 4);
			editor.commit();
		}
		
		strokeStorage.clear();
		stored = false;
		// As on a new page in surfaceCreated, the undo boundary starts at the current stroke, so
		// no earlier stroke can be undone.
		strokeStorage.undoStrokeIndex = strokeStorage.currentStroke;
		
		undoBitmap.eraseColor(Color.TRANSPARENT);
		drawingBitmap.eraseColor(Color.TRANSPARENT);
		
		redraw();
	}
	
	
	public void store() {
		try {
			// The flag is set before saving, so a save that throws an IOException is not retried
			// until another change clears it.
			if (!stored) {
				stored = true;
				currentPage.backgroundType = penSetting.backgroundType;
				currentPage.backgroundID = penSetting.backgroundID;
				currentPage.save(drawingBitmap, undoBitmap, strokeStorage, backgroundBitmap, context);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	public void undo() {
		stored = false;
		
		// drawingBitmap is always rebuilt from undoBitmap, even when there is nothing to undo.
		Canvas canvas = new Canvas(drawingBitmap);
		drawingBitmap.eraseColor(Color.TRANSPARENT);
		canvas.drawBitmap(undoBitmap, 0, 0, null);
		// The id is logged before strokeStorage.undo moves currentStroke, so the log names the
		// stroke being undone.
		if (strokeStorage.undoStrokeIndex < strokeStorage.currentStroke)
		{
			LevelLog.log(LevelLog.UNDO, strokeStorage.strokes.get(strokeStorage.currentStroke).id);
			strokeStorage.undo();
			// The replay starts at undoStrokeIndex itself; a stroke there that was baked is
			// abandoned and is skipped by the status check.
			for (int i = Math.max(0, strokeStorage.undoStrokeIndex); i <= strokeStorage.currentStroke; i++) {
				if (strokeStorage.strokes.get(i).status == Stroke.STATUS_UNDOABLE)
					inkEngine.draw(strokeStorage.strokes.get(i));
			}
		}
		redraw();
	}
	
	public void redo() {
		stored = false;
		
		try {
			// Only the first redoable stroke at or after currentStroke is restored. It is drawn
			// over the existing ink, both it and the stroke at currentStroke become undoable, and
			// currentStroke moves to it; an index error is printed, and the frame is still
			// redrawn.
			for (int i = strokeStorage.currentStroke; i < strokeStorage.strokes.size(); i++) {
				if (strokeStorage.strokes.get(i).status == Stroke.STATUS_REDOABLE) {
					strokeStorage.strokes.get(strokeStorage.currentStroke).status = Stroke.STATUS_UNDOABLE;
					strokeStorage.strokes.get(i).status = Stroke.STATUS_UNDOABLE;
					inkEngine.draw(strokeStorage.strokes.get(i));
					LevelLog.log(LevelLog.REDO, strokeStorage.strokes.get(i).id);
					strokeStorage.currentStroke = i;
					break;
				}
			}
		} catch(IndexOutOfBoundsException e) {e.printStackTrace();}
		redraw();
	}
	
	

}
