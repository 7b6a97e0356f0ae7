package net.fenbero.app.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A media-store image bucket: its name, the _ID of its cover image, its image count and images.
 */
public class PhotoAlbum implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private int coverPhotoId;
	private String count;
	private List<PhotoAlbumItem> photoList = new ArrayList<PhotoAlbumItem>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCoverPhotoId() {
		return coverPhotoId;
	}

	public void setCoverPhotoId(int coverPhotoId) {
		this.coverPhotoId = coverPhotoId;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public List<PhotoAlbumItem> getPhotoList() {
		return photoList;
	}
}
