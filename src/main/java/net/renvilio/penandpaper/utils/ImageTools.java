package net.renvilio.penandpaper.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images at the largest power-of-two sample size that keeps them at least the requested
 * size, then scales them to exactly that size, which the callers draw by.
 */
public class ImageTools {

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
			int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return scale(BitmapFactory.decodeResource(res, resId, options), reqWidth, reqHeight);
	}

	/**
	 * Reads a file from the app's private files; a missing file throws FileNotFoundException.
	 */
	public static Bitmap decodeSampledBitmapFromMyFile(String fileName, int reqWidth,
			int reqHeight, Context context) throws FileNotFoundException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decodeFile(fileName, options, context);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return scale(decodeFile(fileName, options, context), reqWidth, reqHeight);
	}

	private static Bitmap scale(Bitmap sampled, int reqWidth, int reqHeight) {
		Bitmap bitmap = Bitmap.createScaledBitmap(sampled, reqWidth, reqHeight, true);
		if (bitmap != sampled)
			sampled.recycle();
		return bitmap;
	}

	private static Bitmap decodeFile(String fileName, BitmapFactory.Options options,
			Context context) throws FileNotFoundException {
		InputStream in = context.openFileInput(fileName);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
			int reqHeight) {
		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
