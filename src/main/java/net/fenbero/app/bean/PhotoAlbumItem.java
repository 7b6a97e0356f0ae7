package net.fenbero.app.bean;

import java.io.Serializable;

/**
 * One image of a PhotoAlbum: its media-store _ID and whether the user selected it.
 */
public class PhotoAlbumItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private int photoID;
	private boolean select;

	public PhotoAlbumItem(int photoID) {
		this.photoID = photoID;
	}

	public int getPhotoID() {
		return photoID;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
