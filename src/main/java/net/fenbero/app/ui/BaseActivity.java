package net.fenbero.app.ui;

import android.app.Activity;
import android.os.Bundle;

import net.fenbero.app.AppManager;

/**
 * Root of the app's screens: each one is known to AppManager while it lives.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getInstance().removeActivity(this);
	}
}
