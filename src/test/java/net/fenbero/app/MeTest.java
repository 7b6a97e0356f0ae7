/*
 * Tests the Me tab's profile editors and settings. Each test starts from meTab, which marks the
 * app installed, signs in and opens Main from the intent the launch screen started. A profile row
 * starts its editor for a result; editor builds that screen from the started intent, and giveBack
 * returns the editor's result to the profile and waits for the row's text to change. Checks
 * compare the screen against both the server's user map, reached through the sign-in token, and
 * the local user row.
 */
package net.fenbero.app;

import static net.fenbero.app.StartTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lidroid.xutils.db.sqlite.Selector;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.fenbero.app.bean.ActivityEntity;
import net.fenbero.app.bean.CircleEntity;
import net.fenbero.app.bean.UserEntity;
import net.fenbero.app.ui.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Jobs of the Me area: the profile and the settings. */
public class MeTest extends AppTestCase {

	/** The Me tab of a signed-in user with school, department and start year. */
	static Main meTab() throws Exception {
		installed();
		// Sets Robolectric's SystemClock to the current wall-clock time.
		SystemClock.setCurrentTimeMillis(new Date().getTime());
		signIn(true);
		// Main is built from the intent that the launch screen started.
		Main main = Robolectric.buildActivity(Main.class, next(launch())).setup().get();
		click(main, R.id.menu_me);
		return main;
	}

	static MeSetting settings() throws Exception {
		Main main = meTab();
		click(main, R.id.me_setting_btn);
		return open(main, MeSetting.class);
	}

	static MeProfile profile(Main main) {
		click(main, R.id.avatar);
		return open(main, MeProfile.class);
	}

	/** Opens the editor a profile row starts for its result. */
	static <T extends Activity> T editor(MeProfile profile, int row, Class<T> screen) {
		click(profile, row);
		// The intent comes from the profile's queue of screens started for a result. giveBack
		// later passes that same intent back, so the profile can pair the reply with its request.
		return Robolectric.buildActivity(screen, shadowOf(profile).getNextStartedActivityForResult().intent).setup().get();
	}

	/** Hands the editor's result back to the profile and waits for the server's answer. */
	static void giveBack(MeProfile profile, Activity editor, final int shown, final String value) throws Exception {
		assertTrue(editor.isFinishing());
		// Uses the editor's own intent, which is the one the profile started, as the request key
		// for the result.
		shadowOf(profile).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		waitFor(() -> text(profile, shown).equals(value));
	}

