/*
 * Turns a camera shot or a gallery pick into the user's avatar file. The camera writes a
 * timestamped JPEG under APP_IMAGE_AVATAR_ROOT. The gallery answers with a content Uri, whose DATA
 * column gives the file path. Either path is scaled into a file named from the current userId, and
 * the result intent returns that path.
 */
package net.fenbero.app.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.Calendar;

import net.fenbero.app.AppConfig;
import net.fenbero.app.R;
import net.fenbero.app.common.ImageHelper;
import net.fenbero.app.common.StringsHelper;

/**
 * 选择头像: a photo from the camera or the gallery, returned as "avatar", a JPEG within
 * MID_IMAGE_SIZE; a camera shot also returns its raw file as "localTmpAvatar" to be deleted.
 */
public class MeProfileAvatar extends BaseActivity {
	private static final int PHOTO_GRAPH = 1;
	private static final int PHOTO_ALBUM = 2;
	private String takePhotoPath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_profile_avatar);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	public void takePhotoClick(View v) {
		File dir = new File(AppConfig.APP_IMAGE_AVATAR_ROOT);
		// mkdirs creates any missing parent folders, so the camera has somewhere to write.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Named by the current time in milliseconds, so names only collide for two shots in the
		// same millisecond.
		takePhotoPath = dir.getAbsolutePath() + "/" + Calendar.getInstance().getTimeInMillis() + ".jpg";
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(takePhotoPath)));
		startActivityForResult(intent, PHOTO_GRAPH);
	}

	public void fromAlbumClick(View v) {
		// ACTION_PICK on the external images table answers with the content Uri of the chosen row.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, PHOTO_ALBUM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String photoPath = null;
		if (resultCode == RESULT_OK && requestCode == PHOTO_GRAPH) {
			photoPath = takePhotoPath;
		} else if (resultCode == RESULT_OK && requestCode == PHOTO_ALBUM
				&& data != null && data.getData() != null) {
			// 从媒体库读出所选图片的路径
			Cursor cursor = getContentResolver().query(data.getData(),
					new String[] {MediaStore.Images.Media.DATA}, null, null, null);
			// A null or empty cursor leaves photoPath null, so no result is set and the screen
			// finishes as canceled.
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					photoPath = cursor.getString(0);
				}
				cursor.close();
			}
		}
		if (photoPath != null) {
			// 头像缩放到500*500以内, 存为当前用户的头像文件
			String avatarPath = StringsHelper.generatePhotoPath((Integer) AppConfig.userInfo.get("userId"));
			ImageHelper.scalePicture(photoPath, AppConfig.MID_IMAGE_SIZE, AppConfig.MID_IMAGE_SIZE,
					avatarPath);
			Intent result = new Intent();
			result.putExtra("avatar", avatarPath);
			// Only the camera's raw file is reported for removal; a gallery file is left alone.
			if (requestCode == PHOTO_GRAPH) {
				result.putExtra("localTmpAvatar", takePhotoPath);
			}
			setResult(RESULT_OK, result);
		}
		// Finishes after every result, including a cancel or a failed lookup.
		finish();
	}
}
