/*
 * A grid cell view that inflates photo_album_item into itself and keeps its thumbnail and
 * selection-mark views, so callers can set the bitmap and show or hide the mark.
 */
package net.fenbero.app.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.fenbero.app.R;

/**
 * A cell of the album grid (layout photo_album_item): the thumbnail and the selected mark.
 */
public class PhotoAlbumGridItem extends RelativeLayout {
	private ImageView imageView;
	private ImageView selectedTip;

	public PhotoAlbumGridItem(Context context) {
		super(context);
		// Passing this as the root attaches the inflated children to this layout, which is what
		// lets the findViewById calls below find them.
		LayoutInflater.from(context).inflate(R.layout.photo_album_item, this);
		imageView = (ImageView) findViewById(R.id.photo_img_view);
		selectedTip = (ImageView) findViewById(R.id.photo_select);
	}

	public void SetBitmap(Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
	}

	public View getSelectedTip() {
		return selectedTip;
	}
}
