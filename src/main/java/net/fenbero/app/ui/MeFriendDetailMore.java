/*
 * Overlay activity that keeps the user id from its intent and offers a report action. A touch that
 * no view consumes closes it. clickReportUser forwards the id to MeFriendDetailReport.
 */
package net.fenbero.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import net.fenbero.app.R;

public class MeFriendDetailMore extends BaseActivity {
	private int userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_friend_detail_more);
		userId = Integer.valueOf(getIntent().getIntExtra(
				MeFriendDetail.INTENT_USER_ID, 0));
	}

	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	public void clickReportUser(View v) {
		Intent intent = new Intent();
		intent.setClass(this, MeFriendDetailReport.class);
		intent.putExtra(MeFriendDetail.INTENT_USER_ID, userId);
		startActivity(intent);
		// Finishing after the start means Back from the report screen skips this overlay.
		finish();
	}

}
