/*
 * Feeds a list of circle posts into list rows. Each row uses either a text-only layout with a mood
 * background colour or a layout with one picture, and rows are recycled through a holder tagged on
 * each view. Pictures and avatars load through one BitmapUtils. When only remote addresses are
 * known, a load callback writes the downloaded bitmap to a local file and stores that path in the
 * local database, so later binds read from disk. The like and unlike buttons post to the server.
 * On a true status they update the entity's counts and ids, the row's views and the matching
 * database columns together. getView, the listeners and the callback all read and change the same
 * CircleEntity objects held in the list.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import net.fenbero.app.AppConfig;
import net.fenbero.app.R;
import net.fenbero.app.bean.CircleEntity;
import net.fenbero.app.common.DateHelper;
import net.fenbero.app.common.Logger;
import net.fenbero.app.common.StringsHelper;
import net.fenbero.app.ui.CircleItemDetail;
import net.fenbero.app.ui.MeFriendDetail;
import net.fenbero.app.ui.MultiImgsPager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter keeps the caller's list object rather than a copy, so getCount and getView see any
 * later change the caller makes to it.
 */
public class ListViewCircleAdapter extends DDBaseAdapter {

	private LayoutInflater circleLayoutInflater;
	private Context circleContext;
	private List<CircleEntity> circleList;
	private DbUtils ddxyDb;
	private BitmapUtils bitmapUtils;
	/**
	 * Static start layer of every fade-in in fadeInDisplay, shared by all transitions.
	 */
	private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(
			Color.TRANSPARENT); 

	
	/**
	 * BitmapUtils is made once per adapter and shows empty_avatar whenever any load fails, so a
	 * failed circle picture also shows that placeholder. The database handle comes from AppConfig
	 * and is used by the listeners and the load callback as well.
	 */
	public ListViewCircleAdapter(Context context, List<CircleEntity> data) {
		 
		this.circleContext = context;
		this.circleList    = data;
		this.circleLayoutInflater = LayoutInflater.from(circleContext);
		this.bitmapUtils = new BitmapUtils(this.circleContext);
		this.bitmapUtils.configDefaultLoadFailedImage(R.drawable.empty_avatar);
		this.ddxyDb = AppConfig.getDbUtis(this.circleContext);
	}
	
	public int getCount() {
		return this.circleList.size();
	}

	public Object getItem(int pos) {
		return this.circleList.get(pos);
	}

	/**
	 * The row position doubles as the id, so an id follows the position and not the item if the
	 * list order changes.
	 */
	public long getItemId(int pos) {
		return pos;
	}

	/**
	 * Binds one row in four steps: choose the layout from the image count, reuse or build the
	 * holder, load picture and avatar, then fill text, counts and listeners.
	 */
	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		final CircleEntity circleItem = this.circleList.get(pos);
		ListItemView listItemView = new ListItemView();
		
		//img 与 no-img layout 切换。
		String imageStr = circleItem.getImageUrls();
		// Starts empty so a null imageUrls yields zero images and the text layout.
		String imageUris[] = {};
		if(imageStr != null) {
			imageUris = imageStr.split(",");
		}
		// itemType is the image count capped at 1. For example "a,b,c" splits to three entries and
		// becomes 1, while null stays 0. The picture layout holds one picture whatever the count.
		Integer itemLayoutR = R.layout.circle_item_1_img,
				 itemType   = imageUris.length;
		
		if(itemType > 1) {
			itemType        = 1;
		}
		String remoteImgUris[] = {};
		Logger.i("test", "type  = " + imageUris.length + "-- " + imageStr);
		//本地没有图片时，检查远程图片地址。
		if(imageUris.length == 0 
				&& circleItem.getRemoteImageUrls() != null 
				&& !circleItem.getRemoteImageUrls().equals("null")){
			Logger.i("test", "remote circle image urls not null..");
			// Remote addresses are used only when no local path exists. The literal text "null" is
			// treated like a missing value, so a stored "null" keeps the row text-only.
			remoteImgUris = circleItem.getRemoteImageUrls().split(",");
			itemType = remoteImgUris.length;
			if(itemType > 1) {
				itemType = 1;
			}
		}
		
		// Only two layouts exist, so any value other than 0 maps to the picture layout.
		switch (itemType) {
		case 0:
			itemLayoutR = R.layout.circle_item_0_img;
			break;
		default:
			itemLayoutR = R.layout.circle_item_1_img;
			break;
		}
		
