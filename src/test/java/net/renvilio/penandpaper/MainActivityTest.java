package net.renvilio.penandpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import afzkl.development.colorpickerview.view.ColorPickerView;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore.Images;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.renvilio.penandpaper.touch.PenSetting;
import net.renvilio.penandpaper.touch.StrokeStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	// the default lined paper's placeholder colour
	static final int PAPER = 0xffe8f0ff;
	static final int SQUARED = 0xffe8ffe8;

	private final Context context = RuntimeEnvironment.getApplication();

	private SharedPreferences pen() {
		return context.getSharedPreferences("blub", Context.MODE_PRIVATE);
	}

	/** Taps an action bar button of the editor and returns the popup it opened. */
	private View popup(AppDriver editor, int item) {
		shadowOf(editor.activity).getOptionsMenu().findItem(item).getActionView().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	/** A tap on the page closes the popup and draws nothing. */
	private void dismiss(AppDriver editor) {
		editor.stroke(300, 20, 300, 20);
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		assertEquals(PAPER, editor.pixel(300, 20));
	}

	/** Two fingers on a diagonal through (160, 200), at distance d from it. */
	private static void twoFingers(PainterFrame frame, int action, float d) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int p = 0; p < 2; p++) {
			properties[p] = new MotionEvent.PointerProperties();
			properties[p].id = p;
			coords[p] = new MotionEvent.PointerCoords();
			coords[p].x = 160 + (p == 0 ? -d : d);
			coords[p].y = 200 + (p == 0 ? -d : d);
		}
		if (action != MotionEvent.ACTION_MOVE)
			action |= 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		frame.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void fingerDrawsInkInEachPenStyleAndTheEraserClearsIt() {
		pen().edit().putInt("color_3", Color.BLUE).putFloat("penWidth", 20f).commit();
		AppDriver editor = new AppDriver(new Intent());
		editor.line(40, 280, 60);
		assertEquals(Color.BLUE, editor.pixel(140, 60));
		assertEquals(Color.BLUE, editor.pixel(140, 67));
		assertEquals(PAPER, editor.pixel(140, 74));

		int[] styles = { PenSetting.PENS_NIB, PenSetting.PENS_MARKER, PenSetting.PENS_CALLIGRAPHIC,
				PenSetting.PENS_MARKER2, PenSetting.PENS_MARKER3 };
		for (int i = 0; i < styles.length; i++) {
			pen().edit().putInt("penStyle", styles[i]).commit();
			editor.line(40, 280, 110 + 50 * i);
			int ink = editor.pixel(160, 110 + 50 * i);
			assertTrue("style " + styles[i] + " left " + Integer.toHexString(ink),
					Color.blue(ink) > 200 && Color.red(ink) < 120);
		}

		pen().edit().putInt("penStyle", PenSetting.PENS_ERASER).commit();
		editor.line(20, 300, 60);
		assertEquals(PAPER, editor.pixel(140, 60));

		// after a nib held still where its stroke starts, the nib still takes its width from its
		// speed: at width 4 it stays within 12 px, whatever width the pen drew with before
		pen().edit().putInt("penStyle", PenSetting.PENS_NIB).commit();
		editor.stroke(40, 360, 40, 360, 40, 360, 40, 360, 120, 360, 200, 360, 280, 360);
		pen().edit().putInt("penStyle", PenSetting.PENS_PEN).putFloat("penWidth", 40f).commit();
		editor.stroke(300, 20, 300, 20);
		pen().edit().putInt("penStyle", PenSetting.PENS_NIB).putFloat("penWidth", 4f).commit();
		editor.line(40, 280, 400);
		assertNotEquals(PAPER, editor.pixel(240, 400));
		assertEquals(PAPER, editor.pixel(240, 412));
	}

	@Test
	public void secondFingerCancelsTheStrokeAndPinchZoomsThenSnapsBack() throws IOException {
		AppDriver editor = new AppDriver(new Intent());
		long down = SystemClock.uptimeMillis();
		// the stroke in progress is longer than one segment of 60 points
		for (int i = 0; i < 70; i++)
			editor.frame.dispatchTouchEvent(MotionEvent.obtain(down, down + i, i == 0 ? MotionEvent.ACTION_DOWN
					: MotionEvent.ACTION_MOVE, 20 + 4 * i, 100, 0));
		twoFingers(editor.frame, MotionEvent.ACTION_POINTER_DOWN, 100);
		twoFingers(editor.frame, MotionEvent.ACTION_MOVE, 120);
		// zoomed to 1.05 about the fingers, the page snaps back to no zoom
		twoFingers(editor.frame, MotionEvent.ACTION_MOVE, 126);
		assertTrue(editor.frame.matrix.isIdentity());
		twoFingers(editor.frame, MotionEvent.ACTION_MOVE, 180);
		twoFingers(editor.frame, MotionEvent.ACTION_POINTER_UP, 180);
		// the finger left on the page draws nothing until the next stroke
		editor.frame.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 100, 250, 0));
		editor.frame.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, 140, 250, 0));
		float[] values = new float[9];
		editor.frame.matrix.getValues(values);
		assertEquals(1.5f, values[0], 0.01f);
		// the next stroke of 70 points keeps only its own points
		float[] xy = new float[140];
		for (int i = 0; i < 70; i++) {
			xy[2 * i] = 20 + 4 * i;
			xy[2 * i + 1] = 300;
		}
		editor.stroke(xy);

		editor.leave();
		StrokeStorage strokes = new StrokeStorage();
		Page.loadCurrentPage(context).loadStrokeStorage(context, strokes);
		assertEquals(1, strokes.strokes.size());
		// six fields, then four a point
		assertEquals(6 + 4 * 70, strokes.strokes.get(0).toString().split("\\|").length);
	}

	@Test
	public void undoAndRedoTakeBackAndRestoreTheLastStroke() {
		AppDriver editor = new AppDriver(new Intent());
		// on the fresh page there is nothing to redo or undo, and the page stays blank
		shadowOf(editor.activity).clickMenuItem(R.id.action_redo);
		shadowOf(editor.activity).clickMenuItem(R.id.action_undo);
		assertEquals(PAPER, editor.pixel(140, 100));

		editor.line(40, 280, 100);
		editor.line(40, 280, 200);

		shadowOf(editor.activity).clickMenuItem(R.id.action_undo);
		assertEquals(Color.BLACK, editor.pixel(140, 100));
		assertEquals(PAPER, editor.pixel(140, 200));

		shadowOf(editor.activity).clickMenuItem(R.id.action_redo);
		assertEquals(Color.BLACK, editor.pixel(140, 200));

		// undo replays the strokes left as the finger drew them: a translucent stroke keeps its shade
		pen().edit().putInt("color_3", 0x800000ff).commit();
		editor.line(40, 280, 300);
		int live = editor.pixel(45, 300);
		editor.line(40, 280, 350);
		shadowOf(editor.activity).clickMenuItem(R.id.action_undo);
		assertEquals(Integer.toHexString(live), Integer.toHexString(editor.pixel(45, 300)));
	}

	@Test
	public void strokesPastFiveHundredPointsAreBakedAndNoLongerUndone() {
		AppDriver editor = new AppDriver(new Intent());
		for (int y = 100; y <= 300; y += 100) {
			float[] xy = new float[420];
			for (int i = 0; i < 210; i++) {
				xy[2 * i] = 20 + i * 280f / 209;
				xy[2 * i + 1] = y;
			}
			editor.stroke(xy);
		}
		for (int i = 0; i < 3; i++)
			shadowOf(editor.activity).clickMenuItem(R.id.action_undo);

		assertEquals(Color.BLACK, editor.pixel(140, 100));
		assertEquals(PAPER, editor.pixel(140, 200));
		assertEquals(PAPER, editor.pixel(140, 300));
	}

	@Test
	public void penPopupSetsStyleAndWidthOfTheNextStroke() {
		AppDriver editor = new AppDriver(new Intent());
		View popup = popup(editor, R.id.action_pen);
		assertTrue(popup.findViewById(R.id.penShowerTextView).getBackground()
				instanceof net.renvilio.penandpaper.toolbar.PenPreviewDrawable);
		popup.findViewById(R.id.pens_nib_button).performClick();
		popup.findViewById(R.id.pens_pen_button).performClick();
		((SeekBar) popup.findViewById(R.id.penWidthSeekBar)).setProgress(30);
		dismiss(editor);

		editor.line(40, 280, 100);
		assertEquals(Color.BLACK, editor.pixel(140, 113));
		assertEquals(PAPER, editor.pixel(140, 118));
	}

	@Test
	public void colourPopupPicksTheColourOfTheNextStroke() {
		AppDriver editor = new AppDriver(new Intent());
		ColorPickerView picker = (ColorPickerView) popup(editor, R.id.action_color)
				.findViewById(R.id.color_picker_view);
		// hue runs across and brightness down: a third of the way across, at the top, is green
		long down = SystemClock.uptimeMillis();
		picker.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN,
				picker.getWidth() / 3f, 0, 0));
		assertEquals(Color.GREEN, pen().getInt("color_3", 0));
		dismiss(editor);

		editor.line(40, 280, 100);
		assertEquals(Color.GREEN, editor.pixel(140, 100));
	}

	@Test
	public void paperPopupChangesThePaperAndAGalleryImageBecomesIt() throws IOException {
		AppDriver editor = new AppDriver(new Intent());
		View popup = popup(editor, R.id.action_paper);
		// the nine papers and the gallery button fit a 320 px wide screen from the popup's left
		ViewGroup buttons = (ViewGroup) popup;
		assertEquals(10, buttons.getChildCount());
		for (int i = 0; i < 10; i++)
			assertTrue(buttons.getChildAt(i).getWidth() > 0 && buttons.getChildAt(i).getRight() <= 320);
		popup.findViewById(R.id.paperShowerButton3).performClick();
		assertEquals(2, editor.frame.currentPage.backgroundType);
		assertEquals(Color.DKGRAY, editor.pixel(140, 300));

		popup.findViewById(R.id.button1).performClick();
		Intent pick = shadowOf(editor.activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// the system's picker hands back an orange image
		Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		image.eraseColor(0xffff8800);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://photos/1");
		shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(editor.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

		Page page = editor.frame.currentPage;
		File galleryPaper = context.getFileStreamPath(page.backgroundID + ".png");
		assertEquals(9, page.backgroundType);
		assertTrue(galleryPaper.exists());
		assertEquals(0xffff8800, editor.pixel(140, 300));
		// the surface shows the paper up to the page's bottom-right corner (320 x 414 px)
		assertEquals(0xffff8800, editor.holder.screen.getPixel(315, 410));

		popup(editor, R.id.action_paper).findViewById(R.id.paperShowerButton4).performClick();
		assertEquals(3, page.backgroundType);
		assertFalse(galleryPaper.exists());
		assertEquals(PAPER, editor.pixel(140, 300));
		assertEquals(PAPER, editor.holder.screen.getPixel(315, 410));

		// a gallery file that can't be decoded leaves plain paper under the ink, now and when the page opens
		dismiss(editor);
		FileOutputStream broken = context.openFileOutput("55.png", 0);
		broken.write(1);
		broken.close();
		pen().edit().putLong("paperTypeID", 55L).putInt("paperType", 9).commit();
		editor.line(40, 280, 100);
		assertEquals(Color.BLACK, editor.pixel(140, 100));
		assertEquals(Color.WHITE, editor.pixel(140, 300));
		editor.leave();
		assertEquals(Color.WHITE, new AppDriver(new Intent()).pixel(140, 300));
	}

	@Test
	public void newPageSavesTheOldPageAndStartsAnEmptyOne() throws IOException {
		AppDriver editor = new AppDriver(new Intent());
		editor.line(40, 280, 100);
		int oldId = editor.frame.currentPage.id;

		shadowOf(editor.activity).clickMenuItem(R.id.action_new_page);

		assertNotEquals(oldId, editor.frame.currentPage.id);
		assertEquals(PAPER, editor.pixel(140, 100));
		StrokeStorage strokes = new StrokeStorage();
		Page.loadPage(oldId, context).loadStrokeStorage(context, strokes);
		assertEquals(1, strokes.strokes.size());
	}

	@Test
	public void shareAndExportFromTheMenuCarryThePageOnItsPaper() {
		AppDriver editor = new AppDriver(new Intent());
		editor.line(40, 280, 100);

		shadowOf(editor.activity).clickMenuItem(R.id.action_share);
		File file = new File(context.getExternalCacheDir(), "toshare.png");
		Bitmap shared = BitmapFactory.decodeFile(file.getPath());
		PagesActivityTest.assertColor(Color.BLACK, shared.getPixel(140, 100));
		PagesActivityTest.assertColor(PAPER, shared.getPixel(140, 300));
		Intent send = shadowOf(editor.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.parse("file://" + file), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// the first image inserted gets the id 1
		ByteArrayOutputStream gallery = new ByteArrayOutputStream();
		shadowOf(context.getContentResolver()).registerOutputStream(
				ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, 1), gallery);
		shadowOf(editor.activity).clickMenuItem(R.id.action_export);
		assertEquals("Exported to gallery", ShadowToast.getTextOfLatestToast());
		Bitmap exported = BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size());
		PagesActivityTest.assertColor(Color.BLACK, exported.getPixel(140, 100));
	}

	@Test
	public void leavingAndComingBackShowsTheSameInk() throws IOException {
		AppDriver editor = new AppDriver(new Intent());
		editor.line(40, 280, 100);
		editor.leave();

		AppDriver again = new AppDriver(new Intent());
		assertEquals(editor.frame.currentPage.id, again.frame.currentPage.id);
		assertEquals(Color.BLACK, again.pixel(140, 100));
		assertEquals(PAPER, again.pixel(140, 200));

		// a page whose baked ink can't be read opens as a new page, without its gallery paper
		again.leave();
		Page.loadCurrentPage(context).setBackgroundType(9, 66L, context);
		Page.writePng(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "66.png", context);
		context.deleteFile(again.frame.currentPage.id + "_content.png");
		AppDriver fresh = new AppDriver(new Intent());
		assertNotEquals(again.frame.currentPage.id, fresh.frame.currentPage.id);
		assertEquals(SQUARED, fresh.pixel(140, 300));
	}
}
