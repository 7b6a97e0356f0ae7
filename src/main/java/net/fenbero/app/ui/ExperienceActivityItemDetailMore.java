/*
 * Options sheet for one activity, opened with the entity under ACTIVITY_ITEM_DETAIL_INTENT_KEY. It
 * shows the delete button only to the publisher and labels the favor button by whether a like id
 * is stored. clickFavor posts one toggle request carrying the current like id. On a true status it
 * flips the local state, changing likeNum by one, writes likeNum and activityLikeId to the
 * database and closes, so the detail screen's onResume reloads the new values. Delete and report
 * forward the entity and close this sheet, and a touch that no view consumes also closes it.
 */
package net.fenbero.app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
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
import net.fenbero.app.bean.ActivityEntity;
import net.fenbero.app.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ExperienceActivityItemDetailMore extends BaseActivity {

    private ActivityEntity activity;

    /**
     * Made visible in onCreate only when the viewer published the activity.
     */
    private Button deleteBtn;

    private Button likeBtn;

    /**
     * Field initializer runs during construction, before onCreate, with this activity as the
     * context.
     */
    private DbUtils ddxyDb = AppConfig.getDbUtis(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.experience_activity_item_detail_more);
        this.activity = (ActivityEntity) this.getIntent().getSerializableExtra(ExperienceActivityItemDetail.ACTIVITY_ITEM_DETAIL_INTENT_KEY);

        deleteBtn = (Button) this.findViewById(R.id.experience_activity_delete);
        likeBtn = (Button) this.findViewById(R.id.experience_activity_favor);

        Logger.i("test", "getuserID: " + this.activity.getUserId() + " - my id: " + AppConfig.userInfo.get("userId"));
        // userInfo stores the user id as an Integer, unboxed here for an int comparison with the
        // publisher id.
        if (this.activity.getUserId() == ((Integer) AppConfig.userInfo.get("userId")).intValue()) {
            deleteBtn.setVisibility(View.VISIBLE);
        }

        //if the activity already favored
        if (this.activity.getActivityLikeId() > 0) {
            // A positive activityLikeId means the current user already favors the activity, so the
            // button offers to cancel.
            likeBtn.setText(R.string.cancel_favor);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Called only for touches no child view consumed, so tapping outside the sheet's controls
        // dismisses it.
        this.finish();
        return true;
    }

    public void clickFavor(View v) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("ddxy_token", AppConfig.userInfo.get("ddxyToken").toString());
        params.addBodyParameter("activity_id", "" + this.activity.getRemoteActivityId());
        // Sends the stored like id; the success branch below treats a positive id as a cancel and
        // zero as a new favor.
        params.addBodyParameter("activity_like_id", "" + this.activity.getActivityLikeId());

        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST,
                "https://api.example/AppApi/activityLike/like",
                params,
                new RequestCallBack<String>() {
                    // Built with each callback, so every click gets its own progress dialog, shown
                    // in onStart and cancelled on both failure and success.
                    private Dialog operatingDialog = new Dialog(
                            ExperienceActivityItemDetailMore.this,
                            R.style.operating_dialog);

                    @Override
                    public void onStart() {
                        super.onStart();
                        operatingDialog.setContentView(R.layout.operating_layout);
                        // The dialog cannot be dismissed by outside touches while the request
                        // runs.
                        operatingDialog.setCanceledOnTouchOutside(false);
                        operatingDialog.show();
                    }

                    @Override
                    public void onFailure(HttpException httpExc, String arg1) {
                        operatingDialog.cancel();
                        Toast.makeText(ExperienceActivityItemDetailMore.this, R.string.app_http_exc_tip, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> response) {
                        try {
                            operatingDialog.cancel();
                            JSONObject resJson = new JSONObject(response.result);
                            Logger.i("test", response.result);
                            Boolean status = resJson.getBoolean("status");
                            if (status) {
                                //add activityLikeId
                                JSONObject data = new JSONObject(resJson.getString("data"));
                                // E.g. likeNum 5 with like id 12 becomes 4 with id 0; likeNum 5
                                // with id 0 becomes 6 with the server's new id.
                                if (activity.getActivityLikeId() > 0) {
                                    activity.setLikeNum(activity.getLikeNum() - 1);
                                    activity.setActivityLikeId(0);
                                    Logger.i("test", "cancel favor.");
                                } else {
                                    activity.setLikeNum(activity.getLikeNum() + 1);
                                    activity.setActivityLikeId(data.getInt("activity_like_id"));
                                    Logger.i("test", "do favor");
                                }

                                // Persists only the two changed columns so the detail screen's
                                // reload in onResume sees them.
                                ddxyDb.update(activity, "likeNum", "activityLikeId");

                                // Tests the updated id, so the toast reports the new state rather
                                // than the old one.
                                if (activity.getActivityLikeId() > 0) {
                                    Toast.makeText(getApplicationContext(), R.string.activity_like_count_inc, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), R.string.activity_like_count_dec, Toast.LENGTH_SHORT).show();
                                }

                                // Closing only here leaves the sheet open after a false status or
                                // an exception.
                                ExperienceActivityItemDetailMore.this.finish();
                            } else {
                                Logger.i("test", "fail to save in the remote server.");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Logger.i("test", "json parse fail:" + e.getMessage());
                        } catch (DbException ex) {
                            ex.printStackTrace();
                            Logger.i("test", "fail:" + ex.getMessage());
                        }
                    }
                }
        );

    }

    /**
     * Finishing after startActivity means back returns to the detail screen, not to this sheet.
     */
    public void clickDelete(View v) {
        Intent intent = new Intent();
        intent.setClass(this, ExperienceActivityItemDelete.class);

        Bundle data = new Bundle();
        data.putSerializable(ExperienceActivityItemDetail.ACTIVITY_ITEM_DETAIL_INTENT_KEY, this.activity);
        intent.putExtras(data);

        this.startActivity(intent);
        this.finish();
    }

    /**
     * Same hand-off as clickDelete: forward the entity under the shared key, then close the sheet.
     */
    public void clickReport(View v) {
        Intent intent = new Intent();
        intent.setClass(this, ExperienceActivityItemReport.class);

        Bundle data = new Bundle();
        data.putSerializable(ExperienceActivityItemDetail.ACTIVITY_ITEM_DETAIL_INTENT_KEY, this.activity);
        intent.putExtras(data);
        this.startActivity(intent);

        this.finish();
    }
}
