/*
 * Binds a list of ActivityEntity records to rows that show an image, a name, a publish time and a
 * like counter. Tapping a row opens the detail screen, and tapping the counter toggles a like.
 * getView fills each row through a ListItemView holder stored in the view's tag. Remote images go
 * through CustomBitmapLoadCallBack, which saves the downloaded bitmap to a local file and writes
 * the new path back into the entity and the local database. ClickLikeListener posts the like
 * toggle to the server and, on success, updates the same entity, its database row and the row's
 * views, so the list's entity objects are mutated in place by both callbacks.
 */
package net.fenbero.app.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.SimpleBitmapLoadCallBack;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import net.fenbero.app.AppConfig;
import net.fenbero.app.R;
import net.fenbero.app.bean.ActivityEntity;
import net.fenbero.app.common.DateHelper;
import net.fenbero.app.common.Logger;
import net.fenbero.app.common.StringsHelper;
import net.fenbero.app.ui.ExperienceActivityItemDetail;

import org.json.JSONException;
import org.json.JSONObject;

public class ListViewExperienceActivityAdapter extends DDBaseAdapter {

	private Context expActivityContext;
	private LayoutInflater expActivityLayoutInflater;
	private List<ActivityEntity> expActivityList;

	/**
	 * Database handle from AppConfig, used by both callbacks to persist the image path and the
	 * like fields of an entity.
	 */
	private DbUtils ddxyDb;
	
