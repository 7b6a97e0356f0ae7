package net.fenbero.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaStore;

/** The phone's media store and camera, as the host hands them to the app in the tests. */
public class HostMedia extends ContentProvider {
	private static final List<File> images = new ArrayList<File>();

	public static void install() {
		// The list is cleared on each install so ids start again at 1 and no image from an earlier
		// test is handed out.
		images.clear();
		Robolectric.setupContentProvider(HostMedia.class, MediaStore.AUTHORITY);
		// the media store's thumbnails (the legacy graphics here can't decode them from the provider's files)
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
	}

	/** A photo in the gallery; its content Uri is what a picker hands back. */
	public static Uri addImage(String name) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name + ".jpg");
		writeJpeg(file);
		images.add(file);
		// The id is the image's 1-based position, so the first image added is …/media/1. query and
		// openFile map it back.
		return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + images.size());
	}

	/** What the camera does with a capture intent: it writes the photo where EXTRA_OUTPUT says. */
	public static File takePhoto(Intent capture) throws Exception {
		// The output Uri must be a file Uri, because its path is used as a file path.
		File file = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		writeJpeg(file);
		return file;
	}

	private static void writeJpeg(File file) throws Exception {
		// Parent folders are made first. The photo is an 800×600 blue JPEG at quality 90.
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(projection);
		for (int i = 0; i < images.size(); i++) {
			// A numeric last segment asks for one image; anything else lists all. A projection
			// must be given, since its length sizes each row.
			if (uri.getLastPathSegment().matches("\\d+") && !uri.getLastPathSegment().equals("" + (i + 1))) {
				continue;
			}
			Object[] row = new Object[projection.length];
			for (int c = 0; c < projection.length; c++) {
				String column = projection[c];
				// Every image sits in one album, bucket 1 named Camera. Columns not listed here
				// read null.
				row[c] = column.equals("_id") ? (Object) (i + 1) : column.equals("_data") ? images.get(i).getPath()
						: column.equals("_display_name") ? images.get(i).getName() : column.equals("bucket_id") ? (Object) 1
						: column.equals("bucket_display_name") ? "Camera" : null;
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		try {
			// Id N opens the N-th image read-only. A non-numeric or unknown id ends as
			// IllegalArgumentException.
			return ParcelFileDescriptor.open(images.get(Integer.parseInt(uri.getLastPathSegment()) - 1), ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The media scanner: a file Uri handed to another app stays a file Uri. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
		return out;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
