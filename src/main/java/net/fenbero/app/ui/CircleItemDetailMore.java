/*
 * Popup of actions for one circle post, which arrives as a serialized CircleEntity under
 * INTENT_CIRCLE_ITEM_KEY. The delete action is offered only to the post's author. Report and
 * delete both forward the same entity under the same key to their own screen and close the popup.
 */
package net.fenbero.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import net.fenbero.app.AppConfig;
import net.fenbero.app.R;
import net.fenbero.app.bean.CircleEntity;

public class CircleItemDetailMore extends BaseActivity {
	/**
	 * Shared key under which the circle entity travels between this popup, CircleItemReport and
	 * CircleItemDelete.
	 */
	public static final String INTENT_CIRCLE_ITEM_KEY = "net.fenbero.app.ui.circleItemDetailMore";

	@ViewInject(R.id.circle_item_detail_report)
	private Button reportCircelBtn;

	@ViewInject(R.id.circle_item_detail_delete)
	private Button deleteCircleBtn;

	private CircleEntity circleItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_item_detail_more);
		ViewUtils.inject(this);

		this.circleItem = (CircleEntity) getIntent().getSerializableExtra(
				CircleItemDetailMore.INTENT_CIRCLE_ITEM_KEY);
		if (this.circleItem != null) {
			int curUserId = (Integer) AppConfig.userInfo.get("userId");
			// Owner check: the delete button is made visible only when the post's user id equals
			// the logged-in user's id; a missing entity skips the check.
			if (this.circleItem.getUserId() == curUserId) {
				deleteCircleBtn.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no button consumes reach here, so tapping outside the buttons dismisses the
		// popup.
		finish();
		return true;
	}

	public void clickReport(View v) {
		Intent intent = new Intent();
		intent.setClass(this, CircleItemReport.class);

		Bundle bundle = new Bundle();
		bundle.putSerializable(CircleItemDetailMore.INTENT_CIRCLE_ITEM_KEY,
				circleItem);
		intent.putExtras(bundle);

		startActivity(intent);
		finish();
	}

	public void clickDelete(View v) {
		Intent intent = new Intent();
		intent.setClass(this, CircleItemDelete.class);
		
		Bundle bundle = new Bundle();
		bundle.putSerializable(CircleItemDetailMore.INTENT_CIRCLE_ITEM_KEY,
				circleItem);
		intent.putExtras(bundle);

		startActivity(intent);
		finish();
	}
}