		// A recycled view is reused only if the type tag it carries equals this itemType.
		// Otherwise a fresh layout is inflated, because the two layouts hold different children
		// and only the picture layout has msg_item_img.
		if(convertView != null 
				&& (convertView == null ||((Integer)convertView.getTag(R.id.circle_item_type)).intValue() == itemType)) {
			listItemView = (ListItemView) convertView.getTag();
			// Highlights are set further down only when the user's like or unlike id is positive,
			// so a reused row is first reset to gray. Without this reset it would keep the
			// previous item's highlight.
			listItemView.unlikeIcon.setImageResource(R.drawable.down_gray);
			listItemView.unlikeCount.setTextColor(this.circleContext.getResources().getColor(R.color.mid_gray));
			listItemView.likeIcon.setImageResource(R.drawable.up_gray);
			listItemView.likeCount.setTextColor(this.circleContext.getResources().getColor(R.color.mid_gray));
	
			Logger.i("test", "reuser converview");
		}else {
			convertView = this.circleLayoutInflater.inflate(itemLayoutR, null);
			
			if(itemType ==0) {
				RelativeLayout text_item_content = (RelativeLayout)convertView.findViewById(R.id.circle_item_content);
				text_item_content.setBackgroundColor(
						this.circleContext.getResources().getColor(CircleEntity.getColorByBgStr(circleItem.getMoodBg())));
			}
			// img stays null for text rows; the code below touches it only when itemType is 1.
			if(itemType == 1)
				listItemView.img  = (ImageView)convertView.findViewById(R.id.msg_item_img);
			listItemView.circleItem  = (RelativeLayout)convertView.findViewById(R.id.circle_item);
			listItemView.avatar = (ImageView) convertView.findViewById(R.id.circle_item_avatar);
			listItemView.userName  = (TextView) convertView.findViewById(R.id.circle_item_user_name);
			listItemView.date  = (TextView) convertView.findViewById(R.id.circle_item_time);
			listItemView.msg  = (TextView) convertView.findViewById(R.id.circle_item_msg);
			
			listItemView.unlike =(LinearLayout)convertView.findViewById(R.id.circle_unlike_btn);
			listItemView.unlikeIcon =(ImageView)convertView.findViewById(R.id.circle_unlike_icon);
			
			listItemView.like = (LinearLayout)convertView.findViewById(R.id.circle_like_btn);
			listItemView.likeIcon = (ImageView)convertView.findViewById(R.id.circle_like_icon);
			
			listItemView.unlikeCount = (TextView) convertView.findViewById(R.id.circle_unlike_count);
			listItemView.likeCount = (TextView) convertView.findViewById(R.id.circle_like_count);
			listItemView.commentCount = (TextView) convertView.findViewById(R.id.circle_comment_count);
	
			
			// Both tags are needed: the holder for reuse, and the type for the match test above.
			convertView.setTag(listItemView);
			convertView.setTag(R.id.circle_item_type, itemType);
		}
		
