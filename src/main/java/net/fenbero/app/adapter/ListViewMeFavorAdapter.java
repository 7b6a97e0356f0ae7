/*
 * Shows a list of ActivityEntity records as rows with an image and a readable time, and opens the
 * activity detail screen for the tapped row. getView reuses recycled rows through a ListItemView
 * holder kept in the view tag, then rebinds the image, the time and the click target for the item
 * at the given position.
 */
package net.fenbero.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;

import java.util.List;

import net.fenbero.app.R;
import net.fenbero.app.bean.ActivityEntity;
import net.fenbero.app.common.DateHelper;
import net.fenbero.app.ui.ExperienceActivityItemDetail;

public class ListViewMeFavorAdapter extends DDBaseAdapter {
	private Context meFavorContext;
	private LayoutInflater meFavorLayoutInflater;
	private List<ActivityEntity> meFavorList;
	/**
	 * One image loader is shared by all rows of this adapter.
	 */
	private BitmapUtils bitmapUtils;

	public ListViewMeFavorAdapter(Context context,
			List<ActivityEntity> meFavorList) {
		this.meFavorContext = context;
		this.meFavorList = meFavorList;
		this.meFavorLayoutInflater = LayoutInflater.from(meFavorContext);
		this.bitmapUtils = new BitmapUtils(meFavorContext);
	}

	@Override
	public int getCount() {
		return meFavorList.size();
	}

	@Override
	public Object getItem(int position) {
		return meFavorList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Replaced by the holder from the tag when the row is recycled.
		ListItemView listItemView = new ListItemView();
		if (convertView == null) {
			convertView = meFavorLayoutInflater.inflate(R.layout.me_favor_item,
					null);
			listItemView.meFavorItem = (RelativeLayout) convertView
					.findViewById(R.id.me_favor_item);
			listItemView.meFavorImg = (ImageView) convertView
					.findViewById(R.id.me_favor_item_img);
			listItemView.meFavorTime = (TextView) convertView
					.findViewById(R.id.me_favor_item_time);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		// The item is captured as final, and each bind installs a new listener, so a reused row
		// always opens the item it currently shows.
		final ActivityEntity item = meFavorList.get(position);
		// The entity's time is passed to DateHelper as is.
		listItemView.meFavorTime.setText(DateHelper.timeToHumanityStr(item.getTime()));
		bitmapUtils.display(listItemView.meFavorImg, item.getImageUri());
		listItemView.meFavorItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable(ExperienceActivityItemDetail.ACTIVITY_ITEM_INTENT_KEY, item);
				intent.putExtras(bundle);
				intent.setClass(meFavorContext, ExperienceActivityItemDetail.class);
				meFavorContext.startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * Holder for the row's child views, stored in the tag when the row is inflated.
	 */
	static class ListItemView {
		public RelativeLayout meFavorItem;
		public ImageView meFavorImg;
		public TextView meFavorTime;

	}
}
