/*
 * Checks app rules that need no screen, under Robolectric: how DateHelper words a time relative to
 * now, StringsHelper's e-mail, account and digit checks and its photo paths, the colour
 * CircleEntity picks for a mood name, and what the app's database upgrade does to rows written at
 * versions 1 and 2. The upgrade tests write with a DbUtils opened at the old version, close it,
 * then call db() so the upgrade runs before the counts are read.
 */
package net.fenbero.app;

import static org.junit.Assert.*;

import java.io.File;
import java.text.SimpleDateFormat;

import com.lidroid.xutils.DbUtils;

import net.fenbero.app.bean.CircleCommentEntity;
import net.fenbero.app.bean.CircleEntity;
import net.fenbero.app.common.DateHelper;
import net.fenbero.app.common.StringsHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on that need no screen. */
public class RulesTest extends AppTestCase {

	@Test
	public void timesReadAsPeopleSayThem() {
		long now = System.currentTimeMillis();
		assertEquals("刚刚", DateHelper.timeToHumanityStr(now - 2 * 60000L));
		// A time an hour ahead gets the same wording as two minutes ago rather than a negative
		// count.
		assertEquals("刚刚", DateHelper.timeToHumanityStr(now + 3600000L));
		assertEquals("15分钟前", DateHelper.timeToHumanityStr(now - 15 * 60000L));
		// 150 minutes is 2.5 hours and is expected as 2小时前, so the hour count is rounded down.
		assertEquals("2小时前", DateHelper.timeToHumanityStr(now - 150 * 60000L));
		// Thirteen hours back is past the relative wordings; the expected month-day and time text
		// is built with the same pattern, so the test does not depend on the day it runs.
		long old = now - 13 * 3600000L;
		assertEquals(new SimpleDateFormat("MM-dd HH:mm").format(old), DateHelper.timeToHumanityStr(old));
	}

	@Test
	public void inputChecks() {
		assertTrue(StringsHelper.isEmailValid("me@school.edu.cn"));
		assertFalse(StringsHelper.isEmailValid("me@school"));
		// A six-letter last label is refused while edu.cn passes.
		assertFalse(StringsHelper.isEmailValid("me@school.museum"));
		assertTrue(StringsHelper.accountValid("stu_2013"));
		assertFalse(StringsHelper.accountValid("学生"));
		assertTrue(StringsHelper.isNumberic("13800138000"));
		assertFalse(StringsHelper.isNumberic("138-0013"));
	}

	@Test
	public void photoPathsAreStablePerUserAndUrl() {
		String avatar = StringsHelper.generatePhotoPath(7);
		// The path depends only on the user id: two calls for 7 agree and 8 differs.
		assertEquals(avatar, StringsHelper.generatePhotoPath(7));
		assertNotEquals(avatar, StringsHelper.generatePhotoPath(8));
		// Making the path is expected to create its parent folder too.
		assertTrue(new File(avatar).getParentFile().isDirectory());
		// A fixed instant keeps the dated folder name the same whenever the test runs.
		long day = 1388534400000L;
		String circle = StringsHelper.generateCirclePath(day, "http://localhost/files/a.jpg");
		assertTrue(circle.startsWith(AppConfig.APP_IMAGE_CIRCLE_ROOT + new SimpleDateFormat("yyyy-MM-dd").format(day)));
		// Two URLs on the same day still get different files under that day's folder.
		assertNotEquals(circle, StringsHelper.generateCirclePath(day, "http://localhost/files/b.jpg"));
	}

	@Test
	public void moodNamesPickTheirColours() {
		assertEquals(R.color.circle_bg_happy, CircleEntity.getColorByBgStr("happy"));
		assertEquals(R.color.circle_bg_sad, CircleEntity.getColorByBgStr("sad"));
		assertEquals(R.color.circle_bg_default, CircleEntity.getColorByBgStr(null));
		assertEquals(R.color.circle_bg_default, CircleEntity.getColorByBgStr("calm"));
	}

	@Test
	public void upgradeFromVersionOneDropsOldCommentsAndCircles() throws Exception {
		File image = new File(AppConfig.APP_DATA_ROOT, "old.jpg");
		// No upgrade listener is passed, so the file is just created at version 1 and left for
		// db() to upgrade.
		DbUtils old = DbUtils.create(RuntimeEnvironment.getApplication(), dbFile().getParent(), AppConfig.DDXY_DB_NAME, 1, null);
		CircleEntity circle = new CircleEntity();
		circle.setContent("旧圈子");
		circle.setImageUrls(image.getPath());
		old.save(circle);
		CircleCommentEntity comment = new CircleCommentEntity();
		old.save(comment);
		old.getDatabase().close();
		// The circle's imageUrls names this file, created only after the save, so its removal
		// below can only come from the upgrade.
		assertTrue(image.createNewFile());

		DbUtils upgraded = db();
		assertEquals(0, upgraded.count(CircleEntity.class));
		assertEquals(0, upgraded.count(CircleCommentEntity.class));
		// The version 1 upgrade empties both tables and deletes the image the old circle referred
		// to.
		assertFalse(image.exists());
	}

	@Test
	public void upgradeFromVersionTwoKeepsComments() throws Exception {
		DbUtils old = DbUtils.create(RuntimeEnvironment.getApplication(), dbFile().getParent(), AppConfig.DDXY_DB_NAME, 2, null);
		old.save(new CircleEntity());
		old.save(new CircleCommentEntity());
		old.getDatabase().close();

		DbUtils upgraded = db();
		assertEquals(0, upgraded.count(CircleEntity.class));
		// From version 2 circles are still dropped but the comment survives.
		assertEquals(1, upgraded.count(CircleCommentEntity.class));
	}
}
