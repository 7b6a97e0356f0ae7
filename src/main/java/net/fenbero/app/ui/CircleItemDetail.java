/*
 * Shows one circle post with its image or mood background, author, counters and comment thread,
 * and lets the user comment, reply, like, unlike, copy and delete their own comments. onCreate
 * reloads the post from the local database, builds the header, draws the locally stored comments
 * and then asks the server for the first page. New server comments are saved locally and the
 * thread is redrawn from database rows. Later pages, new comments and like or unlike results
 * follow the same pattern: post to the server, persist the result locally, then patch the visible
 * views and counters. The methods share the drawn comment list, the current reply target and the
 * row last clicked for deletion.
 */
package net.fenbero.app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ant.liao.GifView;
import com.ant.liao.GifView.GifImageType;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fenbero.app.AppConfig;
import net.fenbero.app.R;
import net.fenbero.app.bean.CircleCommentEntity;
import net.fenbero.app.bean.CircleEntity;
import net.fenbero.app.common.DateHelper;
import net.fenbero.app.common.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class CircleItemDetail extends BaseActivity {
	/**
	 * Loads remote images such as avatars and the post image into ImageViews; it is created in
	 * onCreate before any display call uses it.
	 */
	private BitmapUtils bitmapUtils;

	/**
	 * Intent extra key under which the caller passes the serialized CircleEntity; only its id is
	 * relied on, since onCreate re-reads the row from the database.
	 */
	public static final String INTENT_ITEM_KEY = "net.fenbero.app.ui.circleItemDetail";
	/**
	 * The views below are bound by ViewUtils.inject in onCreate, which must run after
	 * setContentView; until then these fields are null.
	 */
	@ViewInject(R.id.circle_item_msg)
	private TextView itemMsg;
	@ViewInject(R.id.circle_item_time)
	private TextView itemTime;
	@ViewInject(R.id.circle_item_avatar)
	private ImageView itemAvatar;
	@ViewInject(R.id.circle_item_user_name)
	private TextView itemUserName;
	@ViewInject(R.id.circle_like_count)
	private TextView likeCount;
	@ViewInject(R.id.circle_like_icon)
	private ImageView likeIcon;
	@ViewInject(R.id.circle_unlike_count)
	private TextView unlikeCount;
	@ViewInject(R.id.circle_unlike_icon)
	private ImageView unlikeIcon;
	@ViewInject(R.id.circle_comment_count)
	private TextView commentCount;

	@ViewInject(R.id.circle_item_detail_comment_text)
	private EditText commentText;
	@ViewInject(R.id.circle_item_detail_comment)
	private LinearLayout commentLayout;
	@ViewInject(R.id.circle_item_load_more_btn)
	private TextView loadMoreBtn;
	@ViewInject(R.id.circle_no_comment_tip)
	private TextView noCommentTip;
	@ViewInject(R.id.circle_loading_comment)
	private LinearLayout loadingComment;
	@ViewInject(R.id.circle_loading_comment_gif)
	private GifView loadingCommentGif;

	/**
	 * Number of images to show, clamped to 0 or 1; it picks between the text-only layout and the
	 * single-image layout.
	 */
	private int imgCount;
	/**
	 * The post being shown, reloaded from the local database; its counters and like or unlike ids
	 * are changed in place and written back with updates limited to named columns.
	 */
	private CircleEntity circleItem;
	private LayoutInflater commentInflater;
	/**
	 * Comment the next send will answer; null means a top-level comment. CommentItemClickListener
	 * sets and clears it, and a successful send clears it.
	 */
	private CircleCommentEntity replyComment;
	/**
	 * Comments currently drawn, newest first; the last element's remote id is the paging cursor
	 * for clickLoadMore. It can be null when the local query returns null.
	 */
	List<CircleCommentEntity> comments;

	/**
	 * One page: the row limit for local queries and the exact count that makes the first load show
	 * the load-more button.
	 */
	private int pageSize = 30;
	/**
	 * Local database handle shared by every query and update in this screen.
	 */
	private DbUtils ddxyDb = AppConfig.getDbUtis(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The serialized entity supplies only the id; re-reading the row picks up the latest local
		// counters. If the lookup throws, the deserialized copy is kept.
		Intent intent = getIntent();
		this.circleItem = (CircleEntity) intent
				.getSerializableExtra(INTENT_ITEM_KEY);
		try {
			this.circleItem = ddxyDb.findById(CircleEntity.class,
					circleItem.getId());
		} catch (DbException e1) {
			e1.printStackTrace();
		}

		bitmapUtils = new BitmapUtils(this);

		// imageUrls is a comma-separated list, and null means no images. Example: "a.jpg,b.jpg"
		// splits into two entries and is clamped to one below, so only a.jpg is displayed, while
		// the pager still receives both.
		String imageStr = this.circleItem.getImageUrls();
		final String[] imageUris;
		if (imageStr == null) {
			imageUris = new String[] {};
		} else {
			imageUris = imageStr.split(",");
		}
		this.imgCount = imageUris.length;

		// only the first image is shown in the detail layout
		if (this.imgCount > 1) {
			this.imgCount = 1;
		}
		// Case 0 uses the text layout with the mood colour as background; any other count uses the
		// image layout. Either way the layout must be set before ViewUtils.inject below.
		switch (this.imgCount) {
		case 0:
			setContentView(R.layout.circle_item_detail_0_img);
			RelativeLayout contentBox = (RelativeLayout) findViewById(R.id.circle_item_content);
			Logger.i("test",
					"cur circle mood bg." + this.circleItem.getMoodBg());
			// getColorByBgStr maps the stored mood background string to a colour resource id,
			// which getColor turns into a colour value.
			contentBox.setBackgroundColor(getResources().getColor(
					CircleEntity.getColorByBgStr(this.circleItem.getMoodBg())));
			break;
		default:
			setContentView(R.layout.circle_item_detail_1_img);
			ImageView imgItem = (ImageView) findViewById(R.id.circle_item_detail_img);
			bitmapUtils = new BitmapUtils(this);
			bitmapUtils.display(imgItem, imageUris[0]);
			// Tapping the image opens the pager with the full array, not just the first image.
			imgItem.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(CircleItemDetail.this, MultiImgsPager.class);
					Bundle imagePathsBudle = new Bundle();
					imagePathsBudle.putSerializable(MultiImgsPager.IMAGE_INTENT_KEY, imageUris);
					intent.putExtras(imagePathsBudle);
					startActivity(intent);
				}
			});
			break;
		}

		// Binds the @ViewInject fields against whichever layout was set above, so both layouts
		// need every injected id.
		ViewUtils.inject(this);

		// With no avatar URL the avatar view is left as the layout defines it.
		if (this.circleItem.getUserAvatar() != null)
			bitmapUtils.display(itemAvatar, this.circleItem.getUserAvatar());

		itemUserName.setText(this.circleItem.getUserName());
		itemTime.setText(DateHelper.timeToHumanityStr(this.circleItem.getTime()));

		// Empty text hides the message view; getContent must not be null here.
		if (this.circleItem.getContent().toString().equals("")) {
			itemMsg.setVisibility(View.GONE);
		} else {
			itemMsg.setText(this.circleItem.getContent());
		}

		// Unlike totals are kept at or below zero: a negative value is shown as is, and zero shows
		// the unlike label. A positive circleUnlikeId means the current user has unliked, so the
		// icon and count are highlighted. Example: unlikeNum -2 with unlike id 7 shows "-2" in the
		// down colour.
		if (this.circleItem.getUnlikeNum() < 0) {
			unlikeCount.setText(this.circleItem.getUnlikeNum() + "");
			if (this.circleItem.getCircleUnlikeId() > 0) {
				unlikeIcon.setImageResource(R.drawable.down);
				unlikeCount.setTextColor(getResources().getColor(
						R.color.circle_down_color));
			}
		} else {
			unlikeCount.setText(R.string.unlike);
		}
		// The like total is shown only when positive; a positive circleLikeId marks the user's own
		// like and turns the count sky blue.
		if (this.circleItem.getLikeNum() > 0) {
			likeCount.setText(this.circleItem.getLikeNum() + "");
			if (this.circleItem.getCircleLikeId() > 0) {
				likeIcon.setImageResource(R.drawable.up);
				likeCount.setTextColor(getResources().getColor(R.color.sky_blue));
			}
		} else {
			Logger.i("test", "set r string like...");
			likeCount.setText(R.string.like);
		}
		// With no comments the count view keeps its layout text.
		if (this.circleItem.getCommentNum() > 0) {
			commentCount.setText(this.circleItem.getCommentNum() + "");
		}
		
		this.commentInflater = LayoutInflater.from(this);
		
		// The spinner stays until initRemoteComment's callback hides it. Order matters:
		// commentInflater must be set before loadLocalComments draws the cached comments, and
		// initRemoteComment then fetches and may redraw them.
		loadingCommentGif.setGifImage(R.drawable.loading_bg_white);
		loadingCommentGif.setShowDimension(40, 40);
		loadingCommentGif.setGifImageType(GifImageType.COVER);
		loadingCommentGif.setVisibility(View.VISIBLE);
		loadLocalComments();
		initRemoteComment();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each time the screen comes back, it checks that the post row still exists; if the row is
		// gone the activity finishes and shows a toast. A database error is only logged and keeps
		// the screen open.
		try {
			CircleEntity tmpCircle = ddxyDb.findFirst(Selector
					.from(CircleEntity.class).where("id", "=",
							this.circleItem.getId()));
			if (tmpCircle == null) {
				Logger.i("test", "circle has been deleted...");
				finish();
				Toast.makeText(this.getApplicationContext(),
						R.string.circle_already_delete_tip, Toast.LENGTH_SHORT)
						.show();
			}

		} catch (DbException e) {
			Logger.i("test", "fail to find the circle on resume.."
					+ e.getMessage());
		}
	}

	/**
	 * Sends the trimmed comment text, plus the replied comment's author and remote id when
	 * replyComment is set. On success the comment is saved locally with the id the server
	 * assigned, the post's comment count is raised and saved, and a row is inserted at the top of
	 * the thread. Input that is empty after trimming only shows a toast.
	 */
	public void clickCommit(View v) {
		final String content = commentText.getText().toString().trim();

		if (content.isEmpty()) {
			Toast.makeText(getApplicationContext(),
					R.string.no_circle_comment_tip, Toast.LENGTH_SHORT).show();
		} else {
			RequestParams params = new RequestParams();
			params.addBodyParameter("content", content);
			params.addBodyParameter("circle_id",
					this.circleItem.getRemoteCircleId() + "");
			params.addBodyParameter("circle_user_id",
					this.circleItem.getUserId() + "");
			// ddxyToken must be present in AppConfig.userInfo, because toString is called on it;
			// every request in this screen sends it.
			params.addBodyParameter("ddxy_token", AppConfig.userInfo
					.get("ddxyToken").toString());
			// Reply fields are sent only when a reply target is set; slave_user_id is the author
			// of the replied comment.
			if (this.replyComment != null) {
				params.addBodyParameter("slave_user_id",
						this.replyComment.getMasterUserId() + "");
				params.addBodyParameter("slave_comment_id",
						this.replyComment.getRemoteCircleCommentId() + "");
				Logger.i("test",
						"reply commentid: "
								+ this.replyComment.getRemoteCircleCommentId());
			}

			HttpUtils http = new HttpUtils();
			http.send(HttpMethod.POST, "https://server.example/AppApi/circleComment/comment", params,
					new RequestCallBack<String>() {

						// Modal progress dialog shown when the request starts and cancelled in
						// both callbacks; touching outside does not dismiss it.
						private Dialog operatingDialog = new Dialog(
								CircleItemDetail.this,
								R.style.operating_dialog);

						@Override
						public void onStart() {
							super.onStart();
							operatingDialog
									.setContentView(R.layout.operating_layout);
							operatingDialog.setCanceledOnTouchOutside(false);
							operatingDialog.show();
						}

						@Override
						public void onFailure(HttpException httpExc, String info) {
							operatingDialog.cancel();
							Toast.makeText(getApplicationContext(),
									R.string.app_http_exc_tip, Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> response) {
							try {
								Logger.i("test", response.result);
								JSONObject resJson = new JSONObject(
										response.result);
								// A false status means the server rejected the comment: the user
								// gets a toast and nothing is saved.
								Boolean status = resJson.getBoolean("status");

								if (status) {
									// save local
									CircleCommentEntity comment = new CircleCommentEntity();
									// Values come from the post and from the logged-in user in
									// AppConfig.userInfo; userId is cast to Integer and name and
									// avatar to String.
									comment.setCircleId(circleItem
											.getRemoteCircleId());
									comment.setCircleUserId(circleItem
											.getUserId());
									comment.setMasterUserId((Integer) AppConfig.userInfo
											.get("userId"));
									comment.setMasterUserName((String) AppConfig.userInfo
											.get("name"));
									comment.setMasterUserAvatarUri((String) AppConfig.userInfo
											.get("avatar"));

									comment.setContent(content);
									comment.setTime(System
											.currentTimeMillis());
									comment.setIsSend(true);

									// 获取服务器端的id
									JSONObject data = new JSONObject(
											resJson.getString("data"));
									// data arrives as a JSON string and is parsed a second time
									// above; its circle_comment_id becomes the remote id that
									// duplicate checks and reply links rely on.
									comment.setRemoteCircleCommentId(data
											.getInt("circle_comment_id"));

									if (replyComment != null) {
										comment.setSlaveUserId(replyComment
												.getMasterUserId());
										comment.setSlaveCommentId(replyComment
												.getRemoteCircleCommentId());
									}

									// After the save, findFirst(comment) reads the stored row back
									// by matching the entity's values; savedComment supplies the
									// time and user id for the new row.
									ddxyDb.save(comment);

									CircleCommentEntity savedComment = ddxyDb
											.findFirst(comment);

									// dynamic update circle list view
									circleItem.setCommentNum(circleItem
											.getCommentNum() + 1);
									// Only commentNum is written, so the other columns of the
									// local row are not overwritten from this in-memory copy.
									ddxyDb.update(circleItem, "commentNum");
									
									// The thread now has at least one entry, so the empty tip is
									// hidden.
									noCommentTip.setVisibility(View.GONE);

									LayoutInflater inflater = LayoutInflater
											.from(CircleItemDetail.this);
									View attachView;
									// A reply uses the reply layout and quotes the replied comment
									// as author and content. Tapping the quote selects it as a
									// quoted comment, and tapping its author opens that user.
									if (replyComment != null) {
										attachView = inflater
												.inflate(
														R.layout.circle_comment_item_reply,
														null);
										TextView slaveCommentContent = ((TextView) attachView
												.findViewById(R.id.circle_comment_slave_content));
										TextView slaveUserName = ((TextView) attachView
												.findViewById(R.id.circle_comment_slaver));
										slaveCommentContent
												.setText(replyComment.getMasterUserName()
														+ "："
														+ replyComment
																.getContent());
										slaveUserName.setText(replyComment
												.getMasterUserName());

										// 点击用户名事件
										slaveUserName
												.setOnClickListener(new CommentUserClickListener(
														replyComment
																.getMasterUserId()));
										// 被回复评论点击事件
										slaveCommentContent
												.setOnClickListener(new CommentItemClickListener(
														replyComment, true));

									} else {
										attachView = inflater
												.inflate(
														R.layout.circle_comment_item_master,
														null);
									}
									// commentItem is the row container inside the inflated layout;
									// it is the view added to the thread and the one that carries
									// the click listener.
									LinearLayout commentItem = ((LinearLayout) attachView
											.findViewById(R.id.circle_comment_item));
									TextView commentMasterName = (TextView) attachView
											.findViewById(R.id.circle_comment_master);
									TextView commentContent = (TextView) attachView
											.findViewById(R.id.circle_comment_content);
									ImageView commentMasterAvatar = (ImageView) attachView
											.findViewById(R.id.circle_comment_master_avatar);
									TextView commentTime = ((TextView) attachView
											.findViewById(R.id.circle_comment_item_time));

									commentMasterName
											.setText(AppConfig.userInfo
													.get("name")
													.toString());
									commentContent
											.setText(content);
									commentTime
											.setText(DateHelper
													.timeToHumanityStr(savedComment
															.getTime()));
									bitmapUtils
											.display(
													commentMasterAvatar,
													(String) AppConfig.userInfo
															.get("avatar"));

									commentMasterName
											.setOnClickListener(new CommentUserClickListener(
													savedComment
															.getMasterUserId()));
									commentItem
											.setOnClickListener(new CommentItemClickListener(
													savedComment, false));

									// Index 0 puts the new comment first, matching the
									// newest-first order of the drawn list. It is not appended to
									// comments, so the paging cursor stays on the oldest loaded
									// comment.
									commentLayout.addView(commentItem, 0);

									// Restores the default hint and clears the reply target so the
									// next comment is top-level.
									commentText.setText("");
									commentText.setHint(R.string.circle_item_comment_hint);
									replyComment = null;
									commentCount.setText(circleItem.getCommentNum()+ "");
								} else {
									Logger.i("test","fail to save in remote server.");
									Toast.makeText(getApplicationContext(),
											R.string.fail_to_comment_circle,
											Toast.LENGTH_SHORT).show();
								}

							} catch (JSONException e) {
								Logger.i("test",
										"json parse fail:" + e.getMessage());
							} catch (DbException e) {
								Logger.i("test", "fail:" + e.getMessage());
							}
							// Also runs after either catch block, so the dialog closes on parse or
							// database errors.
							operatingDialog.cancel();

						}
					});
		}
	}

	/**
	 * Opens the post author's profile, passing the need-remote flag as true.
	 */
	public void clickUserName(View v) {
		Intent intent = new Intent();
		intent.putExtra(MeFriendDetail.INTENT_USER_ID,
				this.circleItem.getUserId());
		intent.putExtra(MeFriendDetail.INTENT_NEED_REMOTE_FLAG, true);
		intent.setClass(this, MeFriendDetail.class);
		startActivity(intent);
	}

	/**
	 * Uses the remote id of the last drawn comment as a cursor. The server gets it as comment_id,
	 * any returned comments not yet stored locally are saved, and then up to pageSize local rows
	 * of this post with a smaller remote id are appended below. Example: if the oldest drawn id is
	 * 120, rows below 120 come back newest first, join comments, and the next call continues from
	 * the new last id. comments must hold at least one entry; the button first appears only after
	 * a full first page.
	 */
	public void clickLoadMore(final View moreCommentBtn) {
		Logger.i("test", "load more comments ....");
		// The button is hidden and the spinner shown while the request runs; each callback path
		// below hides the spinner again.
		moreCommentBtn.setVisibility(View.GONE);
		loadingComment.setVisibility(View.VISIBLE);
		
		int curLastCommentId = comments.get(comments.size()-1).getRemoteCircleCommentId();
		
		RequestParams params = new RequestParams();
		params.addBodyParameter("circle_id", this.circleItem.getRemoteCircleId()
				+ "");
		params.addBodyParameter("ddxy_token", AppConfig.userInfo
				.get("ddxyToken").toString());
		// comment_id carries the cursor to the server.
		params.addBodyParameter("comment_id", curLastCommentId+"");
		HttpUtils http = new HttpUtils();
		http.send(HttpMethod.POST, "https://server.example/AppApi/circleComment/loadMore", params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException httpExc, String info) {
						Logger.i("test","fail to connect to server.." + httpExc.getMessage());
						loadingComment.setVisibility(View.GONE);
						moreCommentBtn.setVisibility(View.VISIBLE);
						Toast.makeText(getApplicationContext(),
								R.string.app_http_exc_tip, Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						Logger.i("test", response.result);
						try {
							JSONObject res = new JSONObject(response.result);
							if (res.getBoolean("status")) {
								JSONArray data = new JSONArray(
										res.getString("data"));
								for (int i = 0; i < data.length(); i++) {
									JSONObject jComment = data
											.getJSONObject(i);
									// 判断是否需要更新，若有更新才需要添加到本地
									Long newCommentItemCount = ddxyDb
											.count(Selector
													.from(CircleCommentEntity.class)
													.where("remoteCircleCommentId",
															"=",
															jComment.getInt("comment_id")));
									// A zero count means the comment is new; rows already stored
									// are left unchanged.
									if (newCommentItemCount <= 0) {
										Logger.i("test",
												"local not exist : "
														+ jComment.getInt("comment_id"));
										CircleCommentEntity tmpComment = new CircleCommentEntity();
										tmpComment
												.setCircleId(circleItem
														.getRemoteCircleId());
										tmpComment
												.setCircleUserId(jComment
														.getInt("circle_user_id"));
										tmpComment
												.setRemoteCircleCommentId(jComment
														.getInt("comment_id"));

										tmpComment
												.setMasterUserId(jComment
														.getInt("master_user_id"));
										tmpComment
												.setMasterUserName(jComment
														.getString("master_user_name"));
										tmpComment
												.setMasterUserAvatarUri(jComment
														.getString("master_user_avatar"));
										tmpComment
												.setSlaveCommentId(jComment
														.getInt("slave_comment_id"));
										tmpComment
												.setSlaveUserId(jComment
														.getInt("slave_user_id"));
										// getString throws if the key is absent, which sends the
										// whole batch to the JSONException handler; rows saved
										// earlier in the loop stay saved.
										tmpComment
												.setSlaveUserName(jComment
														.getString("slave_user_name"));
										tmpComment
												.setContent(jComment.getString("content"));
										tmpComment
												.setTime(jComment.getLong("time"));
										tmpComment.setIsSend(true);
										ddxyDb.save(tmpComment);
									}
								}
								
								loadingComment.setVisibility(View.GONE);
								moreCommentBtn.setVisibility(View.VISIBLE);

								// Reads the page from the local table rather than from the
								// response, so it mixes rows just saved with rows cached earlier;
								// only rows below the cursor qualify.
								List<CircleCommentEntity> loadMoreComments = ddxyDb.findAll(Selector.from(CircleCommentEntity.class)
											.where("circleId", "=", circleItem.getRemoteCircleId())
											.and("remoteCircleCommentId", "<", curLastCommentId)
											.limit(pageSize)
											.orderBy("time", true));
								if(loadMoreComments != null){
									Iterator<CircleCommentEntity> commentIt = loadMoreComments.iterator();
									while (commentIt.hasNext()) {
										CircleCommentEntity tmpComment = commentIt.next();
										// Each appended comment joins comments, so the last one
										// becomes the next cursor.
										comments.add(tmpComment);
										View attachView;
										// Same reply handling as loadLocalComments: the quoted
										// comment is looked up locally by remote id, with the
										// deleted text and stored slave user name as the fallback.
										if(tmpComment.getSlaveCommentId()>0){
											attachView = commentInflater.inflate(R.layout.circle_comment_item_reply, null);
											CircleCommentEntity slaveComment = ddxyDb.findFirst(Selector.from(CircleCommentEntity.class).where(
													WhereBuilder.b("remoteCircleCommentId", "=",tmpComment.getSlaveCommentId())));
											TextView slaveCommentContent =((TextView) attachView.findViewById(R.id.circle_comment_slave_content));
											TextView slaveUserName = ((TextView) attachView.findViewById(R.id.circle_comment_slaver));
											if(slaveComment != null){
												slaveCommentContent.setText(slaveComment
														.getMasterUserName()+"："+slaveComment.getContent());
												slaveUserName.setText(slaveComment
														.getMasterUserName());
												slaveCommentContent.setOnClickListener(new CommentItemClickListener(slaveComment,true));

											}else{
												slaveCommentContent.setText(R.string.commment_already_delete);
												slaveUserName.setText(tmpComment.getSlaveUserName());
											}
											slaveUserName.setOnClickListener(new CommentUserClickListener(tmpComment
													.getSlaveUserId()));
										}else{
											attachView = commentInflater.inflate(R.layout.circle_comment_item_master, null);
										}
										LinearLayout commentItem =((LinearLayout) attachView.findViewById(R.id.circle_comment_item));
										TextView commentMasterName = (TextView) attachView.findViewById(R.id.circle_comment_master);
										TextView commentContent = (TextView) attachView.findViewById(R.id.circle_comment_content);
										ImageView commentMasterAvatar = (ImageView) attachView.findViewById(R.id.circle_comment_master_avatar);
										
										commentMasterName.setText(tmpComment.getMasterUserName());
												commentContent.setText(tmpComment.getContent());
										TextView commentTime = ((TextView) attachView.findViewById(R.id.circle_comment_item_time));
										commentTime.setText(DateHelper.timeToHumanityStr(tmpComment.getTime()));
										bitmapUtils.display(commentMasterAvatar, tmpComment.getMasterUserAvatarUri());

										// Appended at the end, below the rows already shown, since
										// these are older.
										commentLayout.addView(commentItem);
										commentMasterName.setOnClickListener(new CommentUserClickListener(tmpComment.getMasterUserId()));
										commentItem.setOnClickListener(new CommentItemClickListener(tmpComment,false));
										commentItem.setOnLongClickListener(new CommentItemLongClickListener(tmpComment));
									}
								}

							} else {
								// A false status means the server has no more comments: the
								// spinner and the load-more button are both hidden and a toast
								// reports the end.
								loadingComment.setVisibility(View.GONE);
								loadMoreBtn.setVisibility(View.GONE);
								Toast.makeText(CircleItemDetail.this,
										R.string.circle_comment_load_more_finish,
										Toast.LENGTH_SHORT).show();
							}

						} catch (JSONException e) {
							e.printStackTrace();
							Logger.i("test", "fail to parse res" + e.getMessage());
							// After an error the button is shown again so the user can retry.
							loadingComment.setVisibility(View.GONE);
							moreCommentBtn.setVisibility(View.VISIBLE);
						} catch (DbException e) {
							Logger.i("test", "fail to count if exist the same comment in local or save new"+ e.getMessage());
							loadingComment.setVisibility(View.GONE);
							moreCommentBtn.setVisibility(View.VISIBLE);
						}
					}
				});
	}

	/**
	 * 加载本地已有评论
	 */
	private void loadLocalComments() {
		// Clears the drawn thread and rebuilds it from the first pageSize local rows for this
		// post, newest first. onCreate calls it, and initRemoteComment calls it again after saving
		// new rows. It replaces comments, so the load-more cursor restarts from this page.
		commentLayout.removeAllViews();
		// Starting from an empty list keeps comments non-null if the query throws; findAll below
		// may still replace it with null, which the check handles.
		comments = new ArrayList<CircleCommentEntity>();
		try {
				comments = ddxyDb
						.findAll(Selector.from(CircleCommentEntity.class)
								.where("circleId", "=",
										circleItem.getRemoteCircleId()).limit(pageSize)
								.orderBy("time", true));
				if(comments != null){
					Iterator<CircleCommentEntity> commentIt = comments.iterator();
					while (commentIt.hasNext()) {
						CircleCommentEntity tmpComment = commentIt.next();
						Logger.i("test",tmpComment.getContent()+"slave comment id: "+tmpComment.getSlaveCommentId());
						View attachView;
						// A positive slave comment id marks a reply. The quoted comment is looked
						// up locally by remote id; if it is absent, the deleted text and the
						// stored slave user name are shown instead.
						if(tmpComment.getSlaveCommentId()>0){
							attachView = commentInflater.inflate(R.layout.circle_comment_item_reply, null);
							CircleCommentEntity slaveComment = ddxyDb.findFirst(Selector.from(CircleCommentEntity.class).where(
									WhereBuilder.b("remoteCircleCommentId", "=",tmpComment.getSlaveCommentId())));
							TextView slaveUserName = ((TextView) attachView.findViewById(R.id.circle_comment_slaver));
							TextView slaveCommentContent =((TextView) attachView.findViewById(R.id.circle_comment_slave_content));
							if(slaveComment != null){
								slaveCommentContent.setText(slaveComment
										.getMasterUserName()+"："+slaveComment.getContent());
								slaveUserName.setText(slaveComment
										.getMasterUserName());
								slaveCommentContent.setOnClickListener(new CommentItemClickListener(slaveComment,true));
							}else{
								slaveCommentContent.setText(R.string.commment_already_delete);
								slaveUserName.setText(tmpComment.getSlaveUserName());
							}
							Logger.i("test","tmpComment slave user name: "+ tmpComment.getSlaveUserName());
							slaveUserName.setOnClickListener(new CommentUserClickListener(tmpComment.getSlaveUserId()));
						}else{
							attachView = commentInflater.inflate(R.layout.circle_comment_item_master, null);
						}
						LinearLayout commentItem =((LinearLayout) attachView.findViewById(R.id.circle_comment_item));
						TextView commentMasterName = (TextView) attachView.findViewById(R.id.circle_comment_master);
						TextView commentContent = (TextView) attachView.findViewById(R.id.circle_comment_content);
						ImageView commentMasterAvatar = (ImageView) attachView.findViewById(R.id.circle_comment_master_avatar);
						TextView commentTime = ((TextView) attachView.findViewById(R.id.circle_comment_item_time));

						commentMasterName.setText(tmpComment.getMasterUserName());
						commentContent.setText(tmpComment.getContent());
						commentTime.setText(DateHelper.timeToHumanityStr(tmpComment.getTime()));
						Logger.i("test","comment user avatar..."+tmpComment.getMasterUserAvatarUri());
						bitmapUtils.display(commentMasterAvatar, tmpComment.getMasterUserAvatarUri());

						// Rows are added in query order, so the newest comment appears first. Each
						// row gets a click (reply or delete), an author click (profile) and a long
						// click (copy).
						commentLayout.addView(commentItem);
						commentMasterName.setOnClickListener(new CommentUserClickListener(tmpComment.getMasterUserId()));
						commentItem.setOnClickListener(new CommentItemClickListener(tmpComment,false));
						commentItem.setOnLongClickListener(new CommentItemLongClickListener(tmpComment));

					}
				}else{
					// A null result leaves comments null; the empty tip is shown later by
					// initRemoteComment's callbacks, not here.
					Logger.i("test", "no comment tip ... show");
				}
		} catch (DbException e) {
			Logger.i("test", "Load local comments fail...");
		}
	}

	/**
	 * 加载服务器端评论
	 */
	private void initRemoteComment() {
		// Fetches the first comments and fresh counters for the post. It saves each comment whose
		// remote id is not stored yet, redraws from the database only if at least one was new,
		// then writes the comment, like and unlike totals to the local row and updates the labels.
		// The empty tip appears when no comment is drawn after a network failure or any parsed
		// response.
		RequestParams params = new RequestParams();
		params.addBodyParameter("circle_id", this.circleItem.getRemoteCircleId()
				+ "");
		params.addBodyParameter("ddxy_token", AppConfig.userInfo
				.get("ddxyToken").toString());

		HttpUtils http = new HttpUtils();
		http.send(HttpMethod.POST, "https://server.example/AppApi/circleComment/initComment", params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException httpExc, String info) {
						loadingComment.setVisibility(View.GONE);
						// A null list and an empty list both count as no comments.
						if (comments == null
								|| (comments != null && comments.size() < 1)) {
							noCommentTip.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						Logger.i("test", response.result);
						try {
							JSONObject res = new JSONObject(response.result);
							if (res.getBoolean("status")) {
								JSONObject retData = new JSONObject(
										res.getString("data"));

								//在获取服务器端结果不为空的情况下才进行处理
								//“null”这个字符串要另外判断，jsonobject过度。
								JSONArray data;
								// getString throws if the comments key is absent, and the
								// JSONException handler then only hides the spinner.
								if (retData.getString("comments") == null || retData.getString("comments").equals("null")) {
										data = new JSONArray();
								} else {
									data = new JSONArray(
											retData.getString("comments"));
								}
								
								// Set once any comment is saved, so the redraw happens at most
								// once per response.
								Boolean hasNewComment = false;
								for (int i = 0; i < data.length(); i++) {
									JSONObject jComment = data
											.getJSONObject(i);
									// 判断是否需要更新，若有更新才需要添加到本地
									CircleCommentEntity existComment = ddxyDb
											.findFirst(Selector
													.from(CircleCommentEntity.class)
													.where("remoteCircleCommentId",
															"=",
															jComment.getInt("comment_id")));
									if (existComment == null) {
										Logger.i("test",
												"local not exist : "
														+ jComment.getInt("comment_id"));
										CircleCommentEntity tmpComment = new CircleCommentEntity();
										tmpComment
												.setCircleId(circleItem
														.getRemoteCircleId());
										tmpComment
												.setCircleUserId(jComment
														.getInt("circle_user_id"));
										tmpComment
												.setRemoteCircleCommentId(jComment
														.getInt("comment_id"));

										tmpComment
												.setMasterUserId(jComment
														.getInt("master_user_id"));
										tmpComment
												.setMasterUserName(jComment
														.getString("master_user_name"));
										tmpComment
												.setMasterUserAvatarUri(jComment
														.getString("master_user_avatar"));

										tmpComment
												.setSlaveCommentId(jComment
														.getInt("slave_comment_id"));
										tmpComment
												.setSlaveUserId(jComment
														.getInt("slave_user_id"));
										// optString tolerates a missing slave_user_name, unlike
										// the other fields here, which are read with get methods
										// that throw.
										tmpComment
												.setSlaveUserName(jComment
														.optString("slave_user_name"));
										tmpComment
												.setContent(jComment.getString("content"));
										tmpComment
												.setTime(jComment.getLong("time"));
										tmpComment.setIsSend(true);
										Logger.i("test", "init comment save: "+tmpComment.getContent()+"--"+tmpComment.getSlaveCommentId());
										ddxyDb.save(tmpComment);
										if (!hasNewComment) {
											hasNewComment = true;
										}
									}
								}

								// The redraw replaces the thread with the newest pageSize local
								// rows, so server comments saved above appear in time order.
								if(hasNewComment)
									loadLocalComments();

								loadingComment.setVisibility(View.GONE);
								// 本地数据一个正好一页的数据，显示加载更多
								if (comments != null && comments.size() == pageSize) {
									// Example: with pageSize 30, exactly 30 drawn rows show the
									// button, while 12 keep it hidden.
									loadMoreBtn.setVisibility(View.VISIBLE);
								}

								//更新remote counts
								JSONObject updateCounts = new JSONObject(retData.getString("update_counts"));
								circleItem.setCommentNum(updateCounts.getInt("comment_num"));
								circleItem.setUnlikeNum(updateCounts.getInt("unlike_num"));
								circleItem.setLikeNum(updateCounts.getInt("like_num"));
								ddxyDb.update(circleItem,"commentNum","unlikeNum","likeNum");

								Logger.i("test","commentNum: "+circleItem.getCommentNum()+" unlikeNum: "+circleItem.getUnlikeNum()+" likeNum: "+circleItem.getLikeNum());
								if(circleItem.getCommentNum()>0){
									commentCount.setText(circleItem.getCommentNum()+"");
								}
								if(circleItem.getLikeNum()>0){
									likeCount.setText(circleItem.getLikeNum()+"");
								}
								
								if(circleItem.getUnlikeNum()<0){
									unlikeCount.setText(circleItem.getUnlikeNum()+"");
								}
								

							} else {
								// A false status means nothing to load: the spinner and the
								// load-more button are hidden.
								Logger.i("test", "no new comment datas.");
								loadingComment.setVisibility(View.GONE);
								loadMoreBtn.setVisibility(View.GONE);
							}

							
							// Runs after both the accepted and the rejected response.
							if (comments == null
									|| (comments != null && comments.size() < 1)) {
								noCommentTip.setVisibility(View.VISIBLE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Logger.i("test",
									"fail to parse res" + e.getMessage());
							loadingComment.setVisibility(View.GONE);
						} catch (DbException e) {
							Logger.i("test",
									"fail to count if exist the same comment in local or save new"
											+ e.getMessage());
							loadingComment.setVisibility(View.GONE);
						}
					}
				});
	}

	/**
	 * Opens the more-options screen with the current in-memory post, including any counters
	 * changed on this screen.
	 */
	public void clickMore(View v) {
		Intent intent = new Intent();
		intent.setClass(CircleItemDetail.this, CircleItemDetailMore.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable(CircleItemDetailMore.INTENT_CIRCLE_ITEM_KEY,
				this.circleItem);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	public void clickBackward(View v) {
		// Closes the screen; every change was already written when it was made.
		finish();
	}

	/**
	 * The user's own comment row that was sent to the delete screen; onActivityResult hides it
	 * after a successful delete. Only the row clicked last is kept.
	 */
	private LinearLayout clickedCommentView;
	/**
	 * Request code that ties the delete screen's result to onActivityResult.
	 */
	private final static int INTENT_FOR_DELETE_RESULT = 1;

	/**
	 * 评论点击事件监听器
	 */
	class CommentItemClickListener implements OnClickListener {
		/**
		 * The comment this row stands for; isSlaveComment is true for the quoted part of a reply
		 * row.
		 */
		private CircleCommentEntity comment;
		private Boolean isSlaveComment;

		public CommentItemClickListener(CircleCommentEntity clickedComment,
				Boolean isSlaveflag) {
			this.comment = clickedComment;
			this.isSlaveComment = isSlaveflag;
		}

		@Override
		public void onClick(View v) {
			// There are three cases. For the user's own comment shown as a quote, only a toast
			// appears. For someone else's comment, it becomes the reply target or stops being it,
			// and the keyboard is toggled. For the user's own top-level comment, the reply state
			// is cleared, the keyboard is hidden and the delete screen opens.
			if (this.comment.getMasterUserId() == (Integer) AppConfig.userInfo
					.get("userId") && this.isSlaveComment) {
				// 自己不能回复自己被回复的评论
				Toast.makeText(CircleItemDetail.this, R.string.unable_reply_self,Toast.LENGTH_SHORT).show();
			} else {
				InputMethodManager imm = (InputMethodManager) v.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (this.comment.getMasterUserId() != (Integer) AppConfig.userInfo
						.get("userId")) {
					// Clicking the current reply target again clears it. Example: tapping comment
					// 55 puts its author in the hint and makes it replyComment; tapping 55 again
					// restores the default hint and sets replyComment to null.
					if (replyComment != null
							&& replyComment.getRemoteCircleCommentId() == comment
									.getRemoteCircleCommentId()) {
						commentText
								.setHint(R.string.circle_item_comment_hint);
						replyComment = null;
					} else {
						replyComment = comment;
						commentText.setHint("回复 " + comment.getMasterUserName());
						Logger.i("test", "ddxy db version: "+ddxyDb.getDatabase().getVersion());
					}
					// toggleSoftInput shows the keyboard if it is hidden and hides it if it is
					// shown, whichever hint branch ran.
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				} else {
					commentText.setHint(R.string.circle_item_comment_hint);
					replyComment = null;
					imm.hideSoftInputFromWindow(v.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);

					Intent intent = new Intent();
					intent.setClass(CircleItemDetail.this,CircleItemCommentDelete.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable(CircleItemCommentDelete.INTENT_DELETE_COMMENT_ITEM,this.comment);
					intent.putExtras(bundle);
					// 接受删除操作对本地的修改
					startActivityForResult(intent,
							INTENT_FOR_DELETE_RESULT);
					// Remembers the clicked row so a successful delete result can hide it.
					clickedCommentView = (LinearLayout) v;
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On RESULT_OK from the delete screen, the remembered row is hidden and the comment count
		// is lowered and saved; a count at zero or below restores the comment label. Example: a
		// count of 1 becomes 0 and shows the label. The row is hidden, not removed, and stays in
		// comments.
		if (requestCode == INTENT_FOR_DELETE_RESULT) {
			if (resultCode == Activity.RESULT_OK) {
				Logger.i("test", "Ok delete...");
				if (clickedCommentView != null) {
					clickedCommentView.setVisibility(View.GONE);
					circleItem.setCommentNum(circleItem.getCommentNum()-1);
					if(circleItem.getCommentNum()<=0){
						commentCount.setText(R.string.comment);
					}else{
						commentCount.setText(circleItem.getCommentNum()+"");
					}
					try {
						ddxyDb.update(circleItem, "commentNum");
					} catch (DbException e) {
						Logger.i("test", "local dec commentNum..fail...");
					}
				}
			} else {
				Logger.i("test", "Cancel delete...");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 点击评论用户，到用户详情界面监听器
	 */
	class CommentUserClickListener implements OnClickListener {
		/**
		 * Id of the user whose profile opens; unlike clickUserName, no need-remote flag is passed.
		 */
		private int userId;

		public CommentUserClickListener(int uId) {
			this.userId = uId;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra(MeFriendDetail.INTENT_USER_ID, this.userId);
			intent.setClass(CircleItemDetail.this, MeFriendDetail.class);
			startActivity(intent);
		}
	}

	/**
	 * 长按复制评论内容监听器
	 */
	class CommentItemLongClickListener implements OnLongClickListener {
		private CircleCommentEntity comment;

		public CommentItemLongClickListener(CircleCommentEntity clickedComment) {
			this.comment = clickedComment;
		}

		@Override
		public boolean onLongClick(View v) {
			// Copies the comment text to the clipboard and returns true, which consumes the long
			// press so the row's click listener does not also fire.
			ClipboardManager clip = (ClipboardManager) CircleItemDetail.this
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clip.setText(this.comment.getContent());
			Toast.makeText(CircleItemDetail.this, R.string.ok_copy,
					Toast.LENGTH_SHORT).show();
			return true;
		}
	}

	/**
	 * Sends the current like and unlike ids so the server sees the user's present state. On
	 * success the same ids pick one of three local updates: remove an existing like, turn an
	 * unlike into a like, or add a new like. The response's like_id is read only when a like is
	 * created.
	 */
	public void clickItemLike(View v) {
		int remoteCircleId = Integer.valueOf(this.circleItem
				.getRemoteCircleId());
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("circle_id", remoteCircleId + "");
		params.addQueryStringParameter("unlike_id",
				this.circleItem.getCircleUnlikeId() + "");
		params.addQueryStringParameter("like_id",
				this.circleItem.getCircleLikeId() + "");
		Logger.i("test", "click like btn: unlike_id: "+ this.circleItem.getCircleUnlikeId()+ " like_id: "+ this.circleItem.getCircleLikeId());
		params.addQueryStringParameter("ddxy_token", AppConfig.userInfo
				.get("ddxyToken").toString());
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpMethod.POST, "https://server.example/AppApi/circleLike/like", params, new RequestCallBack<String>() {

			private Dialog operatingDialog = new Dialog(CircleItemDetail.this,
					R.style.operating_dialog);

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
				Logger.i("test", "post fail" + httpExc.getMessage());
			}

			@Override
			public void onSuccess(ResponseInfo<String> response) {

				try {
					// The dialog is closed first, so it closes even if parsing fails.
					operatingDialog.cancel();
					Logger.i("test", response.result);
					JSONObject res = new JSONObject(response.result);
					if (res.getBoolean("status")) {
						JSONObject data = new JSONObject(res.getString("data"));
						try {
							// 1. 取消喜欢
							if (circleItem.getCircleLikeId() > 0) {
								Logger.i("test", "cancel like...");
								// Example: likeNum 3 with like id 12 becomes 2 with id 0 and a
								// grey icon; starting from 1, it becomes 0 and shows the like
								// label.
								circleItem.setLikeNum(circleItem.getLikeNum()-1);
								circleItem.setCircleLikeId(0);
								if(circleItem.getLikeNum() == 0){
									likeCount.setText(R.string.like);
								}else{
									likeCount.setText(circleItem.getLikeNum() + "");
								}
								likeIcon.setImageResource(R.drawable.up_gray);
								likeCount.setTextColor(getResources().getColor(
										R.color.mid_gray));
								ddxyDb.update(circleItem,"likeNum","circleLikeId");
							}
							// 2. 踩变喜欢
							else if (circleItem.getCircleUnlikeId() > 0) {
								Logger.i("test", "cancel unlike, do like.");

								// Unlike totals sit below zero, so adding 1 removes the user's
								// unlike: -1 becomes 0, which shows the unlike label. The like
								// total gains 1 and the new like id comes from the response.
								circleItem
										.setLikeNum(circleItem.getLikeNum() + 1);
								circleItem
										.setUnlikeNum(circleItem.getUnlikeNum() + 1);

								circleItem.setCircleUnlikeId(0);
								circleItem
										.setCircleLikeId(data.getInt("like_id"));
								
								if(circleItem.getUnlikeNum() == 0){
									unlikeCount.setText(R.string.unlike);
								}else{
									unlikeCount.setText(circleItem.getUnlikeNum()
											+ "");
								}
								likeCount.setText(circleItem.getLikeNum() + "");
								unlikeIcon
										.setImageResource(R.drawable.down_gray);
								likeIcon.setImageResource(R.drawable.up);
								unlikeCount.setTextColor(getResources().getColor(
										R.color.mid_gray));
								likeCount.setTextColor(getResources().getColor(
										R.color.sky_blue));

								// All four changed columns are written together, so the local row
								// matches the counters and ids now shown.
								ddxyDb.update(circleItem, "unlikeNum","likeNum", "circleUnlikeId","circleLikeId");
								
								
							}
							// 3. 直接做喜欢操作，不存在取消操作了
							else {
								Logger.i("test", "do like.");
								// Example: likeNum 0 becomes 1, and the server's like_id marks the
								// user's like so the next tap cancels it.
								circleItem
										.setLikeNum(circleItem.getLikeNum() + 1);
								circleItem
										.setCircleLikeId(data.getInt("like_id"));
								likeCount.setText(circleItem.getLikeNum()
										+ "");
								likeIcon.setImageResource(R.drawable.up);
								likeCount.setTextColor(getResources().getColor(
										R.color.sky_blue));

								ddxyDb.update(circleItem, "likeNum",
										"circleLikeId");
							}
						} catch (DbException dbExc) {
							// A database failure only prints a trace; the views have already been
							// updated.
							dbExc.printStackTrace();
						}

					} else {
						// A false status changes nothing locally.
						Toast.makeText(CircleItemDetail.this,
								R.string.fail_like_tip, Toast.LENGTH_SHORT)
								.show();
					}

				} catch (JSONException e) {
					Logger.i("test","fail to parse result  :" + e.getMessage());
				}
			}
		});
	}

	/**
	 * Mirrors clickItemLike with the unlike total moving downward: cancelling an existing unlike
	 * adds 1, turning a like into an unlike subtracts 1 from both totals, and a new unlike
	 * subtracts 1.
	 */
	public void clickItemUnlike(View v) {
		int remoteCircleId = Integer.valueOf(this.circleItem
				.getRemoteCircleId());

		RequestParams params = new RequestParams();
		params.addQueryStringParameter("circle_id", remoteCircleId + "");
		params.addQueryStringParameter("unlike_id",
				this.circleItem.getCircleUnlikeId() + "");
		params.addQueryStringParameter("like_id",
				this.circleItem.getCircleLikeId() + "");
		Logger.i("test", "click unlike btn: unlike_id: "+ this.circleItem.getCircleUnlikeId()+ " like_id: "+ this.circleItem.getCircleLikeId());
		params.addQueryStringParameter("ddxy_token", AppConfig.userInfo
				.get("ddxyToken").toString());
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpMethod.POST, "https://server.example/AppApi/circleLike/unlike", params,
				new RequestCallBack<String>() {

					private Dialog operatingDialog = new Dialog(
							CircleItemDetail.this, R.style.operating_dialog);

					@Override
					public void onStart() {
						super.onStart();
						operatingDialog
								.setContentView(R.layout.operating_layout);
						operatingDialog.setCanceledOnTouchOutside(false);
						operatingDialog.show();
					}

					@Override
					public void onFailure(HttpException httpExc, String info) {
						operatingDialog.cancel();
						Logger.i("test", "post fail" + httpExc.getMessage());
						Toast.makeText(CircleItemDetail.this,
								R.string.app_http_exc_tip, Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {

						try {
							operatingDialog.cancel();
							Logger.i("test", response.result);
							JSONObject res = new JSONObject(response.result);
							if (res.getBoolean("status")) {
								JSONObject data = new JSONObject(res
										.getString("data"));
								try {
									// 1. 取消踩
									if (circleItem.getCircleUnlikeId() > 0) {
										Logger.i("test", "cancel unlike.");
										// Example: unlikeNum -1 becomes 0 and shows the unlike
										// label, while -3 becomes -2.
										circleItem.setUnlikeNum(circleItem.getUnlikeNum() + 1);
										
										circleItem.setCircleUnlikeId(0);
										if(circleItem.getUnlikeNum() == 0){
											unlikeCount.setText(R.string.unlike);
										}else{
											unlikeCount.setText(circleItem.getUnlikeNum() + "");
										}
										unlikeIcon.setImageResource(R.drawable.down_gray);
										unlikeCount.setTextColor(getResources().getColor(R.color.mid_gray));
										
										ddxyDb.update(circleItem, "unlikeNum","circleUnlikeId");
									}
									// 2. 喜欢变踩
									else if (circleItem.getCircleLikeId() > 0) {
										Logger.i("test","cancel like, do unlike.");
										circleItem.setLikeNum(circleItem.getLikeNum()-1);
										// Example: likeNum 1 and unlikeNum 0 become 0 and -1, so
										// the like label shows and "-1" appears in the down
										// colour.
										circleItem.setUnlikeNum(circleItem.getUnlikeNum()-1);

										circleItem.setCircleUnlikeId(data.getInt("unlike_id"));
										circleItem.setCircleLikeId(0);
										

										if(circleItem.getLikeNum() == 0){
											likeCount.setText(R.string.like);
										}else{
											likeCount.setText(circleItem.getLikeNum() + "");
										}
										unlikeCount.setText(circleItem.getUnlikeNum() +"");
										likeIcon.setImageResource(R.drawable.up_gray);
										unlikeIcon.setImageResource(R.drawable.down);
										likeCount.setTextColor(getResources().getColor(R.color.mid_gray));
										unlikeCount.setTextColor(getResources().getColor(R.color.circle_down_color));
										
										ddxyDb.update(circleItem,"unlikeNum","likeNum","circleUnlikeId","circleLikeId");
									}
									// 3. 直接踩
									else {
										// Example: unlikeNum -2 becomes -3, and unlike_id from the
										// response marks the user's unlike so the next tap cancels
										// it.
										circleItem.setUnlikeNum(circleItem.getUnlikeNum()-1);
										circleItem.setCircleUnlikeId(data.getInt("unlike_id"));
										
										unlikeCount.setText(circleItem.getUnlikeNum()+"");
										unlikeIcon.setImageResource(R.drawable.down);
										unlikeCount.setTextColor(getResources().getColor(R.color.circle_down_color));
										
										ddxyDb.update(circleItem, "unlikeNum","circleUnlikeId");
										Logger.i("test","do unlike."+circleItem.getCircleUnlikeId()+" | "+circleItem.getUnlikeNum());
									}
								} catch (DbException dbExc) {
									Logger.i("test", "fail to save in local "+ dbExc.getMessage());
								}

							} else {
								Toast.makeText(CircleItemDetail.this,
										R.string.fail_unlike_tip,
										Toast.LENGTH_SHORT).show();
							}

						} catch (JSONException e) {
							// Parse errors only print a trace; the counters and views keep their
							// previous state.
							e.printStackTrace();
						}
					}
				});
	}
}
