package net.renvilio.penandpaper.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore.Images;

import java.io.OutputStream;

/**
 * Puts images into the gallery (MediaStore).
 */
public class GalleryStore {

	/**
	 * Inserts the bitmap as a JPEG and returns its Uri as a string, or null where it fails.
	 */
	public static String insertImage(ContentResolver cr, Bitmap source, String title,
			String description) {
		ContentValues values = new ContentValues();
		values.put(Images.Media.TITLE, title);
		values.put(Images.Media.DESCRIPTION, description);
		values.put(Images.Media.MIME_TYPE, "image/jpeg");

		Uri url = null;
		try {
			url = cr.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
			OutputStream out = cr.openOutputStream(url);
			try {
				source.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (url != null) {
				cr.delete(url, null, null);
				url = null;
			}
		}
		return url != null ? url.toString() : null;
	}
}
