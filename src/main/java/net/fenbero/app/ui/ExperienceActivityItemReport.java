/*
 * Collects a reason for reporting the activity received under ACTIVITY_ITEM_DETAIL_INTENT_KEY and
 * posts it with the remote activity id and the user token. Input that is blank after trimming only
 * shows a hint. Otherwise a modal progress dialog covers the request, and the screen closes only
 * when the response status is true.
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
import net.fenbero.app.bean.ActivityEntity;
import net.fenbero.app.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ExperienceActivityItemReport extends BaseActivity {

    private ActivityEntity activity;

    private EditText reportEdit;
    /**
     * Trimmed text captured on the most recent OK press.
     */
    private String reportContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.experience_activity_item_report);
        this.activity = (ActivityEntity) this.getIntent().getSerializableExtra(ExperienceActivityItemDetail.ACTIVITY_ITEM_DETAIL_INTENT_KEY);

        reportEdit = (EditText) this.findViewById(R.id.activity_item_report_edittext);
    }

    /**
     * Closes without sending anything.
     */
    public void clickCancel(View v) {
        this.finish();
    }

    public void clickOk(View v) {
        // Trimming makes whitespace-only input count as empty, e.g. "   " shows the no-reason
        // hint.
        reportContent = reportEdit.getText().toString().trim();
        if (reportContent.equals("")) {
            Toast.makeText(this, R.string.report_no_reason_tip, Toast.LENGTH_SHORT).show();
        } else {
            RequestParams params = new RequestParams();
            params.addBodyParameter("content", reportContent);
            params.addBodyParameter("activity_id", "" + this.activity.getRemoteActivityId());
            params.addBodyParameter("ddxy_token", AppConfig.userInfo.get("ddxyToken").toString());

            HttpUtils httpUtils = new HttpUtils();
            httpUtils.send(HttpRequest.HttpMethod.POST,
                    "https://api.example/AppApi/activity/report",
                    params,
                    new RequestCallBack<String>() {
                        // Each request gets its own dialog, shown in onStart and cancelled before
                        // either outcome is handled.
                        private Dialog operatingDialog = new Dialog(ExperienceActivityItemReport.this, R.style.operating_dialog);

                        @Override
                        public void onStart() {
                            super.onStart();
                            operatingDialog.setContentView(R.layout.operating_layout);
                            operatingDialog.setCanceledOnTouchOutside(false);
                            operatingDialog.show();
                        }

                        @Override
                        public void onFailure(HttpException httpExc, String arg1) {
                            operatingDialog.cancel();
                            Toast.makeText(ExperienceActivityItemReport.this.getApplicationContext(), R.string.app_http_exc_tip, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> response) {
                            operatingDialog.cancel();
                            Logger.i("test", response.result);
                            try {
                                JSONObject resJson = new JSONObject(response.result);
                                // A false status is only logged and the screen stays open, so the
                                // user can press OK again.
                                if (!resJson.getBoolean("status")) {
                                    Logger.i("test", "Add report fail...");
                                } else {
                                    Toast.makeText(
                                            ExperienceActivityItemReport.this.getApplicationContext(), R.string.report_success_tip, Toast.LENGTH_SHORT).show();
                                    ExperienceActivityItemReport.this.finish();
                                }
                            } catch (JSONException e) {
                                // A parse failure is logged and the screen also stays open.
                                Logger.i("test", "fail to parse response:" + e.getMessage());
                            }
                        }
                    }
            );
        }
    }
}
