package net.fenbero.app;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

/**
 * Holds the live screens so that leaving the app can finish them all and end the process.
 */
public class AppManager {
	private static AppManager instance;
	private Stack<Activity> activityStack = new Stack<Activity>();

	public static AppManager getInstance() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	public void removeActivity(Activity activity) {
		activityStack.remove(activity);
	}

	public void exitApp(Context context) {
		for (Activity activity : activityStack) {
			activity.finish();
		}
		activityStack.clear();
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
