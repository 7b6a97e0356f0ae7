package net.fenbero.app.ui;

import android.os.Bundle;
import android.view.MotionEvent;

import net.fenbero.app.R;

/**
 * 分享: shows the share option; a touch closes it.
 */
public class ExperienceActivityDetailShare extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.experience_activity_share);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}
}
