/*
 * Groups all external-storage images into albums by MediaStore bucket, lists the largest album
 * first, and lets the user open one in PhotoAlbumActivity or take a new photo with the camera. The
 * from-type extra steers the flow: for publish the camera button is hidden and the picker is
 * started for a result that onActivityResult relays to this screen's caller; otherwise the picker
 * replaces this screen. A camera shot is written to takePhotoPath, scaled, and sent on as a
 * one-item list under PhotoAlbumActivity.IMAGES_PATH_KEY.
 */
package net.fenbero.app.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fenbero.app.AppConfig;
import net.fenbero.app.R;
import net.fenbero.app.adapter.ListViewAlbumsAdapter;
import net.fenbero.app.bean.PhotoAlbum;
import net.fenbero.app.bean.PhotoAlbumItem;
import net.fenbero.app.common.ImageHelper;

/**
 * 选择相册
 */
public class PhotoAlbums extends BaseActivity {
	private List<PhotoAlbum> albumList;
	private GridView albumGV;
	private ListView albumsListView;
	private Button takePhotoBtn;
	/**
	 * Request code for the picker in the publish flow; it differs from CIRCLE_PHOTO_GRAPH, the
	 * camera's code, which onActivityResult checks first.
	 */
	private int PUBLISH_ACTIVITY_REQUEST_CODE = 2;
	
	public static final String TYPE_FROM_CIRCLE = "net.fenbero.app.ui.circle";
	public static final String TYPE_FROM_ACTIVITY_AUTH = "net.fenbero.app.ui.activityAuth";
	public static final String TYPE_FROM_ACTIVITY_PUBLISH = "net.fenbero.app.ui.activityPublish";

