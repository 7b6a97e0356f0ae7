/*
 * Shows a swipeable pager of images whose URI strings arrive in the launching intent as a String
 * array, opening at the page index given by the item extra, or page 0 when that extra is absent.
 * onCreate copies the array into a list through getList, hands it to the adapter, and only then
 * attaches the adapter and selects the start page.
 */
package net.fenbero.app.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

import net.fenbero.app.R;
import net.fenbero.app.adapter.MultiImgsViewPagerAdapter;

public class MultiImgsPager extends BaseActivity {
	
	public static final String IMAGE_INTENT_KEY = "net.fenbero.app.ui.images";
	public static final String IMAGE_ITEM_KEY = "net.fenbero.app.ui.images.item";
	
	private String[] imageUris;
	private int itemNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multi_imgs_pager);
		imageUris = (String[]) getIntent().getSerializableExtra(IMAGE_INTENT_KEY);
		itemNum = Integer.valueOf(this.getIntent().getIntExtra(IMAGE_ITEM_KEY, 0));
		ViewPager mViewPager = (ViewPager) findViewById(R.id.multi_imgs_pager_item);
		MultiImgsViewPagerAdapter mAdapter = new MultiImgsViewPagerAdapter(this);
        mAdapter.change(getList());
        mViewPager.setAdapter(mAdapter);
        // The start page is selected after setAdapter so that the pager already has pages to
        // choose from.
        mViewPager.setCurrentItem(itemNum);
	}
	
	private List<String> getList() {
		List<String> list = new ArrayList<String>();
		// Requires the intent to carry the image array, because the loop reads imageUris.length
		// directly.
		for (int i = 0; i < imageUris.length; ++i) {
			list.add(imageUris[i]);
		}
		return list;
	}
}
