package net.fenbero.app.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shrinks images to fit within a box, keeping the aspect ratio, and saves them as JPEG.
 */
public class ImageHelper {

	/**
	 * Scales the picture at path in place.
	 */
	public static void scalePicture(String path, int maxWidth, int maxHeight) {
		scalePicture(path, maxWidth, maxHeight, path);
	}

	/**
	 * Writes a scaled JPEG copy of srcPath to newPath; srcPath is left as it is.
	 */
	public static void scalePicture(String srcPath, int maxWidth, int maxHeight, String newPath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			Logger.i("test", "not an image: " + srcPath);
			return;
		}
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= maxWidth
				|| options.outHeight / (sampleSize * 2) >= maxHeight) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		if (bitmap == null) {
			return;
		}
		try {
			zoomBitmapToNewFile(bitmap, maxWidth, maxHeight, newPath);
		} catch (IOException e) {
			Logger.i("test", "fail to save scaled image: " + e.getMessage());
		}
		bitmap.recycle();
	}

	/**
	 * Saves bitmap, shrunk to fit within maxWidth x maxHeight, as a JPEG at newPath; bitmap itself
	 * is neither changed nor recycled.
	 */
	public static void zoomBitmapToNewFile(Bitmap bitmap, int maxWidth, int maxHeight, String newPath)
			throws IOException {
		Bitmap scaled = bitmap;
		float scale = Math.min((float) maxWidth / bitmap.getWidth(),
				(float) maxHeight / bitmap.getHeight());
		if (scale < 1) {
			scaled = Bitmap.createScaledBitmap(bitmap,
					Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		}
		FileOutputStream out = new FileOutputStream(newPath);
		try {
			scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
		} finally {
			out.close();
			if (scaled != bitmap) {
				scaled.recycle();
			}
		}
	}
}
