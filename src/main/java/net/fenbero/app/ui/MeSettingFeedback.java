/*
 * Sends free-text feedback with the user's token as a POST while a progress dialog covers the
 * request. On success the screen closes. A false status shows the server's "info" message and
 * keeps the text so the user can edit and resend.
 */
package net.fenbero.app.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import net.fenbero.app.AppConfig;
import net.fenbero.app.R;
import net.fenbero.app.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MeSettingFeedback extends BaseActivity {

	private EditText feedbackEdit;
	/**
	 * Holds the trimmed text from the most recent send attempt.
	 */
	private String feedback;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_setting_feedback);
		
		feedbackEdit = (EditText) findViewById(R.id.me_setting_feedback_edit);
	}
	
	public void clickBackward(View view) {
		this.finish();
	}
	
	public void clickSendFeedback(View view) {
		feedback = feedbackEdit.getText().toString().trim();
		// Empty or whitespace-only text stops here, before any request is made.
		if (feedback.equals("")) {
			Toast toast = Toast.makeText(MeSettingFeedback.this, R.string.no_feedback_tip, Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		
		RequestParams params = new RequestParams();
		params.addBodyParameter("content", feedback);
		// Assumes a logged-in user: the token must be non-null for toString to succeed.
		params.addBodyParameter("ddxy_token", AppConfig.userInfo.get("ddxyToken").toString());
		
		HttpUtils httpUtils = new HttpUtils();
		
		httpUtils.send(
				HttpRequest.HttpMethod.POST,
				"https://ddxy.example/AppApi/setting/postFeedback",
				params,
				new RequestCallBack<String>() {
					
					// One dialog per request, shown in onStart and cancelled either in onFailure
					// or at the end of onSuccess.
					private Dialog operatingDialog = new Dialog(MeSettingFeedback.this, R.style.operating_dialog);  
					
					@Override
					public void onStart () {
						super.onStart();
						operatingDialog.setContentView(R.layout.operating_layout);
						operatingDialog.setCanceledOnTouchOutside(false);
						operatingDialog.show();
					}
					
					@Override
					public void onFailure(HttpException httpEct, String arg1) {
						Logger.i("test", "fail to connect to server.");
						operatingDialog.cancel();
						Toast.makeText(MeSettingFeedback.this, R.string.app_http_exc_tip, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						
						try {
							JSONObject ret = new JSONObject(response.result);
							if (ret.getBoolean("status")) {
								// The application context is used because the activity finishes
								// right after this toast.
								Toast toast = Toast.makeText(MeSettingFeedback.this.getApplicationContext(), "反馈成功，谢谢", Toast.LENGTH_SHORT);
								toast.show();
								
								feedbackEdit.setText("");
								MeSettingFeedback.this.finish();
							} else {
								// The activity stays open here, so the text remains in the field
								// for another attempt.
								Toast toast = Toast.makeText(MeSettingFeedback.this.getApplicationContext(), ret.getString("info"), Toast.LENGTH_SHORT);
								toast.show();
							}
						} catch (JSONException e) {
							Logger.i("test", "fail to parse json..");
							Toast.makeText(MeSettingFeedback.this, R.string.app_http_exc_tip, Toast.LENGTH_SHORT).show();
						}
						
						// Also runs after finish() in the success branch, so the dialog is
						// cancelled on every onSuccess path.
						operatingDialog.cancel();
				}
		});
		
	}
}