		if(itemType == 0) {
			RelativeLayout text_item_content = (RelativeLayout)convertView.findViewById(R.id.circle_item_content);
			text_item_content.setBackgroundColor(this.circleContext.getResources().getColor(CircleEntity.getColorByBgStr(circleItem.getMoodBg())));
		}else if(itemType == 1) {
			// A local path wins. A remote path goes through CustomBitmapLoadCallBack, which saves
			// the file and switches imageUrls to the local copy.
			if(imageUris.length > 0) {
				this.bitmapUtils.display(listItemView.img, imageUris[0]);
			}else {
				this.bitmapUtils.display(listItemView.img, remoteImgUris[0], new ListViewCircleAdapter.CustomBitmapLoadCallBack(circleItem, CustomBitmapLoadCallBack.TYPE_CIRCLE_IMAGE));
			}
			listItemView.img.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent imgIntent = new Intent();
					imgIntent.setClass(ListViewCircleAdapter.this.circleContext, MultiImgsPager.class);
					Bundle imagePathsBundle = new Bundle();
					String[] circleImages = {};
					// Only local paths reach the pager. When imageUrls is null the click does
					// nothing, so a picture shown from a remote address opens nothing until its
					// download has been saved.
					if(circleItem.getImageUrls() == null) {
						circleImages = new String[0];
					}else {
						circleImages = circleItem.getImageUrls().split(",");
					}
					if(circleImages.length == 0) return ;
					imagePathsBundle.putSerializable(MultiImgsPager.IMAGE_INTENT_KEY, circleItem.getImageUrls().split(","));
					imgIntent.putExtras(imagePathsBundle);
					ListViewCircleAdapter.this.circleContext.startActivity(imgIntent);
				}
			});
		}
		
		//listview中图片，注意使用bitmapUtils进行图片加载。
		listItemView.avatar.setImageResource(R.drawable.empty_avatar);
		// Avatar sources are tried in order: stored local path, then a cached file for this user,
		// then the remote address.
		if(circleItem.getUserAvatar() != null){
			bitmapUtils.display(listItemView.avatar, circleItem.getUserAvatar());
		}else {
			// A null remote avatar also passes this test; the inner check below keeps it from
			// being loaded.
			if(!"null".equals(circleItem.getRemoteUserAvatar()) ){
				// Avatars are cached per user id, so another post by the same user can find a file
				// written earlier and adopt it here.
				String avatarLocalPath  = StringsHelper.generatePhotoPath(circleItem.getUserId());
				if(new File(avatarLocalPath).exists()) {
					try{
						circleItem.setUserAvatar(avatarLocalPath);
						Logger.i("test", "local exits");
						// Only the userAvatar column is written. If that write fails, the file is
						// still shown from its path but not remembered.
						this.ddxyDb.update(circleItem,"userAvatar");
						bitmapUtils.display(listItemView.avatar, circleItem.getUserAvatar());
					} catch (DbException e) {
						Logger.i("test", "fail  to save exit circle item avatar ...");
						bitmapUtils.display(listItemView.avatar, avatarLocalPath);
					}
				} else { 
					if(circleItem.getRemoteUserAvatar() != null && !circleItem.getRemoteUserAvatar().equals("")) {
						
						// The callback writes the downloaded avatar to the per-user path and
						// stores it in userAvatar, so while that file exists the network load
						// happens once per user.
						bitmapUtils.display(listItemView.avatar, circleItem.getRemoteUserAvatar(),
								new ListViewCircleAdapter.CustomBitmapLoadCallBack(circleItem, CustomBitmapLoadCallBack.TYPE_AVARAR));
					}	
				}
			}	
		}	

		listItemView.userName.setText(circleItem.getUserName());
		// getContent must be non-null here. An empty body hides the message view so the row shows
		// no blank gap.
		if(circleItem.getContent().toString().equals("")) {
			listItemView.msg.setVisibility(View.GONE);
		}else {
			listItemView.msg.setVisibility(View.VISIBLE);
			listItemView.msg.setText(circleItem.getContent());
		}
		listItemView.date.setText(DateHelper.timeToHumanityStr(circleItem.getTime()));
		
		// Unlike counts are kept at zero or below, since each unlike subtracts one. So -3 means
		// three unlikes and is shown as "-3", while zero shows the unlike label. Red is used only
		// when this user's unlike id is positive.
		if(circleItem.getUnlikeNum() < 0) {
			listItemView.unlikeCount.setText(""+circleItem.getUnlikeNum());
			if(circleItem.getCircleUnlikeId() > 0) {
				listItemView.unlikeIcon.setImageResource(R.drawable.down);
				listItemView.unlikeCount.setTextColor(this.circleContext.getResources().getColor(R.color.circle_down_color));
			}
		}else {
			listItemView.unlikeCount.setText(R.string.unlike);
		}
		
		// Likes count upward. A positive count is shown as a number, in blue when this user's like
		// id is positive; zero shows the like label.
		if(circleItem.getLikeNum() > 0) {
			
			listItemView.likeCount.setText(""+circleItem.getLikeNum());
			if(circleItem.getCircleLikeId() > 0) {
				listItemView.likeIcon.setImageResource(R.drawable.up);
				listItemView.likeCount.setTextColor(this.circleContext.getResources().getColor(R.color.sky_blue));
			}
		}else {
			listItemView.likeCount.setText(R.string.like);
		}
		
		if(circleItem.getCommentNum() > 0) {
			listItemView.commentCount.setText(""+circleItem.getCommentNum());
		}else {
			listItemView.commentCount.setText(R.string.comment);
		}
		
		//user detail view.
		listItemView.userName.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent detailIntent = new Intent();
				detailIntent.putExtra(MeFriendDetail.INTENT_USER_ID,circleItem.getUserId());
				detailIntent.setClass(ListViewCircleAdapter.this.circleContext, MeFriendDetail.class);
				ListViewCircleAdapter.this.circleContext.startActivity(detailIntent);
			}
		});
		
		// Each bind makes new listeners holding this row's entity and holder, so a recycled view's
		// buttons act on the item it now shows.
		listItemView.unlike.setOnClickListener(new ClickUnlikeListener(circleItem, listItemView));

		listItemView.like.setOnClickListener(new ClickLikeListener(circleItem, listItemView));
		
		//enter circle detail
		listItemView.circleItem.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent circleItemDetailIntent = new Intent();
				Bundle circleInfoBundle = new Bundle();
				circleInfoBundle.putSerializable(CircleItemDetail.INTENT_ITEM_KEY, circleItem);
				circleItemDetailIntent.putExtras(circleInfoBundle);
				
				Logger.i("test", "circle remote id: " + circleItem.getRemoteCircleId());
				circleItemDetailIntent.setClass(ListViewCircleAdapter.this.circleContext, CircleItemDetail.class);
				ListViewCircleAdapter.this.circleContext.startActivity(circleItemDetailIntent);
			}
		});
		
		return convertView;
	}
	
	/**
	 * Sends the user's current like and unlike ids with the circle id. Local state changes only
	 * after a success reply, in a branch chosen by those same ids.
	 */
	public class ClickUnlikeListener implements View.OnClickListener {
		
		private CircleEntity circleItem;
		private ListItemView listItemView;
		public ClickUnlikeListener(final CircleEntity circleItem, ListItemView listItemView) {
			this.circleItem = circleItem;
			this.listItemView = listItemView;
		}
		
		public void onClick(View v) {
			// The remote circle id must be a numeric string; otherwise Integer.valueOf throws
			// NumberFormatException and no request is sent.
			int circleId  = Integer.valueOf(circleItem.getRemoteCircleId());
		    RequestParams params=new RequestParams();  
	        params.addQueryStringParameter("circle_id", ""+circleId);
	        params.addQueryStringParameter("unlike_id", ""+circleItem.getCircleUnlikeId());
	        params.addQueryStringParameter("like_id", ""+circleItem.getCircleLikeId());
	        Logger.i("test", "click unlike btn: unlike_id: "+circleItem.getCircleUnlikeId() +" like_id: "+circleItem.getCircleLikeId());
	        // The token comes from the in-memory user info. get must return non-null, or toString
	        // throws before anything is sent.
	        params.addBodyParameter("ddxy_token", AppConfig.userInfo.get("ddxyToken").toString());
	        HttpUtils http = new HttpUtils();
	        
	        http.send(HttpRequest.HttpMethod.POST, "https://api.example/AppApi/circleLike/unlike",
	                params,  
	                
	                new RequestCallBack<String>(){  
						
						// The dialog is created with the callback and shown in onStart. It is
						// cancelled first in both onFailure and onSuccess.
						// setCanceledOnTouchOutside(false) keeps outside taps from dismissing it
						// mid-request.
						private Dialog operatingDialog = new Dialog(circleContext, R.style.operating_dialog);  
						@Override
						public void onStart() {
							super.onStart();
							operatingDialog.setContentView(R.layout.operating_layout);
							operatingDialog.setCanceledOnTouchOutside(false);
							operatingDialog.show();
						}
	            		
	                    @Override  
	                    public void onFailure(HttpException httpExc, String info) {  
	                    	operatingDialog.cancel();
	                    	 Logger.i("test", "post fail"+httpExc.getMessage());  
	                         Toast.makeText(circleContext, R.string.app_http_exc_tip, Toast.LENGTH_SHORT).show();
	                    }
  
	                    @Override  
	                    public void onSuccess(ResponseInfo<String> response) {  
	                    	try{
	                    		operatingDialog.cancel();
	                    		Logger.i("test", response.result); 
	                    		// The reply must be JSON with a boolean status and a data field
	                    		// holding a JSON string. A missing field or bad JSON lands in the
	                    		// JSONException branch with the failure toast.
	                    		JSONObject res = new JSONObject(response.result);
	                    		if(res.getBoolean("status")) {
	                    			JSONObject data = new JSONObject(res.getString("data"));
	                    			try {
										// Already unliked: adding one moves the count toward zero
										// and clears the id. For example -1 becomes 0 and the
										// unlike label returns.
										if(circleItem.getCircleUnlikeId() > 0 ){ // 点过，取消点过
											Logger.i("test", "cancel unlike.");
											circleItem.setUnlikeNum(circleItem.getUnlikeNum() + 1);
											circleItem.setCircleUnlikeId(0);
											if(circleItem.getUnlikeNum() == 0) {
												listItemView.unlikeCount.setText(R.string.unlike);
											}else {
												listItemView.unlikeCount.setText(""+circleItem.getUnlikeNum());
											}
											
											listItemView.unlikeCount.setTextColor(circleContext.getResources().getColor(R.color.mid_gray));
											listItemView.unlikeIcon.setImageResource(R.drawable.down_gray);
											ddxyDb.update(circleItem,"unlikeNum", "circleUnlikeId");
										}else if(circleItem.getCircleLikeId() > 0) { // 点赞过，取消点赞过，添加点一下记录。
											Logger.i("test", "cancel like, do unlike.");
											circleItem.setLikeNum(circleItem.getLikeNum() -1);
											circleItem.setUnlikeNum(circleItem.getUnlikeNum() - 1);
											
											circleItem.setCircleUnlikeId(data.getInt("unlike_id"));
											circleItem.setCircleLikeId(0);
											
											if(circleItem.getLikeNum() == 0) {
												listItemView.likeCount.setText(R.string.like);
											}else {
												listItemView.likeCount.setText(""+circleItem.getLikeNum());
											}
											
											listItemView.unlikeCount.setText(""+circleItem.getUnlikeNum());
											listItemView.likeCount.setTextColor(circleContext.getResources().getColor(R.color.mid_gray));
											listItemView.unlikeCount.setTextColor(circleContext.getResources().getColor(R.color.circle_down_color));
											listItemView.likeIcon.setImageResource(R.drawable.up_gray);
											listItemView.unlikeIcon.setImageResource(R.drawable.down);
											ddxyDb.update(circleItem,"unlikeNum", "likeNum","circleUnlikeId", "circleLikeId");
										}else { // 没点过，
											// Fresh unlike: for example -2 becomes -3, and the new
											// id marks the row red on later binds too.
											circleItem.setUnlikeNum(circleItem.getUnlikeNum() - 1);
											circleItem.setCircleUnlikeId(data.getInt("unlike_id"));
											listItemView.unlikeCount.setText(""+circleItem.getUnlikeNum());
											listItemView.unlikeCount.setTextColor(circleContext.getResources().getColor(R.color.circle_down_color));
											listItemView.unlikeIcon.setImageResource(R.drawable.down);
											ddxyDb.update(circleItem,"unlikeNum", "circleUnlikeId");
											Logger.i("test", "do unlike."+circleItem.getCircleUnlikeId() + " | "+circleItem.getUnlikeNum());
										}
									} catch (DbException e) {
										// Only logged: the entity and views keep their new values
										// even when the database write fails.
										Logger.i("test", "fail to save in local "+e.getMessage());
									}
	                    		}else {
	                    			Toast.makeText(circleContext, R.string.fail_unlike_tip, Toast.LENGTH_SHORT).show();
	                    		}
	                    	}catch(JSONException e){
	                    		e.printStackTrace();
	                    		Toast.makeText(circleContext, R.string.fail_unlike_tip, Toast.LENGTH_SHORT).show();
	                    	}
	                    }  
	                    
	            });
		}
	}

	/**
	 * Mirrors ClickUnlikeListener against the like endpoint with the same parameters and dialog.
	 * Its branches test the like id first, then the unlike id, then do a fresh like.
	 */
	public class ClickLikeListener implements View.OnClickListener {
		private CircleEntity circleItem;
		private ListItemView  listItemView;
		public ClickLikeListener(CircleEntity circleItem, ListItemView listItemView) {
			this.circleItem = circleItem;
			this.listItemView = listItemView;
		}
		
		public void onClick(View v) {
			int circleId  = Integer.valueOf(circleItem.getRemoteCircleId());
			RequestParams params=new RequestParams();  
	        params.addQueryStringParameter("circle_id", ""+circleId);
	        params.addQueryStringParameter("unlike_id", ""+circleItem.getCircleUnlikeId());
	        params.addQueryStringParameter("like_id", ""+circleItem.getCircleLikeId());
	        Logger.i("test", "click like btn: unlike_id: "+circleItem.getCircleUnlikeId() +" like_id: "+circleItem.getCircleLikeId());
	        params.addBodyParameter("ddxy_token", AppConfig.userInfo.get("ddxyToken").toString());
	        HttpUtils http = new HttpUtils();
	        http.send(HttpRequest.HttpMethod.POST, "https://api.example/AppApi/circleLike/like",
	                params,  
	                new RequestCallBack<String>(){  
	            		
	            	private Dialog operatingDialog = new Dialog(circleContext, R.style.operating_dialog); 
	            	@Override
	            	public void onStart() {
	            		super.onStart();
	            		operatingDialog.setContentView(R.layout.operating_layout);
						operatingDialog.setCanceledOnTouchOutside(false);
						operatingDialog.show();
	            	}
	                    @Override  
	                    public void onFailure(HttpException httpExc, String info) {  
	                    	operatingDialog.cancel();
	                    	 Logger.i("test", "post fail"+httpExc.getMessage());  
	                    }
	                    @Override  
	                    public void onSuccess(ResponseInfo<String> response) {
	                    	try {
	                    		operatingDialog.cancel();
	                    		Logger.i("test", response.result);
		                    	JSONObject res = new JSONObject(response.result);
		                    	if(res.getBoolean("status")) {
		                    		JSONObject data = new JSONObject(res.getString("data"));
		                    		try {
										// Cancel like: for example 1 becomes 0, the like label
										// returns and the icon turns gray.
										if(circleItem.getCircleLikeId() > 0 ){ // 点过，取消点过
											Logger.i("test", "cancel like...");
											circleItem.setLikeNum(circleItem.getLikeNum() - 1);
											circleItem.setCircleLikeId(0);
											if(circleItem.getLikeNum() == 0) {
												listItemView.likeCount.setText(R.string.like);
											}else {
												listItemView.likeCount.setText(""+circleItem.getLikeNum());
											}
											listItemView.likeCount.setTextColor(circleContext.getResources().getColor(R.color.mid_gray));
											listItemView.likeIcon.setImageResource(R.drawable.up_gray);
											ddxyDb.update(circleItem,"likeNum", "circleLikeId");
										}else if(circleItem.getCircleUnlikeId() > 0) { // 踩过，取消踩，改为点赞。
											Logger.i("test", "cancel unlike, do like.");
											circleItem.setLikeNum(circleItem.getLikeNum() + 1);
											circleItem.setUnlikeNum(circleItem.getUnlikeNum() + 1);
											
											circleItem.setCircleUnlikeId(0);
											circleItem.setCircleLikeId(data.getInt("like_id"));
											
											if (circleItem.getUnlikeNum() == 0) {
												listItemView.unlikeCount.setText(R.string.unlike);
											} else {
												listItemView.unlikeCount.setText(""
														+ circleItem.getUnlikeNum());
											}
											listItemView.likeCount.setText(""+circleItem.getLikeNum());
											listItemView.unlikeCount.setTextColor(circleContext.getResources().getColor(R.color.mid_gray));
											listItemView.likeCount.setTextColor(circleContext.getResources().getColor(R.color.sky_blue));
											listItemView.unlikeIcon.setImageResource(R.drawable.down_gray);
											listItemView.likeIcon.setImageResource(R.drawable.up);
											ddxyDb.update(circleItem,"unlikeNum", "likeNum","circleUnlikeId", "circleLikeId");
										}else { // 没点过，
											Logger.i("test", "do like.");
											// Fresh like: for example 0 becomes 1, shown as a
											// number in blue.
											circleItem.setLikeNum(circleItem.getLikeNum() + 1);
											circleItem.setCircleLikeId(data.getInt("like_id"));
											listItemView.likeCount.setText(""+circleItem.getLikeNum());
											listItemView.likeIcon.setImageResource(R.drawable.up);
											listItemView.likeCount.setTextColor(circleContext.getResources().getColor(R.color.sky_blue));
											ddxyDb.update(circleItem,"likeNum", "circleLikeId");
										}
									} catch (DbException e) {
										e.printStackTrace();
									}
		                    	}else {
		                    		Toast.makeText(circleContext, R.string.fail_like_tip, Toast.LENGTH_SHORT).show();
		                    	}
	                    	}catch(JSONException e) {
	                    		Logger.i("test", "fail to parse result  :"+e.getMessage());
	                    		Toast.makeText(circleContext, R.string.fail_like_tip, Toast.LENGTH_SHORT).show();
	                    	}
	                    }  
	                    
	            });
		}
	}
	
	/**
	 * View holder stored as the row's tag, so findViewById runs only when a row is inflated.
	 */
	static class ListItemView {
		public RelativeLayout circleItem; 
		
		public ImageView avatar;
		public TextView userName; 
		public TextView date;
		public ImageView img;
		
		public TextView msg;
		
		public GridView imgsGridView;
		
		public LinearLayout unlike;
		public ImageView    unlikeIcon;
		
		public LinearLayout like;
		public ImageView    likeIcon;
		
		public TextView unlikeCount;
		public TextView likeCount;
		public TextView commentCount;
		
		
	}
	
	/**
	 * Replaces the image with a two-layer drawable and cross-fades from transparent to the bitmap
	 * over 500 milliseconds.
	 */
	private void fadeInDisplay(ImageView imageView, Bitmap bitmap) {  
        final TransitionDrawable transitionDrawable = new TransitionDrawable(  
                new Drawable[] { TRANSPARENT_DRAWABLE,  
                        new BitmapDrawable(imageView.getResources(), bitmap) });  
        imageView.setImageDrawable(transitionDrawable);  
        transitionDrawable.startTransition(500);  
    }  
	
	 /**
	  * Load callback used only for remote addresses; curType decides what is done with the bitmap
	  * after it is shown.
	  */
	 public class CustomBitmapLoadCallBack extends SimpleBitmapLoadCallBack<ImageView> {  
		 private CircleEntity curCircle;
		 private int curType;
		 public final static int TYPE_AVARAR        = 1;
		 public final static int TYPE_CIRCLE_IMAGE = 2;
		 public CustomBitmapLoadCallBack(CircleEntity circle, int type) {
			 this.curCircle = circle;
			 this.curType   = type;
		 }
		 
	      
	        @Override  
	        public void onLoading(ImageView container, String uri, BitmapDisplayConfig config,  
	                long total, long current) {  
	        }  
	      
	        @Override  
	        public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,  
	                BitmapDisplayConfig config, BitmapLoadFrom from) {  
	            // The bitmap is shown first, so a later file or database failure still leaves the
	            // picture on screen.
	            fadeInDisplay(container, bitmap);

	            if(this.curType == CustomBitmapLoadCallBack.TYPE_AVARAR) {
		            String avatarLocalPath = StringsHelper.generatePhotoPath(curCircle.getUserId());
		            File avatarFile = new File(avatarLocalPath);
			   		// An existing file is kept and the entity is not updated here; getView adopts
			   		// that file on its next bind.
			   		if(avatarFile.exists()) return ;
			   		FileOutputStream out;
					try {
						out = new FileOutputStream(avatarFile);
						try {
							// Saved as JPEG at quality 100 whatever the source format. The path is
							// recorded only after the stream closes without an IOException.
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
							out.flush();
						} finally {
							out.close();
						}
						curCircle.setUserAvatar(avatarLocalPath);
						ddxyDb.update(curCircle, "userAvatar");
					} catch (FileNotFoundException e) {
						Logger.i("test", "fail to get file "+e.getMessage());
					} catch (IOException e) {
						Logger.i("test", "file io e: "+e.getMessage());
					}catch (DbException e) {
						e.printStackTrace();
						Logger.i("test", "fail to update local circle user avatar.");
					}
	            }else if(this.curType ==CustomBitmapLoadCallBack.TYPE_CIRCLE_IMAGE){
	            	Logger.i("test", "this is circle image...");
	            	
	            	//保存到本地，并用本地路径替换图片地址。
	            	String imageLocalPath = StringsHelper.generateCirclePath(curCircle.getTime(),curCircle.getRemoteImageUrls());
	            	Logger.i("test", "image local path : "+imageLocalPath);
	            	FileOutputStream out;
					try {
						out = new FileOutputStream(imageLocalPath);
						try {
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
							out.flush();
						} finally {
							out.close();
						}
						// imageUrls then holds the single local path, so later binds take the
						// local branch and the pager receives just this one path.
						curCircle.setImageUrls(imageLocalPath);
						ddxyDb.update(curCircle, "imageUrls");
					} catch (FileNotFoundException e) {
						Logger.i("test", "fail to get file "+e.getMessage());
					} catch (IOException e) {
						Logger.i("test", "file io e: "+e.getMessage());
					}catch (DbException e) {
						e.printStackTrace();
						Logger.i("test", "fail to update local circle image.");
					}
	            }
	        }  
	    }
	
}
