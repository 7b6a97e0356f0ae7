/*
 * Supplies a photo grid from one PhotoAlbum: getCount and getItem read the album's photo list by
 * position, and getView creates or recycles a PhotoAlbumGridItem, loads the photo's mini thumbnail
 * from MediaStore by its photo id, and shows the selected tip when that photo is selected.
 */
package net.fenbero.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import net.fenbero.app.bean.PhotoAlbum;
import net.fenbero.app.bean.PhotoAlbumGridItem;
import net.fenbero.app.bean.PhotoAlbumItem;

public class PhotoAlbumAdapter extends BaseAdapter {
	private PhotoAlbum album;
	private LayoutInflater inflater;
	private Context context;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PhotoAlbumGridItem view;
		if(convertView == null){
			view = new PhotoAlbumGridItem(context);
			// New cells ask to fill the space the grid gives them in both directions.
			view.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.MATCH_PARENT));
		} else{
			view = (PhotoAlbumGridItem) convertView;
			//复用的视图先隐藏选中标记
			view.getSelectedTip().setVisibility(View.GONE);
		}
		// The thumbnail is fetched on every getView call, recycled cells included, because a
		// recycled cell may have shown another photo.
		Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(
				context.getContentResolver(),
				album.getPhotoList().get(position).getPhotoID(),
				MediaStore.Images.Thumbnails.MINI_KIND, null);
		view.SetBitmap(bitmap);
		// Only the visible case is set here; the reset above covers recycled cells whose photo is
		// not selected.
		if (album.getPhotoList().get(position).isSelect())
			view.getSelectedTip().setVisibility(View.VISIBLE);
		return view;
	}	
	/**
	 * Position indexes the album's photo list directly, so that list must not change without a
	 * notifyDataSetChanged call.
	 */
	public PhotoAlbumAdapter(Context context, PhotoAlbum photoAlbum){
		this.context = context;
		this.album = photoAlbum;
		inflater = LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		return album.getPhotoList().size();
	}

	@Override
	public Object getItem(int position) {
		return album.getPhotoList().get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever the photo list changes.
		return position;
	}
}
