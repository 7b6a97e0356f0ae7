/*
 * Shows the banned-user notice; back first finishes this screen as usual, then calls AppManager's
 * exitApp with it.
 */
package net.fenbero.app.ui;

import android.os.Bundle;

import net.fenbero.app.AppManager;
import net.fenbero.app.R;

/**
 * 用户被禁用时显示的提示界面
 */
public class UserBanTip extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_ban_tip);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		AppManager.getInstance().exitApp(UserBanTip.this);
	}

}
