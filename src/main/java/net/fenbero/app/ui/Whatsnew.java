/*
 * Builds the intro pager: one inflated page per NEW_FEATURE_IMAGES entry, then a final page. An
 * inline PagerAdapter shows these prebuilt views, and a row of dots follows the selected page. The
 * last page's button calls clickStart, which opens Login only when no token is held and then
 * closes this screen.
 */
package net.fenbero.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.fenbero.app.AppConfig;
import net.fenbero.app.R;

/**
 * 新功能介绍: image pages, then a last page whose button enters the app.
 */
public class Whatsnew extends BaseActivity {
	/**
	 * There are as many pages as this array's entries plus one. With two images that makes three,
	 * matching the three dot views page0 to page2.
	 */
	private static final int[] NEW_FEATURE_IMAGES = {R.drawable.whats_new_1, R.drawable.whats_new_2};
	private List<View> pages = new ArrayList<View>();
	private ImageView[] pageDots;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whatsnew_viewpager);

		LayoutInflater inflater = getLayoutInflater();
		for (int image : NEW_FEATURE_IMAGES) {
			// Inflated with no parent because the pager attaches each page itself in
			// instantiateItem.
			View page = inflater.inflate(R.layout.whats_new_item, null);
			((ImageView) page.findViewById(R.id.new_image_item)).setImageResource(image);
			pages.add(page);
		}
		// Appended after the image pages, so the page with the start button comes last.
		pages.add(inflater.inflate(R.layout.whats_new_item_last, null));
		pageDots = new ImageView[] {(ImageView) findViewById(R.id.page0),
				(ImageView) findViewById(R.id.page1), (ImageView) findViewById(R.id.page2)};

		ViewPager viewPager = (ViewPager) findViewById(R.id.whatsnew_viewpager);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object obj) {
				// Each page is its own key object, so identity is the match.
				return view == obj;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The same prebuilt view is added each time. destroyItem must remove it, since
				// adding a view that still has a parent throws.
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < pageDots.length; i++) {
					// Dot i is lit only when i equals the page; at position 2, page2 shows
					// page_now and the others show page. Before any swipe, the dots keep whatever
					// the layout gives them.
					pageDots[i].setImageResource(i == position ? R.drawable.page_now : R.drawable.page);
				}
			}
		});
	}

	/**
	 * On first use nobody is logged in yet (AppStart came here instead of to Login and has already
	 * saved isFirstTimeUse=false), so go on to Login; opened from the settings it just closes.
	 */
	public void clickStart(View v) {
		// A null map or a missing token both count as logged out.
		if (AppConfig.userInfo == null || AppConfig.userInfo.get("ddxyToken") == null) {
			Intent intent = new Intent();
			intent.setClass(this, Login.class);
			startActivity(intent);
		}
		finish();
	}
}
