/*
 * Overlay menu that closes on any touch its views do not consume, and that can open the message
 * list, finishing itself in the process.
 */
package net.fenbero.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import net.fenbero.app.R;

public class MePageMore extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.me_page_more);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}
	
	public void clickMsgListBtn(View v) {
		Intent intent = new Intent();
		intent.setClass(this, MePageMsgList.class);
		startActivity(intent);
		// Finishing here means that going back from the message list skips this menu.
		finish();
	}
}
