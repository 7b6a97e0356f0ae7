/*
 * Drives the app's start-up flows under Robolectric against a stub server: the welcome screen's
 * routing, the what's-new pages, QQ sign-in, the school, department and start-year pickers, the
 * main tabs and a banned user. Screens are built one at a time: a test runs one screen, takes the
 * intent it started with next, open or started, and builds the following screen from that intent.
 * State is shared through the test database, AppConfig.userInfo and StubServer's static data, so
 * tests that change server data put it back in finally blocks.
 */
package net.fenbero.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.fenbero.app.bean.AppStatus;
import net.fenbero.app.bean.UserEntity;
import net.fenbero.app.ui.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Jobs of the start: cold start, what's new, QQ sign-in, the first choices, the tabs, a banned user. */
public class StartTest extends AppTestCase {

	/** The launcher starts the app; the welcome screen waits 1.5 s on a cold start. */
	static AppStart launch() {
		return launch(null);
	}

	static AppStart launch(Intent intent) {
		// setup() runs create, start and resume; idleFor then moves the main looper's clock 1.5 s
		// on so delayed posts up to then run before the test reads what was started.
		AppStart start = Robolectric.buildActivity(AppStart.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		return start;
	}

	/** The app has been opened before (its what's new pages seen). */
	static void installed() throws Exception {
		// With firstTimeUse false saved, a launch skips Whatsnew, as the second launch in
		// coldStartRoutesByInstallAndUser does after the first one records it.
		AppStatus status = new AppStatus();
		status.setFirstTimeUse(false);
		db().save(status);
	}

	/** Opens the screen that from started last, as the host does. */
	static <T extends Activity> T open(Activity from, Class<T> screen) {
		// The assert fails at once if something else was started, and building from the same
		// intent hands its extras to the new screen.
		Intent intent = next(from);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Waits for a reply to start this screen; started screens stack newest first. */
	static Intent waitForScreen(final Activity from, final Class<?> screen) throws Exception {
		// peek leaves the intent in place so the condition can be tested again and again; only
		// once the newest started screen is the wanted one does next take it off.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null
				&& shadowOf(from).peekNextStartedActivity().getComponent().getClassName().equals(screen.getName()));
		return next(from);
	}

	/** Every screen started so far, by class, the started list emptied. */
	static Map<Class<?>, Intent> started(Activity from) throws Exception {
		Map<Class<?>, Intent> all = new HashMap<Class<?>, Intent>();
		// Drains until next returns null; a class started twice keeps only the intent read last.
		// Class.forName is why the method throws Exception.
		for (Intent i = next(from); i != null; i = next(from)) {
			all.put(Class.forName(i.getComponent().getClassName()), i);
		}
		return all;
	}

	static void tap(ListView list, Object text) {
		for (int i = 0; i < list.getCount(); i++) {
			// Rows must be Maps; matching uses equals on their values, so the year picker is
			// tapped with the Integer 2013, not a string.
			if (((Map<?, ?>) list.getItemAtPosition(i)).values().contains(text)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		// A missing row fails the test instead of doing nothing.
		throw new AssertionError(text + " not listed");
	}

	static void pressBack(Activity activity) {
		// Both halves of the key press are sent, then idling runs what the press posted, such as a
		// toast or finish.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void coldStartRoutesByInstallAndUser() throws Exception {
		AppStart start = launch();
		// A fresh database goes to Whatsnew, and that launch itself records that the app has been
		// used.
		assertEquals(Whatsnew.class.getName(), next(start).getComponent().getClassName());
		assertFalse(db().findFirst(AppStatus.class).isFirstTimeUse());

		start = launch();
		assertEquals(Login.class.getName(), next(start).getComponent().getClassName());
		// Installed with no signed-in user goes to Login and the welcome screen finishes.
		assertTrue(start.isFinishing());

		UserEntity user = signIn(true);
		start = launch();
		assertEquals(Main.class.getName(), next(start).getComponent().getClassName());
		// With a stored user the launch reaches Main and loads that user into AppConfig.userInfo.
		assertEquals(user.getDdxyToken(), AppConfig.userInfo.get("ddxyToken"));
		assertEquals(2013, AppConfig.userInfo.get("startYear"));
	}

	@Test
	public void startCheckActsOnTheServersAnswer() throws Exception {
		installed();
		final UserEntity user = signIn(true);
		String token = user.getDdxyToken();
		// The server's record now reports another token, so the start check must treat the stored
		// one as stale and send the user to Login.
		StubServer.user(token).put("token", "expired" + token);
		waitForScreen(launch(), Login.class);

		StubServer.user("expired" + token).put("token", token);
		// Locally the auth status says validating, while the server says authorised, banned, and
		// offers 9.9; one launch must act on all of it.
		user.setActivityAuthStatus(UserEntity.ACITIVTY_STATUS_VALIDATING);
		db().update(user, "activityAuthStatus");
		StubServer.setActivityAuth(token, StubServer.AA_STATUS_HAS_AUTH);
		StubServer.setUserStatus(token, StubServer.USER_STATUS_BAN);
		StubServer.offerVersion("9.9", true, "全新界面");
		try {
			final AppStart start = launch();
			// The ban reaches the database after launch returns, so the test waits for it before
			// reading the started screens.
			waitFor(() -> db().findById(UserEntity.class, user.getId()).getUserStatus() == UserEntity.USER_STATUS_BAN);
			Map<Class<?>, Intent> screens = started(start);
			assertTrue(screens.containsKey(Main.class));
			assertEquals(UserEntity.ACTIVITY_STATUS_HAS_AUTH, db().findById(UserEntity.class, user.getId()).getActivityAuthStatus());
			assertEquals(string(R.string.activity_auth_pass), ShadowToast.getTextOfLatestToast());
			MeSettingUpgradeConfirm upgrade = Robolectric.buildActivity(MeSettingUpgradeConfirm.class,
					screens.get(MeSettingUpgradeConfirm.class)).setup().get();
			assertEquals("全新界面", text(upgrade, R.id.new_feature));
			// With cancel gone and back ignored, the upgrade prompt cannot be dismissed.
			assertEquals(View.GONE, upgrade.findViewById(R.id.confirm_cancel).getVisibility());
			pressBack(upgrade);
			assertFalse(upgrade.isFinishing());
		} finally {
			// StubServer is shared by all tests, so the plain 1.0 offer is restored even when an
			// assertion fails.
			StubServer.offerVersion("1.0", false, "");
		}
	}

	@Test
	public void whatsNewOnFirstLaunchAndFromSettings() throws Exception {
		Whatsnew pages = open(launch(), Whatsnew.class);
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) pages.findViewById(R.id.whatsnew_viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		click(pages, R.id.startBtn);
		assertTrue(pages.isFinishing());
		assertEquals(Login.class.getName(), next(pages).getComponent().getClassName());

		signIn(true);
		MeSetting setting = Robolectric.buildActivity(MeSetting.class).setup().get();
		click(setting, R.id.version_new_feature);
		pages = open(setting, Whatsnew.class);
		((android.support.v4.view.ViewPager) pages.findViewById(R.id.whatsnew_viewpager)).setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		// Clears what the pages started while opening, so assertNull below shows the start button,
		// reached from settings, only closes the pages.
		started(pages);
		click(pages, R.id.startBtn);
		assertTrue(pages.isFinishing());
		assertNull(next(pages));
	}

	@Test
	public void signInWithQqCreatesTheUserAndGoesOn() throws Exception {
		installed();
		Login login = open(launch(), Login.class);
		login.clickQQOAuth(null);
		waitFor(() -> login.isFinishing());
		assertEquals("登录成功，正在进入...", ShadowToast.getTextOfLatestToast());
		// The saved user must carry the id and name the stub server holds for its token.
		UserEntity user = db().findFirst(UserEntity.class);
		Map<String, Object> remote = StubServer.user(user.getDdxyToken());
		assertEquals(remote.get("id"), user.getUserId());
		assertEquals(remote.get("name"), user.getName());
		assertEquals(user.getDdxyToken(), AppConfig.userInfo.get("ddxyToken"));
		// Login's intent is fed to AppStart, which sends this new user on to NewChooses rather
		// than Main.
		launch(next(login));
		assertEquals(NewChooses.class.getName(), next(login).getComponent().getClassName());
	}

	@Test
	public void signedInUserIsKeptInAppPrivateStorage() throws Exception {
		signIn(false);
		String path = db().getDatabase().getPath();
		assertEquals(dbFile().getPath(), path);
		// The database must sit where dbFile() points, not under external storage.
		assertFalse(path.startsWith(android.os.Environment.getExternalStorageDirectory().getPath()));
	}

	@Test
	public void chooseSchoolDepartmentAndStartYearThenEnter() throws Exception {
		installed();
		SystemClock.setCurrentTimeMillis(new Date().getTime());
		UserEntity user = signIn(false);
		org.robolectric.android.controller.ActivityController<NewChooses> shown =
				Robolectric.buildActivity(NewChooses.class, next(launch())).setup();
		NewChooses chooses = shown.get();
		assertEquals(string(R.string.not_selected), text(chooses, R.id.selected_school));
		assertFalse(chooses.findViewById(R.id.start_app_btn).isEnabled());
		click(chooses, R.id.new_choose_schoole_btn);
		final NewChooseSchool school = open(chooses, NewChooseSchool.class);
		final ListView schools = (ListView) school.findViewById(R.id.new_choose_school_listview);
		// 13 schools before any search; typing filters them asynchronously, hence the wait.
		assertEquals(13, schools.getCount());
		((EditText) school.findViewById(R.id.search_school)).setText("中山");
		waitFor(() -> schools.getCount() == 1);
		tap(schools, "中山大学");
		waitFor(() -> school.isFinishing());
		NewChooseDepartment department = open(school, NewChooseDepartment.class);
		final ListView departments = (ListView) department.findViewById(R.id.new_choose_department_listview);
		// Departments of the picked school load after the picker opens, so their count is waited
		// for.
		waitFor(() -> departments.getCount() == 4);
		tap(departments, "计算机学院");
		waitFor(() -> department.isFinishing());
		NewChooseStartYear year = open(department, NewChooseStartYear.class);
		tap((ListView) year.findViewById(R.id.new_choose_start_year_listview), 2013);
		waitFor(() -> year.isFinishing());

		// The picks appear on the chooser only after it is paused and resumed.
		shown.pause().resume();
		assertEquals("中山大学", text(chooses, R.id.selected_school));
		assertEquals("计算机学院", text(chooses, R.id.selected_department));
		assertEquals("2013", text(chooses, R.id.selected_start_year));
		click(chooses, R.id.start_app_btn);
		assertEquals(Main.class.getName(), next(chooses).getComponent().getClassName());
		Map<String, Object> remote = StubServer.user(user.getDdxyToken());
		// The server gets the school and department ids and the year, and the local user row is
		// updated to match.
		assertEquals(1472, remote.get("school_id"));
		assertEquals(147203, remote.get("department_id"));
		assertEquals(2013, remote.get("start_year"));
		user = db().findById(UserEntity.class, user.getId());
		assertEquals("中山大学", user.getSchoolName());
		assertEquals(147203, user.getDepartmentId());
		assertEquals(2013, user.getStartYear());
	}

	@Test
	public void pickersCheckTheirInput() throws Exception {
		signIn(false);
		NewChooseDepartment early = Robolectric.buildActivity(NewChooseDepartment.class).setup().get();
		// Opening the department picker with no school chosen shows a tip and finishes at once.
		assertEquals(string(R.string.no_selected_school_tip), ShadowToast.getTextOfLatestToast());
		assertTrue(early.isFinishing());

		NewChooseSchool school = Robolectric.buildActivity(NewChooseSchool.class).setup().get();
		final ListView schools = (ListView) school.findViewById(R.id.new_choose_school_listview);
		EditText search = (EditText) school.findViewById(R.id.search_school);
		search.setText("中");
		shadowOf(Looper.getMainLooper()).idle();
		// A one-character search leaves all 13 schools listed.
		assertEquals(13, schools.getCount());
		search.setText("没有这所学校");
		// A search with no match shows a toast but keeps the 13 schools rather than an empty list.
		waitFor(() -> string(R.string.no_school_match).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(13, schools.getCount());
	}

	@Test
	public void schoolSearchReplyBrokenPartwayShowsWhatWasRead() throws Exception {
		signIn(false);
		Map<String, Object> noId = new HashMap<String, Object>();
		noId.put("name", "中山医科");
		server("schools").add(noId);
		try {
			NewChooseSchool school = Robolectric.buildActivity(NewChooseSchool.class).setup().get();
			ListView schools = (ListView) school.findViewById(R.id.new_choose_school_listview);
			((EditText) school.findViewById(R.id.search_school)).setText("中山");
			settle();
			// Of the two schools matching the search, only the one read before the entry without
			// an id is shown, in the adapter and the list alike.
			assertEquals(1, schools.getAdapter().getCount());
			assertEquals(1, schools.getCount());
		} finally {
			server("schools").remove(noId);
		}
	}

	@Test
	public void tabsSwitchAndDoubleBackLeaves() throws Exception {
		installed();
		signIn(true);
		Main main = Robolectric.buildActivity(Main.class, next(launch())).setup().get();
		android.support.v4.app.FragmentTabHost tabs = (android.support.v4.app.FragmentTabHost) main.findViewById(android.R.id.tabhost);
		assertEquals(0, tabs.getCurrentTab());
		int chosen = main.getResources().getColor(R.color.sky_blue);
		click(main, R.id.menu_experience);
		assertEquals(1, tabs.getCurrentTab());
		assertNotNull(main.findViewById(R.id.learn_more_btn));
		// The chosen tab's label turns sky blue.
		assertEquals(chosen, ((TextView) main.findViewById(R.id.menu_experience)).getCurrentTextColor());
		click(main, R.id.menu_me);
		assertEquals(2, tabs.getCurrentTab());
		assertEquals(AppConfig.userInfo.get("name"), text(main, R.id.user_name));
		assertEquals(chosen, ((TextView) main.findViewById(R.id.menu_me)).getCurrentTextColor());
		click(main, R.id.menu_circle);
		assertEquals(0, tabs.getCurrentTab());

		pressBack(main);
		assertEquals(string(R.string.double_click_back_exit), ShadowToast.getTextOfLatestToast());
		// The first back only shows a toast; the second finishes Main.
		assertFalse(main.isFinishing());
		pressBack(main);
		assertTrue(main.isFinishing());
	}

	@Test
	public void bannedUserSeesTheTipAndBackLeaves() throws Exception {
		installed();
		// The signed-in user is banned on the server before Login signs in again with QQ.
		StubServer.setUserStatus(signIn(true).getDdxyToken(), StubServer.USER_STATUS_BAN);
		final Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.clickQQOAuth(null);
		waitFor(() -> login.isFinishing());
		AppStart start = launch(next(login));
		// The welcome screen stays open and starts UserBanTip instead of Main.
		assertFalse(start.isFinishing());
		UserBanTip tip = open(start, UserBanTip.class);
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		pressBack(tip);
		assertTrue(tip.isFinishing());
		// Back on the tip finishes it and kills the process, which ShadowProcess records; before
		// that the process is still alive.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