	@Test
	public void editProfile() throws Exception {
		Main main = meTab();
		UserEntity user = db().findFirst(UserEntity.class);
		Map<String, Object> remote = StubServer.user(user.getDdxyToken());
		MeProfile profile = profile(main);

		// Album path: the picker's answer is a HostMedia content Uri. The editor's result carries
		// a file path under "avatar", which the server upload and then the local row must end up
		// with.
		MeProfileAvatar avatar = editor(profile, R.id.me_profile_avatar, MeProfileAvatar.class);
		click(avatar, R.id.from_album);
		// The media provider is in place before the picked Uri is handed back.
		HostMedia.install();
		Uri photo = HostMedia.addImage("face");
		shadowOf(avatar).receiveResult(next(avatar), Activity.RESULT_OK, new Intent().setData(photo));
		String avatarPath = shadowOf(avatar).getResultIntent().getStringExtra("avatar");
		assertTrue(new File(avatarPath).isFile());
		shadowOf(profile).receiveResult(avatar.getIntent(), shadowOf(avatar).getResultCode(), shadowOf(avatar).getResultIntent());
		waitFor(() -> !remote.get("avatar").equals(""));
		waitFor(() -> avatarPath.equals(db().findById(UserEntity.class, user.getId()).getAvatar()));

		MeProfileName name = editor(profile, R.id.me_profile_name, MeProfileName.class);
		((EditText) name.findViewById(R.id.profile_name_edit)).setText("小明");
		click(name, R.id.profile_name_save);
		giveBack(profile, name, R.id.profile_name, "小明");

		MeProfileSignature signature = editor(profile, R.id.me_profile_signiture, MeProfileSignature.class);
		((EditText) signature.findViewById(R.id.profile_signature_edit)).setText("hi");
		click(signature, R.id.profile_signature_sava);
		giveBack(profile, signature, R.id.profile_signature, "hi");

		// The user id makes the account unique to this user.
		String account = "stu_" + user.getUserId();
		MeProfileDDxyAccount accountEditor = editor(profile, R.id.me_profile_ddxy_account, MeProfileDDxyAccount.class);
		((EditText) accountEditor.findViewById(R.id.profile_account_edit)).setText(account);
		accountEditor.clickSave(null);
		giveBack(profile, accountEditor, R.id.profile_account, account);
		// Once an account is set, its row only shows a toast. The peeked started-activity stays
		// the same object, so nothing new was started.
		Object before = shadowOf(profile).peekNextStartedActivityForResult();
		click(profile, R.id.me_profile_ddxy_account);
		assertEquals(string(R.string.unable_to_change_ddxy_accout_tip), ShadowToast.getTextOfLatestToast());
		assertSame(before, shadowOf(profile).peekNextStartedActivityForResult());

		MeProfileGender gender = editor(profile, R.id.me_profile_gender, MeProfileGender.class);
		// Female is shown as 女, and the server stores gender 0.
		click(gender, R.id.profile_gender_female);
		giveBack(profile, gender, R.id.profile_gender, "女");

		MeProfileStartYear year = editor(profile, R.id.me_profile_start_year, MeProfileStartYear.class);
		tap((ListView) year.findViewById(R.id.new_choose_start_year_listview), 2014);
		giveBack(profile, year, R.id.profile_start_year, "2014");

		// Choosing a school chains into choosing a department. Each screen finishes after its tap,
		// and the department list must load its 4 entries first.
		click(profile, R.id.me_profile_school);
		final NewChooseSchool school = open(profile, NewChooseSchool.class);
		tap((ListView) school.findViewById(R.id.new_choose_school_listview), "北京大学");
		waitFor(() -> school.isFinishing());
		final NewChooseDepartment department = open(school, NewChooseDepartment.class);
		final ListView departments = (ListView) department.findViewById(R.id.new_choose_department_listview);
		waitFor(() -> departments.getCount() == 4);
		tap(departments, "数学科学学院");
		waitFor(() -> department.isFinishing());

		assertEquals("小明", remote.get("name"));
		assertEquals("hi", remote.get("signature"));
		assertEquals(account, remote.get("account"));
		assertEquals(0, remote.get("gender"));
		assertEquals(2014, remote.get("start_year"));
		assertEquals(2, remote.get("school_id"));
		assertEquals(201, remote.get("department_id"));
		UserEntity saved = db().findById(UserEntity.class, user.getId());
		assertEquals("小明", saved.getName());
		assertEquals("女", saved.getGender());
		assertEquals(2014, saved.getStartYear());
		// The profile is reopened so its rows are read from stored values and not from the edited
		// views.
		profile = profile(main);
		assertEquals("北京大学", text(profile, R.id.profile_school));
		assertEquals("数学科学学院", text(profile, R.id.profile_academy));
		assertEquals("2014", text(profile, R.id.profile_start_year));
		assertEquals(account, text(profile, R.id.profile_account));
	}

	/**
	 * Camera path: the photo is written to the capture intent's EXTRA_OUTPUT and returned with
	 * null data. That file is gone once it has been processed, and the avatar path is then stored
	 * in the database and in userInfo, while the server holds an http URL.
	 */
	@Test
	public void avatarFromTheCamera() throws Exception {
		MeProfile profile = profile(meTab());
		final UserEntity user = db().findFirst(UserEntity.class);
		HostMedia.install();
		MeProfileAvatar avatar = editor(profile, R.id.me_profile_avatar, MeProfileAvatar.class);
		click(avatar, R.id.take_photo);
		Intent capture = next(avatar);
		File shot = HostMedia.takePhoto(capture);
		shadowOf(avatar).receiveResult(capture, Activity.RESULT_OK, null);
		shadowOf(profile).receiveResult(avatar.getIntent(), shadowOf(avatar).getResultCode(), shadowOf(avatar).getResultIntent());
		waitFor(() -> !shot.exists());
		String path = db().findById(UserEntity.class, user.getId()).getAvatar();
		assertTrue(new File(path).isFile());
		assertEquals(path, AppConfig.userInfo.get("avatar"));
		assertTrue(StubServer.user(user.getDdxyToken()).get("avatar").toString().startsWith("http://"));
	}

