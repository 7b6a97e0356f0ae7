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
		SystemClock.setCurrentTimeMillis(new Date().getTime());
		signIn(true);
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
		return Robolectric.buildActivity(screen, shadowOf(profile).getNextStartedActivityForResult().intent).setup().get();
	}

	/** Hands the editor's result back to the profile and waits for the server's answer. */
	static void giveBack(MeProfile profile, Activity editor, final int shown, final String value) throws Exception {
		assertTrue(editor.isFinishing());
		shadowOf(profile).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		waitFor(() -> text(profile, shown).equals(value));
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> server(String list) throws Exception {
		return (List<Map<String, Object>>) ((Map<String, Object>) Class.forName(StubServer.class.getName(), true,
				ClassLoader.getSystemClassLoader()).getField("STATE").get(null)).get(list);
	}

	@Test
	public void editProfile() throws Exception {
		Main main = meTab();
		UserEntity user = db().findFirst(UserEntity.class);
		Map<String, Object> remote = StubServer.user(user.getDdxyToken());
		MeProfile profile = profile(main);

		MeProfileAvatar avatar = editor(profile, R.id.me_profile_avatar, MeProfileAvatar.class);
		click(avatar, R.id.from_album);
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

		String account = "stu_" + user.getUserId();
		MeProfileDDxyAccount accountEditor = editor(profile, R.id.me_profile_ddxy_account, MeProfileDDxyAccount.class);
		((EditText) accountEditor.findViewById(R.id.profile_account_edit)).setText(account);
		accountEditor.clickSave(null);
		giveBack(profile, accountEditor, R.id.profile_account, account);
		Object before = shadowOf(profile).peekNextStartedActivityForResult();
		click(profile, R.id.me_profile_ddxy_account);
		assertEquals(string(R.string.unable_to_change_ddxy_accout_tip), ShadowToast.getTextOfLatestToast());
		assertSame(before, shadowOf(profile).peekNextStartedActivityForResult());

		MeProfileGender gender = editor(profile, R.id.me_profile_gender, MeProfileGender.class);
		click(gender, R.id.profile_gender_female);
		giveBack(profile, gender, R.id.profile_gender, "女");

		MeProfileStartYear year = editor(profile, R.id.me_profile_start_year, MeProfileStartYear.class);
		tap((ListView) year.findViewById(R.id.new_choose_start_year_listview), 2014);
		giveBack(profile, year, R.id.profile_start_year, "2014");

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
		profile = profile(main);
		assertEquals("北京大学", text(profile, R.id.profile_school));
		assertEquals("数学科学学院", text(profile, R.id.profile_academy));
		assertEquals("2014", text(profile, R.id.profile_start_year));
		assertEquals(account, text(profile, R.id.profile_account));
	}
}