	/**
	 * One loader serves every row; the constructor sets a failed load to show the empty_activity
	 * drawable.
	 */
	private BitmapUtils bitmapUtils;
	public ListViewExperienceActivityAdapter(Context context,
			List<ActivityEntity> expActList) {
		this.expActivityContext = context;
		this.expActivityList = expActList;
		this.expActivityLayoutInflater = LayoutInflater.from(context);
		
		bitmapUtils = new BitmapUtils(expActivityContext);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.empty_activity);
		ddxyDb = AppConfig.getDbUtis(expActivityContext);
	}

	@Override
	public int getCount() {
		return expActivityList.size();
	}

	@Override
	public Object getItem(int position) {
		return expActivityList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// This fresh holder is kept only when a row is inflated; for a recycled row it is replaced
		// by the one in the tag.
		ListItemView listItemView = new ListItemView();
		if (convertView == null) {
			convertView = expActivityLayoutInflater.inflate(
					R.layout.experience_activity_item, null);
			listItemView.activityItem = (RelativeLayout) convertView
					.findViewById(R.id.experience_activity_item);
			listItemView.activityImg = (ImageView) convertView
					.findViewById(R.id.experience_activity_img);
			listItemView.activityName = (TextView) convertView
					.findViewById(R.id.experience_activity_name);
			listItemView.activityLike = (TextView) convertView
					.findViewById(R.id.experience_acitvity_like);
			listItemView.activityPublishTime = (TextView) convertView
					.findViewById(R.id.activity_publish_time);
			convertView.setTag(listItemView);
		} else {
			// The like text and the plain heart are reset here because the steps below only set
			// them when likeNum is above zero or a like id exists; without the reset, a recycled
			// row would keep the previous item's count and filled heart.
			listItemView = (ListItemView) convertView.getTag();
			// 需要把之前的该控件内容清空
			listItemView.activityLike.setText(R.string.favor);
			listItemView.activityLike.setCompoundDrawablesWithIntrinsicBounds(
					expActivityContext.getResources().getDrawable(R.drawable.heart), 
					null, null, null);
		}
		final ActivityEntity activity = expActivityList
				.get(position);
		//先从本地寻找，如果没有再尝试下载
		if (activity.getImageUri() != null && activity.getImageUri().contains("http://")) {
			bitmapUtils.display(listItemView.activityImg,activity.getImageUri(), new CustomBitmapLoadCallBack(activity));
		} else {
			bitmapUtils.display(listItemView.activityImg,
					activity.getImageUri());
		}
		String activityName = activity.getName();
		// Names over 20 characters keep their first 19 plus "...", so a 25-character name shows as
		// 22 characters.
		if (activityName.length() > 20)
			activityName = activityName.substring(0, 19) + "...";
		listItemView.activityName.setText(activityName);
		// With zero likes the label keeps the favor string from the reset or from the layout.
		if (activity.getLikeNum() > 0) {
			listItemView.activityLike.setText("感兴趣("
					+ activity.getLikeNum() + ")");
		}
		
		// A null time is formatted as 0 instead of failing.
		listItemView.activityPublishTime.setText(DateHelper.timeToHumanityStr(
				activity.getTime() == null ? 0L : activity.getTime().longValue()) + " 发布");
		// A positive like id marks the activity as already liked, so the filled heart replaces the
		// plain one.
		if(activity.getActivityLikeId() > 0) {
			listItemView.activityLike.setCompoundDrawablesWithIntrinsicBounds(
					expActivityContext.getResources().getDrawable(R.drawable.heart_focus), 
					null, null, null);
		}
		// Listeners are reassigned on every bind so a recycled row acts on the entity it now
		// shows.
		listItemView.activityItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable(ExperienceActivityItemDetail.ACTIVITY_ITEM_INTENT_KEY, activity);
				intent.putExtras(bundle);
				intent.setClass(expActivityContext, ExperienceActivityItemDetail.class);
				expActivityContext.startActivity(intent);
			}

		});

		listItemView.activityLike.setOnClickListener(new ClickLikeListener(activity, listItemView));
		return convertView;
	}

	/**
	 * Holds the row's child views in the row tag so findViewById runs only when a row is inflated.
	 */
	static class ListItemView {

		public RelativeLayout activityItem;
		public ImageView activityImg;
		public TextView activityName;
		public TextView activityLike;
		public TextView activityPublishTime;
	}
	
	/**
	 * Shared transparent first layer for every fade-in.
	 */
	private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(
			Color.TRANSPARENT);

	/**
	 * Fades the bitmap in from transparent over 500 ms by swapping a two-layer TransitionDrawable
	 * into the view.
	 */
	private void fadeInDisplay(ImageView imageView, Bitmap bitmap) {
		final TransitionDrawable transitionDrawable = new TransitionDrawable(
				new Drawable[] {
						TRANSPARENT_DRAWABLE,
						new BitmapDrawable(imageView.getResources(), bitmap) });
		imageView.setImageDrawable(transitionDrawable);
		transitionDrawable.startTransition(500);
	}

	public class CustomBitmapLoadCallBack extends SimpleBitmapLoadCallBack<ImageView> {
		
		/**
		 * The entity whose image is loading; its imageUri is overwritten with the local file path
		 * once the file is written.
		 */
		private ActivityEntity curActivity;
		
		public CustomBitmapLoadCallBack(ActivityEntity activity){
			this.curActivity = activity;
		}
		@Override
		public void onLoading(ImageView container, String uri,
				BitmapDisplayConfig config, long total, long current) {
		}

		/**
		 * Shows the bitmap, writes it as a JPEG at quality 90 to a path built from the entity's
		 * time and remote URI, and then updates only the imageUri column. A file failure leaves
		 * the entity on the remote URI, while a database failure leaves the in-memory entity on
		 * the local path but the stored row unchanged.
		 */
		@Override
		public void onLoadCompleted(ImageView container, String uri,
				Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
			// 加载完成
			fadeInDisplay(container, bitmap);
			try {
				String imageLocalPath = StringsHelper.generateActivityPath(curActivity.getTime(), curActivity.getImageUri());
		        FileOutputStream out = new FileOutputStream(imageLocalPath);
		        try {
		        	bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		        	out.flush();
		        } finally {
		        	// Closing in finally releases the stream even when compress or flush throws.
		        	out.close();
		        }
		       
		        curActivity.setImageUri(imageLocalPath);
		        ddxyDb.update(curActivity, "imageUri");
			} catch (FileNotFoundException e) {
				Logger.i("test", "fail to get file " + e.getMessage());
			} catch (IOException e) {
				Logger.i("test", "file io e: " + e.getMessage());
			} catch (DbException e) {
				e.printStackTrace();
				Logger.i("test", "fail to update local activity image.");
			}
		}
		
	}
	
	public class ClickLikeListener implements View.OnClickListener {
		
		private ActivityEntity activity;
		private ListItemView listItemView;
		
		public ClickLikeListener(ActivityEntity act, ListItemView listItemView) {
			this.activity = act;
			this.listItemView = listItemView;
		}
		
		/**
		 * Sends the user token, the remote activity id and the current like id, which is 0 after
		 * an unlike, and acts on the reply in the callback below.
		 */
		@Override
		public void onClick(View v) {
			Logger.i("test", "" + activity.getActivityLikeId());
			RequestParams params= new RequestParams();  
			// AppConfig.userInfo must hold a "ddxyToken" entry, or toString throws before any
			// request is sent.
			params.addBodyParameter("ddxy_token",AppConfig.userInfo.get("ddxyToken").toString());
			params.addBodyParameter("activity_id", "" + activity.getRemoteActivityId());
			params.addBodyParameter("activity_like_id", "" + activity.getActivityLikeId());
			
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST, "https://campus-app.example/AppApi/activityLike/like", params,
				new RequestCallBack<String>() {
						// A new dialog is built per click; it is shown while the request runs and
						// cancelled on failure and success.
						private Dialog operatingDialog = new Dialog(expActivityContext, R.style.operating_dialog);

						@Override
						public void onStart() {
							super.onStart();
							operatingDialog.setContentView(R.layout.operating_layout);
							// Touching outside does not dismiss it, so it stays until a response
							// or failure arrives.
							operatingDialog.setCanceledOnTouchOutside(false);
							operatingDialog.show();
						}
						
						@Override
						public void onFailure(HttpException httpExc, String arg1) {
							operatingDialog.cancel();
							Toast.makeText(expActivityContext, R.string.app_http_exc_tip, Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {
								// Cancelling before parsing closes the dialog even when the
								// response is malformed.
								operatingDialog.cancel();
								JSONObject resJson = new JSONObject(responseInfo.result);
								Logger.i("test", responseInfo.result);
								Boolean status = resJson.getBoolean("status");
								
								if(status){
									JSONObject data = new JSONObject(resJson.getString("data"));
									// A positive like id means this click was an unlike, so the
									// count drops and the id is cleared. Otherwise the count rises
									// and the server's activity_like_id is kept for the next
									// request; for example, likeNum 3 with id 0 becomes 4 with the
									// returned id.
									if(activity.getActivityLikeId() > 0) {
										activity.setLikeNum(activity.getLikeNum()-1);
										activity.setActivityLikeId(0);
										listItemView.activityLike.setCompoundDrawablesWithIntrinsicBounds(
												expActivityContext.getResources().getDrawable(R.drawable.heart),
												null, null, null);
									} else {
										activity.setLikeNum(activity.getLikeNum()+1);
										activity.setActivityLikeId(data.getInt("activity_like_id"));
										listItemView.activityLike.setCompoundDrawablesWithIntrinsicBounds(
												expActivityContext.getResources().getDrawable(R.drawable.heart_focus),
												null, null, null);
									}
									// Only the two changed columns are written; the icon has
									// already changed, so a DbException here leaves the new icon
									// beside the old count text.
									ddxyDb.update(activity, "likeNum", "activityLikeId");
									listItemView.activityLike.setText("感兴趣("
											+ activity.getLikeNum() + ")");
								} else {
									// A false status leaves the entity, database and row
									// untouched.
									Logger.i("test", "fail to save in the remote server.");
								}
							} catch (JSONException e) {
								Logger.i("test", "json parse fail:" + e.getMessage());
							} catch (DbException e) {
								e.printStackTrace();
								Logger.i("test", "fail:" + e.getMessage());
							}
						}
					});
			
		}
		
	}

}
