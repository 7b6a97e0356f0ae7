/*
 * Supplies ViewPager pages that each show one image file, from a list of paths, in a zoomable
 * GestureImageView. change must be called before the pager asks for the count, since the list is
 * null until then. Each page's view also serves as its key object.
 */
package net.fenbero.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.polites.android.GestureImageView;

import java.util.List;

public class MultiImgsViewPagerAdapter extends PagerAdapter {

	private List<String> imgPaths;
	private Context mContext;

	public MultiImgsViewPagerAdapter(Context cx) {
		// The application context is kept, so pages do not hold the caller's context.
		mContext = cx.getApplicationContext();
	}

	public void change(List<String> paths) {
		this.imgPaths = paths;
	}

	@Override
	public int getCount() {
		return imgPaths.size();
	}

	@Override
	public GestureImageView instantiateItem(ViewGroup container, int position) {
		GestureImageView giv = new GestureImageView(mContext);
		try {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
			// The whole file is decoded at full size; an OutOfMemoryError is caught, and the page
			// is added without an image.
			Bitmap bm = BitmapFactory.decodeFile(imgPaths.get(position));
			giv.setImageBitmap(bm);
			giv.setLayoutParams(params);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		container.addView(giv, 0);
		return giv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		// The key returned by instantiateItem is the view itself, so identity decides the match.
		return view == ((View) obj);
	}

}
