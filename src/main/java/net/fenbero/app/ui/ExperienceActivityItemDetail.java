/*
 * Shows one activity record received through the intent, fills the injected views from it, and
 * opens related screens for its images, more options, comments, sharing and the publisher's
 * profile. onCreate renders from the serialized copy. onResume then reloads the row from the local
 * database by its local id and closes the screen if that row is gone. After that it asks the
 * server for the current like count and writes it into the held entity and its likeNum column.
 * clickMore forwards whichever entity is held at that moment, so it carries the latest reload.
 */
package net.fenbero.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import net.fenbero.app.AppConfig;
import net.fenbero.app.R;
import net.fenbero.app.bean.ActivityEntity;
import net.fenbero.app.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ExperienceActivityItemDetail extends BaseActivity {
    /**
     * Extra key under which callers put the Serializable ActivityEntity that onCreate reads.
     */
    public static final String ACTIVITY_ITEM_INTENT_KEY = "net.fenbero.app.ui.activityDetail";
    /**
     * Extra key for forwarding the entity to the more-options screen; the more, report and delete
     * screens all read it back under this same key.
     */
    public static final String ACTIVITY_ITEM_DETAIL_INTENT_KEY = "net.fenbero.app.ui.activityDetailMore";

    /**
     * Fields annotated with ViewInject stay null until ViewUtils.inject runs in onCreate.
     */
    @ViewInject(R.id.activity_item_detail_more_btn)
    private ImageButton moreBtn;
    @ViewInject(R.id.activity_item_detail_name)
    private TextView activityName;
    @ViewInject(R.id.experience_activity_album)
    private ImageView activityAlbum;
    @ViewInject(R.id.activity_time_during)
    private TextView activityTimeDuring;
    @ViewInject(R.id.activity_location)
    private TextView activityLocation;
    @ViewInject(R.id.activity_email)
    private TextView activityEmail;
    @ViewInject(R.id.activity_contact)
    private TextView activityContact;
    @ViewInject(R.id.activity_item_detail_intro)
    private TextView activityIntro;
    @ViewInject(R.id.activity_organization)
    private TextView activityOrganization;
    @ViewInject(R.id.activity_sponsor)
    private TextView activitySponsor;


    /**
     * Starts as the copy from the intent and is replaced in onResume by the row loaded from the
     * database.
     */
    private ActivityEntity activity;
    private BitmapUtils bitmapUtils;
    /**
     * Local database handle: onResume reads through it and the like-count callback writes through
     * it.
     */
    private DbUtils ddxyDb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.experience_activity_item_detail);

        // Must come after setContentView so the annotated ids resolve against the inflated layout.
        ViewUtils.inject(this);

        this.activity = (ActivityEntity) this.getIntent().getSerializableExtra(ACTIVITY_ITEM_INTENT_KEY);
        Logger.i("test", "activity remote activity id" + this.activity.getRemoteActivityId());
        Logger.i("test", "activity image uri : " + this.activity.getImageUri());
        bitmapUtils = new BitmapUtils(this);
        ddxyDb = AppConfig.getDbUtis(this);

        // getImageUri holds comma-separated URIs and only the first becomes the cover, e.g.
        // "a.jpg,b.jpg" shows "a.jpg"; without a comma, split returns the whole string as element
        // zero.
        bitmapUtils.display(activityAlbum, this.activity.getImageUri().split(",")[0]);
        activityName.setText(this.activity.getName());
        activityIntro.setText(this.activity.getIntro());

        // Joins start and end into one line such as "start - end"; String.valueOf accepts whatever
        // type getStartDate returns.
        activityTimeDuring.setText(new StringBuilder(String.valueOf(this.activity.getStartDate())).append(" - ").append(this.activity.getEndDate()).toString());
        activityLocation.setText(this.activity.getLocation());
        activityEmail.setText(this.activity.getMail());

        // An empty phone number hides the contact view instead of leaving a blank row; the
        // organization check below follows the same rule.
        if (!this.activity.getPhoneNumber().equals("")) {
            activityContact.setText(this.activity.getPhoneNumber());
        } else {
            activityContact.setVisibility(View.GONE);
        }

        if (!this.activity.getOrganization().equals("")) {
            activityOrganization.setText(this.activity.getOrganization());
        } else {
            activityOrganization.setVisibility(View.GONE);
        }

        activitySponsor.setText(this.activity.getPublishUserName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Looks up by the local primary id, not the remote one, so a row removed locally while
            // this screen was in the background is detected here.
            ActivityEntity tmpActivity = ddxyDb.findFirst(Selector.from(ActivityEntity.class).where("id", "=", this.activity.getId()));
            if (tmpActivity == null) {
                Logger.i("test", "Activity has been deleted...");
                this.finish();
                Toast.makeText(getApplicationContext(), R.string.activity_already_delete_tip, Toast.LENGTH_SHORT).show();
            } else {
                // Adopting the stored row picks up fields other screens wrote locally, such as
                // likeNum and activityLikeId from the favor toggle.
                this.activity = tmpActivity;
            }
        } catch (DbException ex) {
            Logger.i("test", "fail to find the activity on resume.." + ex.getMessage());
        }
        // Runs after every branch above, including the not-found and database-error paths, using
        // whichever entity is held.
        this.updateLikeNum();
    }

    public void clickActivityImg(View v) {
        Intent intent = new Intent();
        intent.setClass(this, MultiImgsPager.class);
        Bundle data = new Bundle();
        // Passes all image URIs as a String array so the pager can page through each one, not only
        // the cover.
        data.putSerializable(MultiImgsPager.IMAGE_INTENT_KEY, activity.getImageUri().split(","));
        intent.putExtras(data);
        this.startActivity(intent);
    }

    public void clickMore(View v) {
        Intent intent = new Intent();
        intent.setClass(this, ExperienceActivityItemDetailMore.class);

        Bundle data = new Bundle();
        data.putSerializable(ACTIVITY_ITEM_DETAIL_INTENT_KEY, activity);
        intent.putExtras(data);
        this.startActivity(intent);
    }

    public void clickBackward(View v) {
        this.finish();
    }

    public void clickSponsor(View v) {
        Intent intent = new Intent();
        // Opens the profile by the entity's user id, the publisher shown in the sponsor view.
        intent.putExtra(MeFriendDetail.INTENT_USER_ID, this.activity.getUserId());
        intent.setClass(this, MeFriendDetail.class);
        this.startActivity(intent);
    }

    /**
     * The method is used to update the like num of the activity
     */
    private void updateLikeNum() {
        RequestParams params = new RequestParams();
        // The token comes from the global userInfo map; the server is addressed by the remote
        // activity id, not the local one.
        params.addBodyParameter("ddxy_token", AppConfig.userInfo.get("ddxyToken").toString());
        params.addBodyParameter("activity_id", activity.getRemoteActivityId() + "");

        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST,
                "https://api.example/AppApi/activity/getLikeNum",
                params,
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException exp, String failure) {

                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> res) {
                        Logger.i("test", res.result);
                        try {
                            JSONObject ret = new JSONObject(res.result);
                            boolean status = ret.getBoolean("status");

                            // A false status leaves both the entity and the database unchanged.
                            if (status) {
                                // data is read as a string and parsed again; org.json's getString
                                // coerces a nested object to its JSON text, so either form parses.
                                JSONObject data = new JSONObject(ret.getString("data"));
                                int likeNum = data.getInt("like_num");
                                // Only the likeNum column is written, so other local fields of the
                                // row keep their stored values.
                                activity.setLikeNum(likeNum);

                                //update the activity local info...
                                ddxyDb.update(activity, "likeNum");
                            }

                        } catch (JSONException e) {
                            // Parse and database failures are only logged; nothing on screen
                            // changes in either case.
                            Logger.i("test", "Fail to pares get like num result..");
                        } catch (DbException e) {
                            Logger.i("test", "Fail to update like num..");
                        }
                    }
                });
    }


    public void clickComments(View v) {
        Intent intent = new Intent();
        intent.setClass(this, ExperienceActivityDetailComments.class);
        this.startActivity(intent);
        // Plays the vertical open animation for the incoming screen and none for the outgoing one;
        // it must follow startActivity to apply.
        this.overridePendingTransition(R.anim.activity_vertical_open, 0);
    }

    public void clickShare(View v) {
        Intent intent = new Intent();
        intent.setClass(this, ExperienceActivityDetailShare.class);
        this.startActivity(intent);
    }
}
