/*
 * Lets the user report a circle post with a typed reason. On confirm, the trimmed reason, the
 * post's remote id and the session token are POSTed while a non-cancelable progress dialog covers
 * the request. The screen closes only when the server's JSON status is true, so after any failure
 * the user can edit the reason and send again.
 */
package net.fenbero.app.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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
import net.fenbero.app.bean.CircleEntity;
import net.fenbero.app.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CircleItemReport extends BaseActivity 
{
	private CircleEntity curCircle;
	private EditText reportEdit;
	/**
	 * Last trimmed reason, rewritten on each confirm before the request is built.
	 */
	private String reportMsg;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_item_report);
		
		curCircle = (CircleEntity) getIntent().getSerializableExtra(CircleItemDetailMore.INTENT_CIRCLE_ITEM_KEY);
		reportEdit = (EditText)findViewById(R.id.circle_item_report_edittext);
	}
	
	public void clickCancel(View v)
	{
		finish();
	}
	
	public void clickOk(View v)
	{
		reportMsg = reportEdit.getText().toString().trim();
		// Whitespace-only input trims to empty, so it is rejected here and no request is sent.
		if (reportMsg.equals(""))
		{
			Toast.makeText(this, R.string.report_no_reason_tip, Toast.LENGTH_SHORT).show();
		}
		else
		{
			RequestParams params = new RequestParams();
			params.addBodyParameter("content", reportMsg);
			params.addBodyParameter("circle_id", "" + curCircle.getRemoteCircleId());
			params.addBodyParameter("ddxy_token", AppConfig.userInfo.get("ddxyToken").toString());
			
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST,
					"https://circle-app.example/AppApi/circle/report",
					params, new RequestCallBack<String>(){
						// A new dialog is created for each request and owned by this callback, so
						// each send shows and cancels its own indicator.
						private Dialog operatingDialog = new Dialog(CircleItemReport.this, R.style.operating_dialog);
						
						@Override
						public void onStart() {
							super.onStart();
							operatingDialog.setContentView(R.layout.operating_layout);
							// Touching outside cannot dismiss the indicator while the request is
							// in flight.
							operatingDialog.setCanceledOnTouchOutside(false);
							operatingDialog.show();
						}	
						
						@Override
						public void onFailure(HttpException httpExc, String arg1) {
							Logger.i("test", "fail to connect to server.");

							Toast.makeText(getApplicationContext(), R.string.app_http_exc_tip, Toast.LENGTH_SHORT).show();
							operatingDialog.cancel();
						}

						@Override
						public void onSuccess(ResponseInfo<String> response) {
							// Cancelled before parsing, so the indicator closes whatever the
							// response contains.
							operatingDialog.cancel();
							Logger.i("test", response.result);
							
							JSONObject resultJson;
							try {
								resultJson = new JSONObject(response.result);
								boolean result = resultJson.getBoolean("status");
								if (result)
								{
									Toast.makeText(getApplicationContext(), R.string.report_success_tip, Toast.LENGTH_SHORT).show();
									finish();
								}
								else
								{
									Logger.i("test", "Add report fail...");
									// A false status shows the same generic error tip as a network
									// failure.
									Toast.makeText(getApplicationContext(), R.string.app_http_exc_tip, Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								Logger.i("test", "fail to parse response:" + e.getMessage());
								Toast.makeText(getApplicationContext(), R.string.app_http_exc_tip, Toast.LENGTH_SHORT).show();
							}
						}

			});
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard opened for the reason field whenever the screen stops, including
        // after a successful report finishes it.
        mInputMethodManager.hideSoftInputFromWindow(reportEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);    
	}
}
