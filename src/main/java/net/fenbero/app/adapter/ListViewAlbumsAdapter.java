/*
 * Fills the album list's rows. A new row view is inflated only when the list has none to recycle,
 * and its three child views are cached in a ListItemView tag. On every bind, the cover's mini
 * thumbnail is read from the media store by the album's cover id, then the name and count are set.
 * Items are the PhotoAlbum objects themselves, and ids are positions.
 */
package net.fenbero.app.adapter;

import android.content.Context;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.fenbero.app.R;
import net.fenbero.app.bean.PhotoAlbum;

/**
 * Rows of the album list: cover thumbnail, album name and image count. Rows take no clicks of
 * their own, so the list's item click gets them.
 */
public class ListViewAlbumsAdapter extends DDBaseAdapter {
	private List<PhotoAlbum> albums;
	private Context context;
	private LayoutInflater inflater;

	public ListViewAlbumsAdapter(List<PhotoAlbum> albums, Context context) {
		this.albums = albums;
		this.context = context;
		// Built once from the context and shared by every row the adapter inflates.
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return albums.size();
	}

	@Override
	public Object getItem(int position) {
		return albums.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it follows the row's place in the list rather than the
		// album.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView;
		// Inflating with parent but attachToRoot false gives the row the list's layout params
		// without adding it; the ListView adds it.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.photo_albums_item, parent, false);
			listItemView = new ListItemView();
			listItemView.cover = (ImageView) convertView.findViewById(R.id.album_cover);
			listItemView.name = (TextView) convertView.findViewById(R.id.album_name);
			listItemView.count = (TextView) convertView.findViewById(R.id.photo_num);
			convertView.setTag(listItemView);
		} else {
			// A recycled row already carries its holder, so no findViewById runs on rebinding.
			listItemView = (ListItemView) convertView.getTag();
		}
		PhotoAlbum album = albums.get(position);
		// The cover is fetched by the image's media-store _ID on every bind, recycled rows
		// included. MINI_KIND asks for the small thumbnail, and null options use the defaults.
		listItemView.cover.setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(
				context.getContentResolver(), album.getCoverPhotoId(),
				MediaStore.Images.Thumbnails.MINI_KIND, null));
		listItemView.name.setText(album.getName());
		// count is a String, so setText shows it as text instead of reading it as a string
		// resource id, as an int would be.
		listItemView.count.setText(album.getCount());
		return convertView;
	}

	static class ListItemView {
		public ImageView cover;
		public TextView name;
		public TextView count;
	}
}
