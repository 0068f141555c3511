package net.renvilio.penandpaper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the app from its start as a user and the window system would: opens the editor from an
 * intent, hands PainterFrame a surface that draws on a bitmap, and draws with a finger.
 */
public class AppDriver {

	/** What Android's window system does for a real surface: its canvas draws on a bitmap. */
	static class BitmapHolder implements SurfaceHolder {
		final Bitmap screen;

		BitmapHolder(int width, int height) {
			screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}

		@Override public Canvas lockCanvas() { return new Canvas(screen); }
		@Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		@Override public void unlockCanvasAndPost(Canvas canvas) { }
		@Override public void addCallback(Callback callback) { }
		@Override public void removeCallback(Callback callback) { }
		@Override public boolean isCreating() { return false; }
		@Override public void setType(int type) { }
		@Override public void setFixedSize(int width, int height) { }
		@Override public void setSizeFromLayout() { }
		@Override public void setFormat(int format) { }
		@Override public void setKeepScreenOn(boolean screenOn) { }
		@Override public Rect getSurfaceFrame() { return new Rect(0, 0, screen.getWidth(), screen.getHeight()); }
		@Override public Surface getSurface() { return null; }
	}

	final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	final PainterFrame frame;
	final BitmapHolder holder;

	/** Starts the editor with the intent the overview sent and gives it its surface. */
	public AppDriver(Intent intent) {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		frame = activity.painterFrame;
		holder = new BitmapHolder(frame.getWidth(), frame.getHeight());
		frame.surfaceChanged(holder, 0, frame.getWidth(), frame.getHeight());
		frame.surfaceCreated(holder);
	}

	/** Leaves the editor: the surface goes away, then the activity. */
	public void leave() {
		frame.surfaceDestroyed(holder);
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One finger draws through the points given as x, y pairs. */
	void stroke(float... xy) {
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(down, down + i * 8, action, xy[i], xy[i + 1], 0);
			frame.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	/** A straight stroke from (x0, y) to (x1, y) in steps of 10 px. */
	public void line(float x0, float x1, float y) {
		int steps = Math.round(Math.abs(x1 - x0) / 10);
		float[] xy = new float[2 * (steps + 1)];
		for (int i = 0; i <= steps; i++) {
			xy[2 * i] = x0 + (x1 - x0) * i / steps;
			xy[2 * i + 1] = y;
		}
		stroke(xy);
	}

	int pixel(int x, int y) {
		Bitmap page = frame.getCurrentBitmap();
		int color = page.getPixel(x, y);
		page.recycle();
		return color;
	}
}
