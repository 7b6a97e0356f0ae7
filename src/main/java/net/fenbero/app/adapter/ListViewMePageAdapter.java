/*
 * Binds CircleEntity posts to rows that show the first image, truncated text and a date, and opens
 * the post's detail screen on tap. getView inflates a new row on each call. It hides the date when
 * the previous list item has the same date text, so consecutive posts from one day appear under a
 * single date.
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
import net.fenbero.app.bean.CircleEntity;
import net.fenbero.app.common.DateHelper;
import net.fenbero.app.common.Logger;
import net.fenbero.app.ui.CircleItemDetail;

public class ListViewMePageAdapter extends DDBaseAdapter {
	private Context mePageContext;
	private LayoutInflater mePageLayoutInflater;
	private List<CircleEntity> mePageList;
	
	private BitmapUtils bitmapUtils;

	public ListViewMePageAdapter(Context context, List<CircleEntity> mePageList) {
		this.mePageContext = context;
		this.mePageList = mePageList;
		this.mePageLayoutInflater = LayoutInflater.from(context);
		bitmapUtils = new BitmapUtils(mePageContext);
	}

	@Override
	public int getCount() {
		return mePageList.size();
	}

	@Override
	public Object getItem(int position) {
		return mePageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = new ListItemView();
		// A new row is inflated on each call, so no holder is kept in a tag and convertView is not
		// reused.
		convertView = mePageLayoutInflater.inflate(R.layout.me_page_item, null);
		listItemView.img = (ImageView) convertView
				.findViewById(R.id.me_page_item_img);
		listItemView.content = (TextView) convertView
				.findViewById(R.id.me_page_item_content);
		listItemView.mePageItem = (RelativeLayout) convertView
				.findViewById(R.id.me_page_item);
		listItemView.time = (TextView) convertView
				.findViewById(R.id.me_page_item_time);
		// The listener reads the list when clicked, so it opens whatever item is at this position
		// at that moment.
		listItemView.mePageItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle itemInfo = new Bundle();
				itemInfo.putSerializable(CircleItemDetail.INTENT_ITEM_KEY,
						mePageList.get(position));
				intent.putExtras(itemInfo);
				intent.setClass(mePageContext, CircleItemDetail.class);
				mePageContext.startActivity(intent);
			}

		});
		CircleEntity item = mePageList.get(position);
		// Widths are in pixels.
		listItemView.content.setMaxWidth(755);
		listItemView.content.setMinWidth(100);

		String showContent = item.getContent();
		// Text over 36 characters keeps the first 36 plus "...", so a 50-character post shows 39
		// characters.
		if (showContent.length() > 36)
			showContent = showContent.substring(0, 36) + "...";
		listItemView.content.setText(showContent);
		// imageUrls is a comma-separated list; only its first entry is shown, and a null or empty
		// value leaves the image unset.
		String imgsPath = item.getImageUrls();
		if (imgsPath != null && !imgsPath.equals("")) {
			String[] imgs = imgsPath.split(",");
			if (imgs.length > 0) {
				bitmapUtils.display(listItemView.img, imgs[0]);
			}
		}
		listItemView.time.setText(DateHelper.timeToDate(item.getTime()));
		
		Logger.i("test", "position - "+position);
		
		// 与上一条同一天时不再重复显示日期
		if (position > 0
				&& DateHelper.timeToDate(item.getTime()).equals(
						DateHelper.timeToDate(mePageList.get(position - 1)
								.getTime()))) {
			// Example: if positions 2 and 3 give the same date text, row 3 hides its date and sits
			// under row 2's; position 0 always shows its date.
			listItemView.time.setVisibility(View.GONE);
		} else {
			listItemView.time.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	static class ListItemView {
		public ImageView img;
		public TextView content;
		public RelativeLayout mePageItem;
		public TextView time;
	}
}