	/** Each input, saved, is refused with its toast. */
	static void refuses(EditText edit, Runnable save, String[][] inputsAndToasts) {
		// Each pair is an input and the toast that saving it must show. The editor stays open
		// between inputs.
		for (String[] c : inputsAndToasts) {
			edit.setText(c[0]);
			save.run();
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
	}

	/**
	 * Name, signature and account editors refuse bad input with their toasts. Then a changed
	 * server token makes the name update fail, so the old name stays on screen and in the
	 * database.
	 */
	@Test
	public void profileEditorsCheckInput() throws Exception {
		MeProfile profile = profile(meTab());
		MeProfileName name = editor(profile, R.id.me_profile_name, MeProfileName.class);
		refuses((EditText) name.findViewById(R.id.profile_name_edit), () -> click(name, R.id.profile_name_save),
				new String[][] {{"  ", "请填写称呼"}, {"十一个字的名字太长了啊", "你的称呼太长(少于10字符)"}});
		MeProfileSignature signature = editor(profile, R.id.me_profile_signiture, MeProfileSignature.class);
		refuses((EditText) signature.findViewById(R.id.profile_signature_edit), () -> click(signature, R.id.profile_signature_sava),
				new String[][] {{"", "请填写个性签名"}, {new String(new char[251]).replace('\0', 'x'), "个性签名不能超过250个字符"}});
		MeProfileDDxyAccount account = editor(profile, R.id.me_profile_ddxy_account, MeProfileDDxyAccount.class);
		refuses((EditText) account.findViewById(R.id.profile_account_edit), () -> account.clickSave(null),
				new String[][] {{"", "请填写叮当号"}, {"a-b", "叮当号格式不符合"}, {"ab", "叮当号长度3~12个字符"}});
		assertFalse(name.isFinishing() || signature.isFinishing() || account.isFinishing());

		UserEntity user = db().findFirst(UserEntity.class);
		// Replaces the user's token on the server, so requests made with the old token no longer
		// match.
		StubServer.user(user.getDdxyToken()).put("token", "expired" + user.getDdxyToken());
		EditText edit = (EditText) name.findViewById(R.id.profile_name_edit);
		edit.setText("小红");
		click(name, R.id.profile_name_save);
		shadowOf(profile).receiveResult(name.getIntent(), shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
		waitFor(() -> string(R.string.fail_to_update_avatar).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(user.getName(), text(profile, R.id.profile_name));
		assertEquals(user.getName(), db().findById(UserEntity.class, user.getId()).getName());
	}

	@Test
	public void feedbackFromSettingsAndLearnMore() throws Exception {
		Main main = meTab();
		click(main, R.id.me_setting_btn);
		MeSetting setting = open(main, MeSetting.class);
		click(setting, R.id.me_setting_feedback);
		final MeSettingFeedback feedback = open(setting, MeSettingFeedback.class);
		// Remembers the count before sending, so the check below does not depend on feedback left
		// by other tests.
		int sent = server("feedback").size();
		// Sending with an empty text is refused with a toast and nothing is sent.
		feedback.clickSendFeedback(null);
		assertEquals(string(R.string.no_feedback_tip), ShadowToast.getTextOfLatestToast());
		((EditText) feedback.findViewById(R.id.me_setting_feedback_edit)).setText("建议增加夜间模式");
		feedback.clickSendFeedback(null);
		waitFor(() -> feedback.isFinishing());
		assertEquals("反馈成功，谢谢", ShadowToast.getTextOfLatestToast());
		Map<String, Object> last = server("feedback").get(server("feedback").size() - 1);
		assertEquals(sent + 1, server("feedback").size());
		assertEquals("建议增加夜间模式", last.get("content"));
		assertEquals(AppConfig.userInfo.get("userId"), last.get("user_id"));

		// Learn more has its own route to the same feedback screen.
		click(main, R.id.menu_experience);
		click(main, R.id.learn_more_btn);
		ExperienceLearnMore more = open(main, ExperienceLearnMore.class);
		click(more, R.id.feedback_btn);
		open(more, MeSettingFeedback.class);
	}

	@Test
	public void checkForUpgrade() throws Exception {
		MeSetting setting = settings();
		click(setting, R.id.check_for_update);
		// With the default offer, the check reports that this is the newest version.
		waitFor(() -> string(R.string.newest_version_tip).equals(ShadowToast.getTextOfLatestToast()));
		// Offers version 1.1. The confirm screen shows its feature text, and OK opens the download
		// URL in a browser view and closes itself.
		StubServer.offerVersion("1.1", false, "夜间模式");
		try {
			click(setting, R.id.check_for_update);
			MeSettingUpgradeConfirm confirm = Robolectric.buildActivity(MeSettingUpgradeConfirm.class,
					waitForScreen(setting, MeSettingUpgradeConfirm.class)).setup().get();
			assertEquals("夜间模式", text(confirm, R.id.new_feature));
			assertEquals(View.VISIBLE, confirm.findViewById(R.id.confirm_cancel).getVisibility());
			click(confirm, R.id.confirm_ok);
			Intent browser = next(confirm);
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals("http://localhost/download/app-1.1.apk", browser.getDataString());
			assertTrue(confirm.isFinishing());
		} finally {
			// Runs in finally so a failed assertion does not leave the 1.1 offer in place.
			StubServer.offerVersion("1.0", false, "");
		}
	}

	@Test
	public void about() throws Exception {
		MeSetting setting = settings();
		click(setting, R.id.about_ddxy);
		MeSettingAboutDDxy about = open(setting, MeSettingAboutDDxy.class);
		about.clickBackward(null);
		assertTrue(about.isFinishing());
	}

	@Test
	public void clearLocalData() throws Exception {
		MeSetting setting = settings();
		// One circle and one activity are 5 days old, and one of each is 3 days old. Clearing must
		// remove the 5-day rows along with their local files (the circle image and the poster) and
		// keep the 3-day rows and their image.
		long day = 86400000L, now = new Date().getTime();
		File oldImage = new File(AppConfig.APP_IMAGE_CIRCLE_ROOT, "old.jpg"), newImage = new File(AppConfig.APP_IMAGE_CIRCLE_ROOT, "new.jpg");
		File oldPoster = new File(AppConfig.APP_IMAGE_ACTIVITY_ROOT, "old.jpg");
		for (File f : new File[] {oldImage, newImage, oldPoster}) {
			f.getParentFile().mkdirs();
			assertTrue(f.createNewFile());
		}
		for (Object[] c : new Object[][] {{"旧", now - 5 * day, oldImage}, {"新", now - 3 * day, newImage}}) {
			CircleEntity circle = new CircleEntity();
			circle.setContent((String) c[0]);
			circle.setTime((Long) c[1]);
			circle.setImageUrls(c[2].toString());
			db().save(circle);
			ActivityEntity activity = new ActivityEntity();
			activity.setName((String) c[0]);
			activity.setTime((Long) c[1]);
			// Only the old activity points at a local poster file; the new one has an http URL.
			activity.setImageUri(c[0].equals("旧") ? oldPoster.getPath() : "http://localhost/files/a.jpg");
			db().save(activity);
		}
		click(setting, R.id.clear_local_data);
		assertEquals(string(R.string.clear_local_data_ok), ShadowToast.getTextOfLatestToast());
		for (String kept : new String[] {"新", "旧"}) {
			assertEquals(kept.equals("新") ? 1 : 0, db().count(Selector.from(CircleEntity.class).where("content", "=", kept)));
			assertEquals(kept.equals("新") ? 1 : 0, db().count(Selector.from(ActivityEntity.class).where("name", "=", kept)));
		}
		assertFalse(oldImage.exists() || oldPoster.exists());
		assertTrue(newImage.exists());
	}

	@Test
	public void logOut() throws Exception {
		MeSetting setting = settings();
		final String token = db().findFirst(UserEntity.class).getDdxyToken();
		// Confirming logout removes the server's user, empties the local user table, clears
		// userInfo, starts Login and kills the process.
		setting.clickLogout(null);
		MeSettingLogoutConfirm confirm = open(setting, MeSettingLogoutConfirm.class);
		click(confirm, R.id.confirm_ok);
		waitFor(() -> StubServer.user(token) == null);
		assertEquals(0, db().count(UserEntity.class));
		assertNull(AppConfig.userInfo);
		assertEquals(Login.class.getName(), next(confirm).getComponent().getClassName());
		assertTrue(confirm.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
