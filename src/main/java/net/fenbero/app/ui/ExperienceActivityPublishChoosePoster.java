/*
 * A picker screen that either starts the camera, writing to a path from StringsHelper, or opens
 * PhotoAlbums marked as coming from activity publishing. A camera shot is scaled in place before
 * its path is returned, while the album screen's result intent is passed through as it is. The
 * screen finishes on any touch that reaches it and after any result.
 */
package net.fenbero.app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

import net.fenbero.app.AppConfig;
import net.fenbero.app.R;
import net.fenbero.app.common.ImageHelper;
import net.fenbero.app.common.StringsHelper;

/**
 * 选择活动海报: from the camera or the app's album screen; returns "imagePath", a scaled copy
 * that the publish screen may delete.
 */
public class ExperienceActivityPublishChoosePoster extends BaseActivity {
	private static final int PHOTO_GRAPH = 1;
	private static final int PHOTO_ALBUM = 2;
	/**
	 * Set by takePhotoClick and read back when the camera returns with PHOTO_GRAPH.
	 */
	private String takePhotoPath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.experience_activity_choose_poster);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	public void takePhotoClick(View v) {
		takePhotoPath = StringsHelper.generateActivityPath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera write the full image to this file, so its result carries
		// no data and the path is taken from the field.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(takePhotoPath)));
		startActivityForResult(intent, PHOTO_GRAPH);
	}

	/**
	 * The album screens write a scaled copy and hand its path back as "imagePath".
	 */
	public void fromAlbumClick(View v) {
		Intent intent = new Intent();
		intent.setClass(this, PhotoAlbums.class);
		intent.putExtra(PhotoAlbums.INTENT_FROM_TYPE_KEY, PhotoAlbums.TYPE_FROM_ACTIVITY_PUBLISH);
		startActivityForResult(intent, PHOTO_ALBUM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The path stays the same after scaling. ImageHelper returns without writing if the file
		// does not decode as an image.
		if (resultCode == RESULT_OK && requestCode == PHOTO_GRAPH) {
			// 将照片缩放到500*500以内
			ImageHelper.scalePicture(takePhotoPath, AppConfig.MID_IMAGE_SIZE, AppConfig.MID_IMAGE_SIZE);
			Intent result = new Intent();
			result.putExtra("imagePath", takePhotoPath);
			setResult(RESULT_OK, result);
		} else if (resultCode == RESULT_OK && requestCode == PHOTO_ALBUM) {
			setResult(RESULT_OK, data);
		}
		// Runs for every result; on cancel no result was set, so the caller sees RESULT_CANCELED.
		finish();
	}
}
