/*
 * Deletes one comment, passed in the starting intent, on the server and then locally. clickDelete
 * posts the comment's remote id, its post id and the user's token; a progress dialog shows while
 * the request runs. Only a true status deletes the local row and sets RESULT_OK. Every other
 * outcome shows a toast, and the activity finishes after every response.
 */
package net.fenbero.app.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import net.fenbero.app.AppConfig;
import net.fenbero.app.R;
import net.fenbero.app.bean.CircleCommentEntity;
import net.fenbero.app.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CircleItemCommentDelete extends BaseActivity {
	/**
	 * Extra key under which the caller supplies a Serializable CircleCommentEntity; onCreate reads
	 * it into comment.
	 */
	public final static String INTENT_DELETE_COMMENT_ITEM = "net.fenbero.app.ui.circleItemComment";
	
	private CircleCommentEntity comment;
	private DbUtils ddxyDb;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_item_comment_delete);
		
		comment = (CircleCommentEntity) getIntent().getSerializableExtra(INTENT_DELETE_COMMENT_ITEM);
		
		ddxyDb = AppConfig.getDbUtis(this);
	}
	
	public void clickDelete(View v) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("comment_id", comment.getRemoteCircleCommentId()+"");
		params.addBodyParameter("circle_id", comment.getCircleId()+"");
		params.addBodyParameter("ddxy_token", AppConfig.userInfo.get("ddxyToken").toString());
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,
				"https://circle-app.example/AppApi/circleComment/delete",
				params,
				new RequestCallBack<String>() {
					// Created along with the callback, shown in onStart before the request goes
					// out, and cancelled in every outcome before finish.
					private Dialog operatingDialog = new Dialog(CircleItemCommentDelete.this, R.style.operating_dialog);
					@Override
					public void onStart() {
						super.onStart();
						operatingDialog.setContentView(R.layout.operating_layout);
						operatingDialog.setCanceledOnTouchOutside(false);
						operatingDialog.show();
					}
					
					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(CircleItemCommentDelete.this, R.string.app_http_exc_tip, Toast.LENGTH_SHORT).show();
						operatingDialog.cancel();
						setResult(RESULT_CANCELED);
						finish();
					}

					@Override
					public void onSuccess(ResponseInfo<String> resInfo) {
						Logger.i("test", resInfo.result);
						try {
							JSONObject jsObj = new JSONObject(resInfo.result);
							// A false status leaves the local row in place and reports
							// RESULT_CANCELED.
							if(jsObj.getBoolean("status")) {
								ddxyDb.delete(comment);
								CircleItemCommentDelete.this.setResult(RESULT_OK);
							} else {
								CircleItemCommentDelete.this.setResult(RESULT_CANCELED);
								Toast.makeText(CircleItemCommentDelete.this, R.string.delete_fail_tip, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Logger.i("test", "fail to parse res.result" + e.getMessage());
							Toast.makeText(CircleItemCommentDelete.this, R.string.delete_fail_tip, Toast.LENGTH_SHORT).show();
						} catch (DbException e) {
							Logger.i("test", "fail to delete comment item.." + e.getMessage());
							Toast.makeText(CircleItemCommentDelete.this, R.string.delete_fail_tip, Toast.LENGTH_SHORT).show();
						}
						operatingDialog.cancel();
						finish();
					}
				});
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		// Any touch that no child view handles closes the dialog-style activity without deleting.
		finish();
		return super.onTouchEvent(event);
	}
}
