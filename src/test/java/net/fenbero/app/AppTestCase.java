package net.fenbero.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.fenbero.app.bean.AppStatus;
import net.fenbero.app.bean.UserEntity;
import net.fenbero.app.ui.Login;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Shared set-up of the app's tests: the replacement server, a fresh install, and waiting for replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@Before
	public void freshInstall() throws Exception {
		StubServer.start();
		server("cleartext").clear();
		Field db = AppConfig.class.getDeclaredField("ddxyDb");
		db.setAccessible(true);
		if (db.get(null) != null) {
			((DbUtils) db.get(null)).getDatabase().close();
		}
		db.set(null, null);
		new File(AppConfig.APP_DATA_ROOT).mkdirs();
		dbFile().delete();
		AppConfig.userInfo = new HashMap<String, Object>();
		AppConfig.appStatus = new AppStatus();
	}

	/** Lets the requests a test left running answer within that test, not in the next one; none went over plain HTTP. */
	@After
	public void finishRequests() throws Exception {
		settle();
		assertEquals("API calls over plain HTTP", "[]", server("cleartext").toString());
	}

	/** Waits until no request is running and their answers have been handled. */
	protected static void settle() throws Exception {
		waitFor(() -> {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getName().startsWith("xutils-")) {
					return false;
				}
			}
			return true;
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A list of the replacement server's state (users, circles, comments, votes, reports, ...). */
	@SuppressWarnings("unchecked")
	protected static List<Map<String, Object>> server(String list) {
		return (List<Map<String, Object>>) StubServer.state().get(list);
	}

	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The app's database file, in its private storage. */
	protected static File dbFile() {
		return RuntimeEnvironment.getApplication().getDatabasePath(AppConfig.DDXY_DB_NAME);
	}

	protected static DbUtils db() {
		return AppConfig.getDbUtis(RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper until the condition holds (replies arrive from other threads). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Signs in through the Login screen; with a school, department and start year when complete. */
	protected static UserEntity signIn(boolean complete) throws Exception {
		final Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.clickQQOAuth(null);
		waitFor(() -> login.isFinishing());
		UserEntity user = db().findFirst(UserEntity.class);
		if (complete) {
			Map<String, Object> remote = StubServer.user(user.getDdxyToken());
			remote.put("school_id", 1);
			remote.put("department_id", 101);
			remote.put("start_year", 2013);
			user.setSchoolId(1);
			user.setDepartmentId(101);
			user.setStartYear(2013);
			db().update(user, "schoolId", "departmentId", "startYear");
			AppConfig.userInfo.put("schoolId", 1);
			AppConfig.userInfo.put("departmentId", 101);
			AppConfig.userInfo.put("startYear", 2013);
		}
		return user;
	}
}
