/*
 * Shows the photos of one album passed in by PhotoAlbums, lets the user tick them in a grid, and
 * turns each tick into a file path by looking the photo's id up in MediaStore. Once a path is
 * added, okSelect scales the picked images into a dated folder and passes the new paths on by
 * from-type: as a list to CirclePostImages or the auth step screen, or as an "imagePath" result
 * for the publish flow. The album's select flags, chooseNum and selectedImagePaths form the shared
 * selection state.
 */
package net.fenbero.app.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.fenbero.app.AppConfig;
import net.fenbero.app.R;
import net.fenbero.app.adapter.PhotoAlbumAdapter;
import net.fenbero.app.bean.PhotoAlbum;
import net.fenbero.app.bean.PhotoAlbumItem;
import net.fenbero.app.common.ImageHelper;
import net.fenbero.app.common.Logger;

/**
 * 选择相册中的图片 
 */
public class PhotoAlbumActivity extends BaseActivity {
	private GridView gv;
	private PhotoAlbum album;
	private PhotoAlbumAdapter adapter;
	private TextView tv;
	private BitmapUtils bitmapUtils;
	private List<ImageView> selectedImgViews;
	/**
	 * Starts as the number of album items already flagged selected when the screen opens, and is
	 * checked against _imageNumLimit before a new path is added.
	 */
	private int chooseNum = 0;
	private List<String> selectedImagePaths = new ArrayList<String>();
	private String _fromType;
	private int _imageNumLimit = 1;
	public static final String IMAGES_PATH_KEY = "IMAGES_PATH_KEY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.photo_album);

		// Both extras are required: getExtras() is read without a null check, and _fromType is
		// later compared with equals.
		album = (PhotoAlbum) getIntent().getExtras().get(
				PhotoAlbums.INTENT_IMAGE_ALBUM);
		_fromType = getIntent().getStringExtra(
				PhotoAlbums.INTENT_FROM_TYPE_KEY);

		for (int i = 0; i < album.getPhotoList().size(); i++) {
			if (album.getPhotoList().get(i).isSelect())
				chooseNum++;
		}

		gv = (GridView) findViewById(R.id.photo_gridview);
		adapter = new PhotoAlbumAdapter(PhotoAlbumActivity.this, album);
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(gvItemClickListener);
		bitmapUtils = new BitmapUtils(this);
		selectedImgViews = new ArrayList<ImageView>();
	}

	private AdapterView.OnItemClickListener gvItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Logger.i("test", "current position : " + position);
			final Uri originalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			Logger.i("test", originalUri.toString());
			final int clickedImageId = album.getPhotoList().get(position)
					.getPhotoID();
			String[] proj = { MediaStore.Images.Media.DATA,
					MediaStore.Images.ImageColumns._ID };

			// 获得用户选择的图片的索引值
			Cursor cursor = managedQuery(originalUri, proj, null, null, null);
			// Walks every image row from last to first, comparing its _ID column (index 1) with
			// the tapped photo's id to find its DATA path (index 0).
			cursor.moveToLast();
			ImageView selectFlag = (ImageView) view
					.findViewById(R.id.photo_select);
			if (album.getPhotoList().get(position).isSelect()) {
				selectFlag.setVisibility(View.GONE);
				album.getPhotoList().get(position).setSelect(false);
			} else {
				selectFlag.setVisibility(View.VISIBLE);
				album.getPhotoList().get(position).setSelect(true);
			}
			do {
				int origId = cursor.getInt(1);
				if (origId == clickedImageId) {
					String path = cursor.getString(0);
					// Tapping a photo whose path is already listed removes it; otherwise the path
					// is added only while chooseNum is under the limit.
					if (selectedImagePaths.contains(path)) {
						selectedImagePaths.remove(path);
					} else {
						if(chooseNum >= _imageNumLimit) {
							Toast toast = Toast.makeText(getApplicationContext(),
									"最多选择" + _imageNumLimit + "张照片",
									Toast.LENGTH_SHORT);
							toast.show();
							return;
						} else {
							selectedImagePaths.add(path);
							// okSelect runs as soon as one path is added, and ends in finish() on
							// both of its routes.
							okSelect();
						}
					}
				}
			} while (cursor.moveToPrevious());
			cursor.close();

		}
	};

	/**
	 * 点击返回
	 * 
	 * @param v
	 */
	public void clickBackward(View v) {
		finish();
	}

	/**
	 * 点击保存
	 */
	private void okSelect() {
		// Builds the target folder as root + yyyy-MM-dd and a millisecond-timestamp file name; the
		// auth and publish flows use the activity root, all others the circle root.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String dateString = formatter.format(new Date());
		String phothName = Calendar.getInstance().getTimeInMillis() + ".jpg";
		
		String imageSaveRoot = AppConfig.APP_IMAGE_CIRCLE_ROOT;
		if(_fromType.equals(PhotoAlbums.TYPE_FROM_ACTIVITY_AUTH)) {
			imageSaveRoot = AppConfig.APP_IMAGE_ACTIVITY_ROOT;
		} else if(_fromType.equals(PhotoAlbums.TYPE_FROM_ACTIVITY_PUBLISH)) {
		    imageSaveRoot = AppConfig.APP_IMAGE_ACTIVITY_ROOT;
		}
		String newPhotoDir = imageSaveRoot + dateString;
		File dir = new File(newPhotoDir);
		if (!dir.exists())
			dir.mkdirs();

		for(int i = 0; i < selectedImagePaths.size(); i++) {
		    // The index prefix keeps several copies from colliding, e.g. the first image becomes
		    // <folder>/0_<millis>.jpg; each list entry is then replaced by its scaled copy's path,
		    // so receivers get the copies, not the originals.
		    String newFilepath = newPhotoDir + "/" + i + "_" + phothName;
            ImageHelper.scalePicture(selectedImagePaths.get(i), AppConfig.MID_IMAGE_SIZE, AppConfig.MID_IMAGE_SIZE,
                    newFilepath);
		    selectedImagePaths.set(i, newFilepath);
		}
		Intent intent = new Intent();
		if(_fromType.equals(PhotoAlbums.TYPE_FROM_CIRCLE)) {
			intent.setClass(this, CirclePostImages.class);
		} else if(_fromType.equals(PhotoAlbums.TYPE_FROM_ACTIVITY_AUTH)) {
			intent.setClass(this, ExperienceActivityAuthApplyStep2.class);
		} else if(_fromType.equals(PhotoAlbums.TYPE_FROM_ACTIVITY_PUBLISH)) {
			Intent data = new Intent();
            // The publish flow returns only the first scaled path to the caller that started it
            // for a result, skipping the list hand-off below.
            data.putExtra("imagePath", selectedImagePaths.get(0));
            setResult(RESULT_OK, data);
            Logger.i("test", "get the image path: " + selectedImagePaths.get(0));
            finish();
            return;
		}
        Bundle imagePathsBudle = new Bundle();  
        imagePathsBudle.putSerializable(IMAGES_PATH_KEY, (Serializable)selectedImagePaths);  
        intent.putExtras(imagePathsBudle);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Finishes whenever the screen stops being visible, so leaving it, even for another app,
		// discards it instead of keeping it in the back stack.
		this.finish();
	}

}
