/*
 * Robolectric tests of the pages overview, which shows a new-page button and then one thumbnail
 * button per saved page. Each test first writes pages to app storage with savePage, then builds
 * PagesActivity with overview(), so the grid made at setup already holds them. The test then
 * clicks grid buttons, or picks items from their long-press popups through choose. It checks
 * thumbnails, started intents, written files and the "pages" preferences. savePage draws ink along
 * y = 100 and fills the paper with one colour, so (140,100) probes ink and (140,300) probes paper
 * in every full-size image.
 */
package net.renvilio.penandpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore.Images;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import net.renvilio.penandpaper.touch.InkEngine;
import net.renvilio.penandpaper.touch.PenSetting;
import net.renvilio.penandpaper.touch.StrokeStorage;
import net.renvilio.penandpaper.touch.TouchEvent;
import net.renvilio.penandpaper.utils.FlowLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PagesActivityTest {
	// the editor's page on Robolectric's screen
	static final int WIDTH = 320;
	static final int HEIGHT = 414;

	/**
	 * Robolectric gives each test a fresh application, so the files and preferences one test
	 * writes do not reach the next; idsStayUniqueAfterADeleteAndARestart relies on starting with
	 * no pages.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** Saves a page as the editor does, with a red stroke along y = 100 over the given paper. */
	private Page savePage(int paperType) throws IOException {
		// newPage only hands out an id; nothing is written until save, as
		// idsStayUniqueAfterADeleteAndARestart checks.
		Page page = Page.newPage(context);
		page.backgroundType = paperType;
		PenSetting pen = new PenSetting();
		pen.penColor = Color.RED;
		pen.penWidth = 10;
		StrokeStorage strokes = new StrokeStorage();
		// x runs 40, 50, …, 240, giving 21 events: DOWN at 40, UP at 240 and MOVE between, with
		// the time equal to x and pressure 1, so the ink spans x 40..240 and covers x = 140.
		for (int x = 40; x <= 240; x += 10) {
			int action = x == 40 ? MotionEvent.ACTION_DOWN : x == 240 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			strokes.addTouchEvent(new TouchEvent(x, 100, action, x, 1f), pen);
		}
		Bitmap drawing = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		InkEngine ink = new InkEngine(context);
		ink.setBitmap(drawing);
		ink.draw(strokes.strokes);
		// The paper bitmap is half the page size in each dimension (160×207) and is filled with
		// the colour PAPER_TYPES gives for the paper type.
		Bitmap paper = Bitmap.createBitmap(WIDTH / 2, HEIGHT / 2, Bitmap.Config.ARGB_8888);
		paper.eraseColor(PenSetting.PAPER_TYPES[paperType]);
		// The second image argument gets a blank bitmap of page size;
		// savedPageLoadsBackWithItsStrokesUndoStateAndPaper passes a marked bitmap there instead.
		page.save(drawing, Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888), strokes, paper, context);
		return page;
	}

	private PagesActivity overview() {
		PagesActivity pages = Robolectric.buildActivity(PagesActivity.class).setup().get();
		// Runs the work the activity posted to the main looper during setup, so the grid is
		// complete before a test reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return pages;
	}

	/**
	 * Throws ClassCastException unless the view is an ImageButton showing a BitmapDrawable.
	 */
	private static Bitmap imageOf(View button) {
		return ((BitmapDrawable) ((ImageButton) button).getDrawable()).getBitmap();
	}

	/** Long-presses the grid's button and picks an item of its popup. */
	private static void choose(PagesActivity pages, int button, int item) {
		pages.flowLayout.getChildAt(button).performLongClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the popup's listener directly with the item looked up by id, the same path a tap
		// on the menu entry would take.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
	}

	/** JPEG keeps colours only roughly. */
	static void assertColor(int expected, int actual) {
		// Each of red, green and blue may differ by at most 23 and alpha is not compared; e.g.
		// expected 0xffff0000 against 0xffe80a05 gives differences 23, 10 and 5 and passes.
		assertTrue(Integer.toHexString(actual) + " is not near " + Integer.toHexString(expected),
				Math.abs(Color.red(expected) - Color.red(actual)) < 24
						&& Math.abs(Color.green(expected) - Color.green(actual)) < 24
						&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
	}

	@Test
	public void startShowsNewPageButtonThenPagesNewestFirstInRows() throws IOException {
		// Saved in the order white (0), light grey (1), dark grey (2); the asserts below expect
		// the reverse order after the new-page button.
		savePage(0);
		savePage(1);
		savePage(2);
		PagesActivity pages = overview();
		FlowLayout grid = pages.flowLayout;

		assertEquals(4, grid.getChildCount());
		assertSame(pages.newPageBitmap, imageOf(grid.getChildAt(0)));
		// Pixel (5,5) of a thumbnail lies on paper away from the ink, so it shows the paper
		// colour.
		assertEquals(Color.DKGRAY, imageOf(grid.getChildAt(1)).getPixel(5, 5));
		assertEquals(Color.LTGRAY, imageOf(grid.getChildAt(2)).getPixel(5, 5));
		assertEquals(Color.WHITE, imageOf(grid.getChildAt(3)).getPixel(5, 5));
		// (35,25) of the white page's thumbnail lies on the red stroke.
		assertEquals(Color.RED, imageOf(grid.getChildAt(3)).getPixel(35, 25));

		// three buttons fill a row of the 320 px screen, the fourth starts the next row
		View first = grid.getChildAt(0);
		View third = grid.getChildAt(2);
		View fourth = grid.getChildAt(3);
		// Equal tops mean the first three buttons share a row.
		assertEquals(first.getTop(), third.getTop());
		assertEquals(0, fourth.getLeft());
		assertEquals(first.getBottom(), fourth.getTop());
		// The grid ends at the last button's bottom, so its height is just the two rows.
		assertEquals(fourth.getBottom(), grid.getHeight());
	}

	@Test
	public void aboutShowsTheAboutText() {
		PagesActivity pages = overview();
		// Robolectric's clickMenuItem sends the options item to the activity as a user tap would.
		shadowOf(pages).clickMenuItem(R.id.action_about);
		AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals(context.getString(R.string.about_text),
				((TextView) about.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void newPageButtonOpensTheEditorOnANewEmptyPage() throws IOException {
		Page saved = savePage(2);
		PagesActivity pages = overview();
		// Child 0 is always the new-page button.
		pages.flowLayout.getChildAt(0).performClick();
		// getNextStartedActivity removes the intent from the shadow's queue, so each call returns
		// the next one started.
		Intent intent = shadowOf(pages).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

		// AppDriver starts the editor with the intent the overview produced.
		AppDriver editor = new AppDriver(intent);
		// A different id shows that the editor made a fresh page instead of reopening the saved
		// one.
		assertNotEquals(saved.id, editor.frame.currentPage.id);
		// no ink, only the default lined paper
		assertEquals(0xffe8f0ff, editor.pixel(140, 100));
	}

	@Test
	public void tapOrLongPressOpenShowsThePageInTheEditor() throws IOException {
		// Newest first gives grid children 1 = white and 2 = dark.
		Page dark = savePage(2);
		Page white = savePage(0);
		PagesActivity pages = overview();
		pages.flowLayout.getChildAt(2).performClick();
		AppDriver editor = new AppDriver(shadowOf(pages).getNextStartedActivity());
		assertEquals(dark.id, editor.frame.currentPage.id);
		assertEquals(Color.RED, editor.pixel(140, 100));
		assertEquals(Color.DKGRAY, editor.pixel(140, 300));
		// The editor is left before the overview is used again.
		editor.leave();

		choose(pages, 1, R.id.page_open);
		Intent intent = shadowOf(pages).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// The open action writes the chosen id under "currentId" in the "pages" preferences, the
		// key loadCurrentPage reads, as the last test shows.
		assertEquals(white.id, context.getSharedPreferences("pages", 0).getInt("currentId", -1));
	}

	@Test
	public void shareWritesThePageOnItsPaperToTheCacheAndSendsIt() throws IOException {
		savePage(2);
		PagesActivity pages = overview();
		// With one saved page, child 1 is that page.
		choose(pages, 1, R.id.page_share);

		File file = new File(context.getExternalCacheDir(), "toshare.png");
		Bitmap shared = BitmapFactory.decodeFile(file.getPath());
		assertColor(Color.RED, shared.getPixel(140, 100));
		assertColor(Color.DKGRAY, shared.getPixel(140, 300));
		Intent send = shadowOf(pages).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.parse("file://" + file), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// a page whose gallery paper file is gone is shared on plain paper
		savePage(2).setBackgroundType(9, 77L, context);
		// A new overview is needed so the grid holds the page just saved; being newest, it is
		// child 1.
		pages = overview();
		choose(pages, 1, R.id.page_share);
		// The same cache file is overwritten by the second share.
		assertColor(Color.WHITE, BitmapFactory.decodeFile(file.getPath()).getPixel(140, 300));
		assertEquals(Intent.ACTION_SEND, shadowOf(pages).getNextStartedActivity().getAction());
	}

	@Test
	public void exportPutsThePageOnItsPaperIntoTheGallery() throws IOException {
		savePage(1);
		PagesActivity pages = overview();
		// The shadow resolver records inserts and lets a test supply the stream an inserted URI
		// writes to.
		ShadowContentResolver resolver = shadowOf(pages.getContentResolver());
		// the first image inserted gets the id 1
		ByteArrayOutputStream gallery = new ByteArrayOutputStream();
		resolver.registerOutputStream(ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, 1), gallery);

		choose(pages, 1, R.id.page_export);

		assertEquals("Exported to gallery", ShadowToast.getTextOfLatestToast());
		// The export is JPEG, which is why the colours are compared with assertColor's tolerance.
		assertEquals("image/jpeg", resolver.getInsertStatements().get(0).getContentValues()
				.getAsString(Images.Media.MIME_TYPE));
		Bitmap exported = BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size());
		assertColor(Color.RED, exported.getPixel(140, 100));
		assertColor(Color.LTGRAY, exported.getPixel(140, 300));

		// a page whose gallery paper file is gone is exported on plain paper
		savePage(2).setBackgroundType(9, 77L, context);
		pages = overview();
		// reset drops the first export's bytes, and the second insert gets id 2, so that URI is
		// registered too.
		gallery.reset();
		resolver.registerOutputStream(ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, 2), gallery);
		choose(pages, 1, R.id.page_export);
		exported = BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size());
		assertColor(Color.RED, exported.getPixel(140, 100));
		assertColor(Color.WHITE, exported.getPixel(140, 300));
	}

	@Test
	public void deleteRemovesThePageWithItsFilesAndThumbnail() throws IOException {
		savePage(0);
		Page gone = savePage(2);
		// The page gets gallery paper with id 42 and a written "42.png", so delete must remove
		// that paper file as well.
		gone.setBackgroundType(9, 42L, context);
		Page.writePng(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "42.png", context);
		PagesActivity pages = overview();

		// Child 1 is the dark page, the newest.
		choose(pages, 1, R.id.page_delete);

		for (String name : new String[] { gone.id + "_strokes", gone.id + "_content.png",
				gone.id + "_thumbnail.png", "42.png" })
			assertFalse(name, context.getFileStreamPath(name).exists());
		// Only the new-page button and the white page remain.
		assertEquals(2, pages.flowLayout.getChildCount());
		assertEquals(Color.WHITE, imageOf(pages.flowLayout.getChildAt(1)).getPixel(5, 5));
	}

	@Test
	public void savedPageLoadsBackWithItsStrokesUndoStateAndPaper() throws IOException {
		Page page = savePage(2);
		// No 1234.png is written; the test checks only that type and id survive save and load.
		page.setBackgroundType(9, 1234L, context);
		StrokeStorage strokes = new StrokeStorage();
		page.loadStrokeStorage(context, strokes);
		PenSetting pen = new PenSetting();
		// A second two-event stroke is added with the default pen and then undone, so saving must
		// keep a stroke that is undone.
		strokes.addTouchEvent(new TouchEvent(10, 10, MotionEvent.ACTION_DOWN, 0, 1f), pen);
		strokes.addTouchEvent(new TouchEvent(20, 20, MotionEvent.ACTION_UP, 5, 1f), pen);
		strokes.undo();
		Bitmap undo = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		// One blue pixel marks the bitmap, which is passed as both images so the loaded content
		// can be traced to it.
		undo.setPixel(3, 4, Color.BLUE);
		Bitmap paper = Bitmap.createBitmap(WIDTH / 2, HEIGHT / 2, Bitmap.Config.ARGB_8888);
		page.save(undo, undo, strokes, paper, context);

		Page loaded = Page.loadCurrentPage(context);
		assertEquals(page.id, loaded.id);
		assertEquals(9, loaded.backgroundType);
		assertEquals(1234L, loaded.backgroundID);
		StrokeStorage back = new StrokeStorage();
		loaded.loadStrokeStorage(context, back);
		assertEquals(2, back.strokes.size());
		assertEquals(0, back.currentStroke);
		// After loading, undoStrokeIndex is -1 even though the undo above happened before saving.
		assertEquals(-1, back.undoStrokeIndex);
		assertEquals(1, back.strokes.get(1).status);
		// Only whether the first segment is empty is compared, not its points.
		assertEquals(strokes.strokes.get(0).segments.get(0).isEmpty(), back.strokes.get(0).segments.get(0).isEmpty());
		Bitmap content = loaded.getContent(context, true);
		// getContent with true is expected to return a mutable bitmap the editor can draw on.
		assertTrue(content.isMutable());
		assertEquals(Color.BLUE, content.getPixel(3, 4));
	}

	@Test
	public void idsStayUniqueAfterADeleteAndARestart() throws IOException {
		assertTrue(Page.loadList(context).isEmpty());
		Page first = savePage(0);
		// The deleted page's id must not be handed out again.
		Page.deletePage(first.id, context);
		Page unsaved = Page.newPage(context);
		// a new page is written only when it is saved
		assertTrue(Page.loadList(context).isEmpty());
		// Ids keep rising after a delete; they are not reused.
		assertTrue(unsaved.id > first.id);
		// the counter is kept in the preferences, so a restarted app goes on from it
		assertTrue(Page.newPage(RuntimeEnvironment.getApplication()).id > unsaved.id);
		context.getSharedPreferences("pages", 0).edit().putInt("currentId", unsaved.id).commit();
		// currentId points to a page that was never saved, so loading it gives null rather than a
		// new page.
		assertNull(Page.loadCurrentPage(context));
	}
}
