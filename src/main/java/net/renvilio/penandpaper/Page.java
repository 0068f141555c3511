package net.renvilio.penandpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import net.renvilio.penandpaper.logging.LevelLog;
import net.renvilio.penandpaper.touch.StrokeStorage;

/**
 * A page of the notebook. Its paper and the ids are kept in the "pages" preferences; its strokes,
 * its baked ink (content) and its thumbnail in the app's private files. A page is saved once its
 * strokes file exists.
 */
public class Page {
	private static final String STROKES = "_strokes";
	private static final String CONTENT = "_content.png";
	private static final String THUMBNAIL = "_thumbnail.png";
	private static final String BACKGROUND_TYPE = "_backgroundType";
	private static final String BACKGROUND_ID = "_backgroundID";

	public int id;
	/**
	 * Index into PenSetting.PAPER_TYPES, 9 for a gallery image. 3, the lined paper, is
	 * PenSetting's default.
	 */
	public int backgroundType = 3;
	/**
	 * The gallery image is the private file "<backgroundID>.png".
	 */
	public long backgroundID;
	private Bitmap thumbnail;

	private Page(int id) {
		this.id = id;
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("pages", Context.MODE_PRIVATE);
	}

	/**
	 * Takes the next id from a counter kept in the preferences, so no id is given twice. The page
	 * itself is written only when it is saved.
	 */
	public static Page newPage(Context context) {
		SharedPreferences prefs = getPrefs(context);
		int id = prefs.getInt("lastId", 0) + 1;
		prefs.edit().putInt("lastId", id).commit();
		return new Page(id);
	}

	/**
	 * Writes the paper, the strokes, the baked ink and a thumbnail of the paper under the drawing,
	 * and makes this page the current one.
	 */
	public void save(Bitmap drawing, Bitmap undo, StrokeStorage strokeStorage, Bitmap background,
			Context context) throws IOException {
		strokeStorage.save(id, context);
		writePng(undo, id + CONTENT, context);

		int width = Math.min(256, drawing.getWidth() / 4);
		int height = Math.round((float) width / drawing.getWidth() * drawing.getHeight());
		Bitmap thumb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(thumb);
		Rect outline = new Rect(0, 0, width, height);
		canvas.drawBitmap(background, new Rect(0, 0, background.getWidth(), background.getHeight()),
				outline, null);
		canvas.drawBitmap(drawing, new Rect(0, 0, drawing.getWidth(), drawing.getHeight()),
				outline, null);
		writePng(thumb, id + THUMBNAIL, context);
		thumb.recycle();
		recycleThumbnail();

		getPrefs(context).edit()
				.putInt(id + BACKGROUND_TYPE, backgroundType)
				.putLong(id + BACKGROUND_ID, backgroundID)
				.putInt("currentId", id)
				.commit();
	}

	static void writePng(Bitmap bitmap, String fileName, Context context) throws IOException {
		FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	public static Page loadPage(int id, Context context) throws FileNotFoundException {
		if (!context.getFileStreamPath(id + STROKES).exists())
			throw new FileNotFoundException("page " + id + " was never saved");
		SharedPreferences prefs = getPrefs(context);
		Page page = new Page(id);
		page.backgroundType = prefs.getInt(id + BACKGROUND_TYPE, page.backgroundType);
		page.backgroundID = prefs.getLong(id + BACKGROUND_ID, 0);
		return page;
	}

	/**
	 * The page whose id is "currentId", or null where it was never saved.
	 */
	public static Page loadCurrentPage(Context context) {
		try {
			return loadPage(getPrefs(context).getInt("currentId", -1), context);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	public void loadStrokeStorage(Context context, StrokeStorage strokeStorage) throws IOException {
		strokeStorage.load(id, context);
	}

	public Bitmap getContent(Context context, boolean mutable) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = mutable;
		return BitmapFactory.decodeFile(context.getFileStreamPath(id + CONTENT).getPath(), options);
	}

	/**
	 * Every saved page, oldest first.
	 */
	public static ArrayList<Page> loadList(Context context) throws FileNotFoundException {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (String name : context.fileList()) {
			if (name.endsWith(STROKES))
				ids.add(Integer.parseInt(name.substring(0, name.length() - STROKES.length())));
		}
		Collections.sort(ids);
		ArrayList<Page> pages = new ArrayList<Page>();
		for (int id : ids) {
			pages.add(loadPage(id, context));
		}
		return pages;
	}

	public Bitmap getThumbnail(Context context) {
		if (thumbnail == null)
			thumbnail = BitmapFactory.decodeFile(context.getFileStreamPath(id + THUMBNAIL).getPath());
		return thumbnail;
	}

	public void recycleThumbnail() {
		if (thumbnail != null) {
			thumbnail.recycle();
			thumbnail = null;
		}
	}

	/**
	 * Removes every file of the page, its gallery paper too.
	 */
	public static void deletePage(int id, Context context) {
		SharedPreferences prefs = getPrefs(context);
		if (prefs.getInt(id + BACKGROUND_TYPE, 3) == 9)
			context.deleteFile(prefs.getLong(id + BACKGROUND_ID, 0) + ".png");
		context.deleteFile(id + STROKES);
		context.deleteFile(id + CONTENT);
		context.deleteFile(id + THUMBNAIL);
		prefs.edit().remove(id + BACKGROUND_TYPE).remove(id + BACKGROUND_ID).commit();
		LevelLog.log(LevelLog.DELETE_PAGE, id);
	}

	public void setBackgroundType(int type, long backgroundID, Context context) {
		this.backgroundType = type;
		this.backgroundID = backgroundID;
		getPrefs(context).edit()
				.putInt(id + BACKGROUND_TYPE, type)
				.putLong(id + BACKGROUND_ID, backgroundID)
				.commit();
	}
}
