/*
 * Binds message entries, each a map of values, to rows that show the sender's avatar and name, a
 * content preview, a time and the post's image. Tapping a row opens the linked post's detail
 * screen. getView inflates a new row on each call and reads every value from the item's map by
 * string key.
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
import java.util.Map;

import net.fenbero.app.R;
import net.fenbero.app.bean.CircleEntity;
import net.fenbero.app.ui.CircleItemDetail;

public class ListViewMePageMsgListAdapter extends DDBaseAdapter {
	private Context mePageContext;
	private LayoutInflater mePageLayoutInflater;
	private List<Map<String, Object>> mePageList;
	private BitmapUtils bitmapUtils;

	public ListViewMePageMsgListAdapter(Context context,
			List<Map<String, Object>> mePageList) {
		this.mePageContext = context;
		this.mePageList = mePageList;
		this.mePageLayoutInflater = LayoutInflater.from(context);
		this.bitmapUtils = new BitmapUtils(mePageContext);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		final ListItemView listItemView = new ListItemView();
		convertView = mePageLayoutInflater.inflate(
				R.layout.me_page_msg_list_item, null);
		listItemView.avatar = (ImageView) convertView
				.findViewById(R.id.msg_list_item_avatar);
		listItemView.userName = (TextView) convertView
				.findViewById(R.id.msg_list_item_user_name);
		listItemView.img = (ImageView) convertView
				.findViewById(R.id.msg_list_item_img);
		listItemView.content = (TextView) convertView
				.findViewById(R.id.msg_list_item_content);
		listItemView.time = (TextView) convertView
				.findViewById(R.id.msg_list_item_time);
		listItemView.mePageMsgItem = (RelativeLayout) convertView
				.findViewById(R.id.msg_list_item);
		// Each map must hold non-null values for user_avatar, user_name, content, time and
		// circle_image, since they are used directly; circle_item must be a CircleEntity for a tap
		// to work.
		final Map<String, Object> msgItem = mePageList.get(position);

		listItemView.content.setMaxWidth(755);
		listItemView.content.setMinWidth(100);

		// The avatar is skipped for an empty string and for the literal text "null", leaving the
		// layout's default image.
		if (!msgItem.get("user_avatar").equals("")
				&& !msgItem.get("user_avatar").equals("null")) {
			bitmapUtils.display(listItemView.avatar, msgItem.get("user_avatar")
					.toString());
		}
		listItemView.userName.setText(msgItem.get("user_name").toString());
		String showContent = msgItem.get("content").toString();
		// Content over 16 characters keeps the first 16 plus "...", so a 20-character message
		// shows 19 characters.
		if (showContent.length() > 16)
			showContent = showContent.substring(0, 16) + "...";
		listItemView.content.setText(showContent);
		// The time value is shown as given, with no formatting here.
		listItemView.time.setText(msgItem.get("time").toString());
		// An empty circle_image leaves the post image unset.
		if (!msgItem.get("circle_image").toString().equals("")) {
			bitmapUtils.display(listItemView.img, msgItem.get("circle_image").toString());
		}
		listItemView.mePageMsgItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mePageContext, CircleItemDetail.class);
				Bundle bundle = new Bundle();
				// The cast runs at tap time, so a circle_item of another type fails only when the
				// row is tapped.
				bundle.putSerializable(CircleItemDetail.INTENT_ITEM_KEY, (CircleEntity)msgItem.get("circle_item"));
				intent.putExtras(bundle);
				mePageContext.startActivity(intent);
			}
		});

		return convertView;
	}

	static class ListItemView {
		public ImageView avatar;
		public ImageView img;
		public TextView userName;
		public TextView content;
		public RelativeLayout mePageMsgItem;
		public TextView time;
	}
}