	public static final String INTENT_FROM_TYPE_KEY = "net.fenbero.app.ui.photoAlbumsFrom";
	public static final String INTENT_IMAGE_ALBUM = "net.fenbero.app.ui.album";

	
	private String _fromType;
	private static final int CIRCLE_PHOTO_GRAPH = 1;
	/**
	 * Saved in onSaveInstanceState and restored in onCreate, because this activity may be
	 * recreated while the camera app is in front and the path would otherwise be empty on return.
	 */
	private String takePhotoPath = "";
	private List<String> imagePaths = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_albums);
		_fromType = getIntent().getStringExtra(INTENT_FROM_TYPE_KEY);
		if (savedInstanceState != null) {
			takePhotoPath = savedInstanceState.getString("takePhotoPath");
		}
		albumList = getPhotoAlbum();
		albumsListView = (ListView) findViewById(R.id.albums_listview);
		albumsListView.setAdapter(new ListViewAlbumsAdapter(albumList, this));
		albumsListView.setOnItemClickListener(albumClickListener);
		takePhotoBtn = (Button) findViewById(R.id.albums_take_photo);
		if (_fromType.equals(TYPE_FROM_ACTIVITY_PUBLISH)) {
			takePhotoBtn.setVisibility(View.GONE);
		}
	}

	AdapterView.OnItemClickListener albumClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(PhotoAlbums.this,
					PhotoAlbumActivity.class);
			intent.putExtra(INTENT_IMAGE_ALBUM, albumList.get(position));
			intent.putExtra(INTENT_FROM_TYPE_KEY, _fromType);
			if (_fromType.equals(TYPE_FROM_ACTIVITY_PUBLISH)) {
				startActivityForResult(intent, PUBLISH_ACTIVITY_REQUEST_CODE);
			} else {
				// Outside the publish flow the picker hands its result straight to the next
				// screen, so this one is closed.
				startActivity(intent);
				finish();
			}

		}

	};

	public void clickTakePhoto(View v) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The photo always goes under the circle root in a yyyy-MM-dd folder, whatever the
		// from-type, named by the current time in milliseconds; the same file is passed as
		// EXTRA_OUTPUT so the camera writes exactly to takePhotoPath.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String dateString = formatter.format(new Date());
		String imagePathDir = AppConfig.APP_IMAGE_CIRCLE_ROOT + dateString;
		File dir = new File(imagePathDir);
		if (!dir.exists())
			dir.mkdirs();
		String phothName = Calendar.getInstance().getTimeInMillis() + ".jpg";
		takePhotoPath = dir.getAbsolutePath() + "/" + phothName;
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(dir.getAbsolutePath(), phothName)));
		startActivityForResult(intent, CIRCLE_PHOTO_GRAPH);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("takePhotoPath", takePhotoPath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The camera's result (it wrote the file at EXTRA_OUTPUT, whatever intent it returns) or
		// a null data intent is handled here; otherwise data holds the path returned by
		// PhotoAlbumActivity and is passed up unchanged.
		if (requestCode == CIRCLE_PHOTO_GRAPH || data == null) {
			Log.i("test", "ok take photo" + requestCode);
			if (resultCode == RESULT_OK) {
				// This three-argument overload takes no output path, and takePhotoPath itself is
				// what is forwarded afterwards.
				ImageHelper.scalePicture(takePhotoPath,
						AppConfig.MID_IMAGE_SIZE, AppConfig.MID_IMAGE_SIZE);
				imagePaths.add(takePhotoPath);
				Intent intent = new Intent();
				if (_fromType.equals(TYPE_FROM_CIRCLE)) {
					intent.setClass(this, CirclePostImages.class);
				} else if (_fromType.equals(TYPE_FROM_ACTIVITY_AUTH)) {
					intent.setClass(this, ExperienceActivityAuthApplyStep2.class);
				}
				Bundle imagePathsBudle = new Bundle();
				imagePathsBudle.putSerializable(
						PhotoAlbumActivity.IMAGES_PATH_KEY,
						(Serializable) imagePaths);
				intent.putExtras(imagePathsBudle);
				startActivity(intent);
			}
			// This branch reports cancelled to the caller whether or not a photo was taken; a
			// successful shot has already been sent to the next screen.
			setResult(RESULT_CANCELED);
		} else {
			// For publish, the caller receives the picker's "imagePath" extra as this screen's own
			// result.
			setResult(RESULT_OK, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
		// The screen closes after every result, including a cancelled camera or picker.
		finish();
	}

	/**
	 * Column order is relied on: getPhotoAlbum reads _ID, BUCKET_ID and BUCKET_DISPLAY_NAME by
	 * indexes 3, 4 and 5.
	 */
	private static final String[] STORE_IMAGES = { MediaStore.Images.Media.DISPLAY_NAME, // 显示的名字
			MediaStore.Images.Media.LATITUDE, // 纬度
			MediaStore.Images.Media.LONGITUDE, // 经度
			MediaStore.Images.Media._ID, // ID
			MediaStore.Images.ImageColumns.BUCKET_ID,
			MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
	}; // 查询图片需要的数据列

	/**
	 * Walks images newest-row first so each album's cover (setCoverPhotoId) is the first image met for
	 * that bucket; count is kept as a string and parsed on every increment.
	 */
	private List<PhotoAlbum> getPhotoAlbum() {
		List<PhotoAlbum> albumList = new ArrayList<PhotoAlbum>();
		Cursor cursor = MediaStore.Images.Media.query(getContentResolver(),
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, STORE_IMAGES);
		Map<String, PhotoAlbum> countMap = new HashMap<String, PhotoAlbum>();

		// 把指针移到最后，以倒序的方式遍历
		if (cursor.moveToLast()) {
			do {
				String id = cursor.getString(3);
				String dir_id = cursor.getString(4);
				String dir = cursor.getString(5);

				// Albums are keyed by bucket id, not name, so two folders with the same display
				// name stay separate; e.g. three rows in one bucket give count "1", then "2", then
				// "3", and three items.
				if (!countMap.containsKey(dir_id)) {
					PhotoAlbum pa = new PhotoAlbum();
					pa.setName(dir);
					pa.setCoverPhotoId(Integer.parseInt(id));
					pa.setCount("1");
					pa.getPhotoList().add(new PhotoAlbumItem(Integer.valueOf(id)));
					countMap.put(dir_id, pa);
				} else {
					PhotoAlbum pa = countMap.get(dir_id);
					pa.setCount(String.valueOf(Integer.parseInt(pa.getCount()) + 1));
					pa.getPhotoList().add(new PhotoAlbumItem(Integer.valueOf(id)));
				}
			} while (cursor.moveToPrevious());
		}

		cursor.close();

		// HashMap order is arbitrary; only the sort below fixes the order, and albums with equal
		// counts end up in no fixed order.
		Iterator<String> it = countMap.keySet().iterator();
		while (it.hasNext()) {
			albumList.add(countMap.get(it.next()));
		}

		// 按图片数量排序，把图片最多的相册排在前面
		Comparator<PhotoAlbum> comp = new Comparator<PhotoAlbum>() {
			@Override
			public int compare(PhotoAlbum pa1, PhotoAlbum pa2) {
				// Sorts by count, descending: for counts 5 and 12 this returns 1, so the album
				// with 12 comes first.
				int i = 0;
				int a = Integer.parseInt(pa1.getCount());
				int b = Integer.parseInt(pa2.getCount());
				if (a < b)
					i = 1;
				else if (a == b)
					i = 0;
				else
					i = -1;
				return i;
			}
		};
		Collections.sort(albumList, comp);
		return albumList;
	}

    /**
     * 点击返回
     * 
     * @param v
     */
    public void clickBackward(View v) {
        finish();
    }
}
