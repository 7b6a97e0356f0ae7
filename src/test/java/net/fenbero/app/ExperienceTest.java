/*
 * Drives the experience (activity) screens end to end under Robolectric against StubServer. Each
 * test seeds activities straight into the stub server's shared state map, opens each screen from
 * the intent the previous one started, and checks the server's records and the local xUtils
 * database. signInAtOwnSchool sets the static school that seedActivity and later assertions read,
 * so it has to run before any seeding. Screens started for a result get their answers back through
 * giveResult, innermost screen first. Reads and writes of the stub state lock on that state map,
 * the same object the helpers synchronize on.
 */
package net.fenbero.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.Selector;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.fenbero.app.bean.ActivityEntity;
import net.fenbero.app.bean.AppStatus;
import net.fenbero.app.bean.UserEntity;
import net.fenbero.app.ui.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Jobs of the Experience activities: list, publish, detail, publishing authority, favourites, learn more. */
public class ExperienceTest extends AppTestCase {

	/**
	 * Twelve seeded activities are more than the first page holds: the list shows 10 rows first,
	 * and the footer tap loads the last 2. Each seed gets a later "time" than the one before, so
	 * 讲座12 leads and 讲座1 ends up at row 11. The like button then toggles both the local count and
	 * the server's like record.
	 */
	@Test
	public void browseRefreshLoadMoreAndLike() throws Exception {
		// Must come before seedActivity, which stamps every seeded activity with the school this
		// call sets.
		signInAtOwnSchool();
		for (int i = 1; i <= 12; i++) {
			seedActivity(0, "讲座" + i);
		}
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		click(main, R.id.menu_experience);
		click(main, R.id.inner_school_activity_btn);
		// Building from next(main) hands the list the very intent Main started.
		ActivityController<ExperienceActivity> c = Robolectric.buildActivity(ExperienceActivity.class, next(main)).setup();
		ExperienceActivity list = c.get();
		// The first visit starts the guide screen and records in AppStatus that the guide was
		// seen.
		Intent guide = next(list);
		assertEquals(NewGuide.class.getName(), guide.getComponent().getClassName());
		assertEquals(NewGuide.TYPE_ACTIVITY, guide.getIntExtra(NewGuide.INTENT_GUIDE_TYPE_FLAG, 0));
		assertTrue(db().findFirst(AppStatus.class).isHasSeeActivityGuide());
		ListView lv = (ListView) list.findViewById(R.id.experience_activity);
		waitFor(() -> rows(lv) == 10);
		assertEquals("讲座12", name(lv, 0));

		// A tap on the footer asks for the next page, which brings the count from 10 to 12.
		click(list, R.id.xlistview_footer_content);
		waitFor(() -> rows(lv) == 12);
		assertEquals("讲座1", name(lv, 11));
		seedActivity(0, "新讲座");
		// A 2500-pixel drag down is enough to trigger the refresh, which puts the newly seeded
		// activity on top as row 0 of 13.
		pull(lv, 2500);
		waitFor(() -> rows(lv) == 13);
		assertEquals("新讲座", name(lv, 0));
		// A pause and resume must leave the count at 13, with nothing added twice and nothing
		// dropped.
		c.pause().resume();
		assertEquals(13, rows(lv));
		// Empties the queue of started intents, so the null below shows that a second visit
		// started no guide.
		drain(list);
		Robolectric.buildActivity(ExperienceActivity.class).setup();
		assertNull(next(list));

		// row() builds a new view each time it is called, so this one view is kept and clicked
		// twice. The first click gives a count of 1, the focused heart and one server like. The
		// second click gives 0, the plain heart, a cleared local like id and no server like.
		TextView like = (TextView) row(lv, 0).findViewById(R.id.experience_acitvity_like);
		like.performClick();
		waitFor(() -> like.getText().toString().equals("感兴趣(1)"));
		assertEquals(R.drawable.heart_focus, shadowOf(like.getCompoundDrawables()[0]).getCreatedFromResId());
		assertEquals(1, local("新讲座").getLikeNum());
		assertEquals(1, server("activityLikes", "activity_id", local("新讲座").getRemoteActivityId()).size());
		like.performClick();
		waitFor(() -> like.getText().toString().equals("感兴趣(0)"));
		assertEquals(R.drawable.heart, shadowOf(like.getCompoundDrawables()[0]).getCreatedFromResId());
		assertEquals(0, local("新讲座").getActivityLikeId());
		assertEquals(0, server("activityLikes", "activity_id", local("新讲座").getRemoteActivityId()).size());
	}

	/**
	 * Every pass is a new screen. The second pass starts with the rows the first pass stored
	 * locally, and load more must still end at exactly 12 rows with 讲座1 last.
	 */
	@Test
	public void loadMoreShowsOlderActivitiesStoredOnAnEarlierVisit() throws Exception {
		signInAtOwnSchool();
		for (int i = 1; i <= 12; i++) {
			seedActivity(0, "讲座" + i);
		}
		for (int visit = 1; visit <= 2; visit++) {
			ExperienceActivity list = Robolectric.buildActivity(ExperienceActivity.class).setup().get();
			ListView lv = (ListView) list.findViewById(R.id.experience_activity);
			waitFor(() -> rows(lv) == 10);
			click(list, R.id.xlistview_footer_content);
			waitFor(() -> rows(lv) == 12);
			assertEquals("讲座1", name(lv, 11));
		}
	}

	@Test
	public void publishWithPosterFromAlbumAndDatesFromPicker() throws Exception {
		UserEntity me = signInAtOwnSchool();
		// Without the authority, the publish button opens the no-authority tip instead of the
		// form, as applyForPublishingAuthority shows.
		grantAuth(me);
		seedActivity(0, "旧活动");
		HostMedia.install();
		// Puts one image in the gallery, so the album and grid pickers each have an item at
		// position 0.
		HostMedia.addImage("poster");
		ActivityController<ExperienceActivity> c = Robolectric.buildActivity(ExperienceActivity.class).setup();
		ListView lv = (ListView) c.get().findViewById(R.id.experience_activity);
		waitFor(() -> rows(lv) == 1);
		// Clears the intents started so far, so that start() below opens the form the publish tap
		// started.
		drain(c.get());
		click(c.get(), R.id.experience_activity_publish_activity);
		ExperienceActivityPublish form = start(c.get());
		// The sponsor field comes filled in with the signed-in user's name.
		assertEquals(me.getName(), text(form, R.id.activity_sponsor));

		click(form, R.id.activity_image);
		Intent choose = next(form);
		// The poster chain runs form, then poster chooser, then album list, then album grid.
		// Results go back in reverse order, each to the screen that started the finished one.
		Activity poster = open(choose);
		click(poster, R.id.experience_from_album);
		Intent albumsIntent = next(poster);
		PhotoAlbums albums = open(albumsIntent);
		pick(albums, R.id.albums_listview);
		Intent albumIntent = next(albums);
		PhotoAlbumActivity album = open(albumIntent);
		pick(album, R.id.photo_gridview);
		giveResult(album, albums, albumIntent);
		giveResult(albums, poster, albumsIntent);
		giveResult(poster, form, choose);

		// The date screen opens on an ACTION_UP touch on the start-date field, not on a click.
		form.findViewById(R.id.activity_start_date).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Intent dateIntent = next(form);
		int y = Calendar.getInstance().get(Calendar.YEAR);
		ExperienceActivityChooseDate date = open(dateIntent);
		// false means the date screen finished, so the input was accepted. The current year is
		// used because dateChecks shows that only last, this and next year are allowed.
		assertFalse(chooseDate(date, y + "-5-3 9:00 " + y + "-5-3 18:00"));
		giveResult(date, form, dateIntent);
		assertEquals(y + "-5-3 9:00", text(form, R.id.activity_start_date));
		assertEquals(y + "-5-3 18:00", text(form, R.id.activity_end_date));
		fill(form, "读书会", "每周一本书", "图书馆", "a@b.com", "13800000000");
		click(form, R.id.submit_activity_btn);
		// On success the form finishes before its toast is checked.
		waitFor(() -> form.isFinishing());
		assertEquals(form.getString(R.string.activity_success_to_publish), ShadowToast.getTextOfLatestToast());

		// The server record carries the test's school, and the image field holds an uploaded http
		// URL, not a local path.
		Map<String, Object> sent = server("activities", "name", "读书会").get(0);
		assertEquals(school, sent.get("school_id"));
		assertEquals("图书馆", sent.get("location"));
		assertTrue(((String) sent.get("image")).startsWith("http://"));
		// The local copy is linked to the server id, and its poster is a real file under the
		// activity image root.
		ActivityEntity saved = local("读书会");
		assertEquals(sent.get("id"), saved.getRemoteActivityId());
		assertTrue(saved.getImageUri().startsWith(AppConfig.APP_IMAGE_ACTIVITY_ROOT) && new File(saved.getImageUri()).isFile());
		// After resume the new activity heads the list, next to the one seeded before.
		c.pause().resume();
		assertEquals("读书会", name(lv, 0));
		assertEquals(2, rows(lv));
	}

	/**
	 * Each incomplete or malformed form shows its toast, stays open, and sends no activity for
	 * this school. An empty phone passes the completeness check, because with a bad mail and no
	 * phone the mail toast appears. The final submit fails on the server because the authority was
	 * cancelled there.
	 */
	@Test
	public void publishFormChecksSendNothing() throws Exception {
		UserEntity me = signInAtOwnSchool();
		grantAuth(me);
		HostMedia.install();
		ExperienceActivityPublish form = Robolectric.buildActivity(ExperienceActivityPublish.class).setup().get();
		// No poster has been chosen yet, so this first submit is incomplete.
		fill(form, "读书会", "每周一本书", "图书馆", "a@b.com", "");
		((EditText) form.findViewById(R.id.activity_start_date)).setText("2030-5-3 9:00");
		((EditText) form.findViewById(R.id.activity_end_date)).setText("2030-5-3 18:00");
		submitShows(form, "请填写完整活动信息");

		click(form, R.id.activity_image);
		Intent choose = next(form);
		ExperienceActivityPublishChoosePoster poster = open(choose);
		// The camera path: takePhotoClick starts a capture intent, and HostMedia.takePhoto writes
		// a JPEG to its EXTRA_OUTPUT. The result comes back with null data.
		poster.takePhotoClick(null);
		Intent capture = next(poster);
		HostMedia.takePhoto(capture);
		shadowOf(poster).receiveResult(capture, Activity.RESULT_OK, null);
		giveResult(poster, form, choose);
		fill(form, "读书会", "每周一本书", "", "a@b.com", "");
		submitShows(form, "请填写完整活动信息");
		fill(form, "读书会", "每周一本书", "图书馆", "abc", "");
		submitShows(form, form.getString(R.string.mail_format_not_valid));
		fill(form, "读书会", "每周一本书", "图书馆", "a@b.com", "12a");
		submitShows(form, form.getString(R.string.phone_format_not_valid));
		assertTrue(server("activities", "school_id", school).isEmpty());

		// With every field valid, the server's cancelled authority makes publishing fail. The form
		// stays open and nothing is stored locally.
		StubServer.setActivityAuth(me.getDdxyToken(), StubServer.AA_STATUS_CANCEL);
		fill(form, "读书会", "每周一本书", "图书馆", "a@b.com", "13800000000");
		click(form, R.id.submit_activity_btn);
		waitFor(() -> form.getString(R.string.activity_fail_to_publish).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(form.isFinishing());
		assertNull(local("读书会"));
	}

	/**
	 * Each case types a start and end into the date screen. The screen must stay open and show the
	 * paired toast, and the input string doubles as the assertion message.
	 */
	@Test
	public void dateChecks() throws Exception {
		int y = Calendar.getInstance().get(Calendar.YEAR);
		List<String[]> cases = new ArrayList<String[]>(Arrays.asList(new String[][] {
				{y + "-5-3 9:00 " + y + "-5-3 8:00", "结束时间必须晚于开始时间"},
				{y + "-13-3 9:00 " + y + "-5-3 18:00", "月份区间：01~12"},
				{y + "-4-31 9:00 " + y + "-5-1 9:00", "4月只有30天"},
				{(y + 2) + "-5-3 9:00 " + (y + 2) + "-5-3 18:00", "年份区间只能：" + (y - 1) + "~" + (y + 1)},
				{y + "-5-3 25:00 " + y + "-5-3 18:00", "时钟区间：00 ~ 24"},
				{y + "-5-3 9:00 " + y + "-5-3 18:61", "分钟区间：00 ~ 60"},
				{y + "-5-3 9:00 " + y + "-5-3 18:", "请将开始和结束日期填写完整"}}));
		// A year divisible by 4 counts as leap here and gets February 30. Any other year gets
		// February 29. Each of the three allowed years adds one case.
		for (int year = y - 1; year <= y + 1; year++) {
			boolean leap = year % 4 == 0;
			cases.add(new String[] {year + "-2-" + (leap ? 30 : 29) + " 9:00 " + year + "-3-1 9:00", leap ? "闰年2月只有29天" : "非闰年2月只有28"});
		}
		ExperienceActivityChooseDate date = Robolectric.buildActivity(ExperienceActivityChooseDate.class).setup().get();
		for (String[] c : cases) {
			assertTrue(c[0], chooseDate(date, c[0]));
			assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
		}
	}

	/**
	 * 音乐会 is seeded first, so it has the older time and sits at row 1. 我的活动 belongs to the
	 * signed-in user and sits at row 0.
	 */
	@Test
	public void detailFavourReportCommentsShareAndDeleteOwn() throws Exception {
		UserEntity me = signInAtOwnSchool();
		int theirs = seedActivity(0, "音乐会");
		int mine = seedActivity(me.getUserId(), "我的活动");
		ActivityController<ExperienceActivity> c = Robolectric.buildActivity(ExperienceActivity.class).setup();
		ListView lv = (ListView) c.get().findViewById(R.id.experience_activity);
		waitFor(() -> rows(lv) == 2);
		drain(c.get());
		row(lv, 1).performClick();
		ActivityController<ExperienceActivityItemDetail> d = Robolectric.buildActivity(ExperienceActivityItemDetail.class, next(c.get())).setup();
		ExperienceActivityItemDetail detail = d.get();
		assertEquals("音乐会", text(detail, R.id.activity_item_detail_name));
		settle();

		// Two passes: favoured 1 favours, and favoured 0 takes the favour back. The menu label
		// flips between favor and cancel_favor, the delete entry stays hidden for another user's
		// activity, and the server and local counts follow.
		for (int favoured = 1; favoured >= 0; favoured--) {
			click(detail, R.id.activity_item_detail_more_btn);
			Activity more = start(detail);
			assertEquals(View.GONE, more.findViewById(R.id.experience_activity_delete).getVisibility());
			assertEquals(more.getString(favoured == 1 ? R.string.favor : R.string.cancel_favor), text(more, R.id.experience_activity_favor));
			click(more, R.id.experience_activity_favor);
			waitFor(() -> more.isFinishing());
			assertEquals(more.getString(favoured == 1 ? R.string.activity_like_count_inc : R.string.activity_like_count_dec),
					ShadowToast.getTextOfLatestToast());
			assertEquals(favoured, server("activityLikes", "activity_id", theirs).size());
			assertEquals(favoured, local("音乐会").getLikeNum());
			// Pause and resume let the detail reload before the next pass opens the menu.
			d.pause().resume();
			settle();
		}

		click(detail, R.id.activity_item_detail_more_btn);
		Activity more = start(detail);
		click(more, R.id.experience_acitivity_report);
		Activity report = start(more);
		// An empty reason is refused with a toast. Once a reason is typed, the report reaches the
		// server with this activity's id as target.
		click(report, R.id.confirm_ok);
		assertEquals(report.getString(R.string.report_no_reason_tip), ShadowToast.getTextOfLatestToast());
		((EditText) report.findViewById(R.id.activity_item_report_edittext)).setText("虚假");
		click(report, R.id.confirm_ok);
		waitFor(() -> report.isFinishing());
		assertEquals(report.getString(R.string.report_success_tip), ShadowToast.getTextOfLatestToast());
		assertEquals(theirs, server("reports", "content", "虚假").get(0).get("target_id"));

		click(detail, R.id.activity_coomment);
		ExperienceActivityDetailComments comments = start(detail);
		comments.clickClose(null);
		assertTrue(comments.isFinishing());
		click(detail, R.id.activity_share);
		Activity share = start(detail);
		// Any touch-down on the share screen closes it.
		share.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue(share.isFinishing());

		row(lv, 0).performClick();
		ActivityController<ExperienceActivityItemDetail> mineDetail = Robolectric.buildActivity(ExperienceActivityItemDetail.class, next(c.get())).setup();
		click(mineDetail.get(), R.id.activity_item_detail_more_btn);
		Activity mineMore = start(mineDetail.get());
		click(mineMore, R.id.experience_activity_delete);
		Activity delete = start(mineMore);
		// The local row is gone as soon as confirm is tapped, before the screen finishes and
		// before the server record is checked.
		click(delete, R.id.confirm_ok);
		assertEquals(delete.getString(R.string.delete_success_tip), ShadowToast.getTextOfLatestToast());
		assertNull(local("我的活动"));
		waitFor(() -> delete.isFinishing());
		assertTrue(server("activities", "id", mine).isEmpty());
		// When resumed, the detail of a deleted activity finishes itself and shows the
		// already-deleted toast.
		mineDetail.pause().resume();
		assertTrue(mineDetail.get().isFinishing());
		assertEquals(delete.getString(R.string.activity_already_delete_tip), ShadowToast.getTextOfLatestToast());
		c.pause().resume();
		assertEquals(1, rows(lv));
	}

	/**
	 * The server's image field holds two comma-joined URLs, and both files exist in the stub's
	 * file map. The detail's album view must end up with a decoded bitmap.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void detailShowsTheFirstOfSeveralImages() throws Exception {
		signInAtOwnSchool();
		int id = seedActivity(0, "画展");
		Map<String, byte[]> files = (Map<String, byte[]>) StubServer.state().get("files");
		files.put("/files/exp-a.jpg", new byte[] {1, 2, 3});
		files.put("/files/exp-b.jpg", new byte[] {1, 2, 3});
		// Edits the stub's record in place, so the list's first fetch already sees the two URLs.
		server("activities", "id", id).get(0).put("image", "http://localhost/files/exp-a.jpg,http://localhost/files/exp-b.jpg");
		ExperienceActivity list = Robolectric.buildActivity(ExperienceActivity.class).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.experience_activity);
		waitFor(() -> rows(lv) == 1);
		drain(list);
		row(lv, 0).performClick();
		ExperienceActivityItemDetail detail = start(list);
		settle();
		assertTrue(((ImageView) detail.findViewById(R.id.experience_activity_album)).getDrawable() instanceof BitmapDrawable);
	}

	/**
	 * Without authority, the publish button leads through the tip, step 1, the album pickers, step
	 * 2 and step 3. That upload leaves both the server and the local status at validating. After
	 * the server approves, a restart picks up the new status and publish opens the form.
	 */
	@Test
	public void applyForPublishingAuthority() throws Exception {
		UserEntity me = signInAtOwnSchool();
		HostMedia.install();
		HostMedia.addImage("card");
		ExperienceActivity list = Robolectric.buildActivity(ExperienceActivity.class).setup().get();
		drain(list);
		click(list, R.id.experience_activity_publish_activity);
		ExperienceActivityNoAuthorityTip tip = start(list);
		click(tip, R.id.confirm_ok);
		Activity step1 = start(tip);
		click(step1, R.id.confirm_ok);
		PhotoAlbums albums = start(step1);
		pick(albums, R.id.albums_listview);
		PhotoAlbumActivity album = start(albums);
		pick(album, R.id.photo_gridview);
		// Step 2 is started by the album grid after the pick, not by step 1.
		ExperienceActivityAuthApplyStep2 step2 = start(album);
		click(step2, R.id.confirm_ok);
		waitFor(() -> step2.isFinishing());
		Activity step3 = start(step2);
		assertEquals(ExperienceActivityAuthApplyStep3.class, step3.getClass());
		click(step3, R.id.confirm_ok);
		assertTrue(step3.isFinishing());
		assertEquals(StubServer.AA_STATUS_VALIDATING, StubServer.user(me.getDdxyToken()).get("aa_status"));
		assertNotNull(StubServer.user(me.getDdxyToken()).get("auth_card"));
		assertEquals(UserEntity.ACITIVTY_STATUS_VALIDATING, authStatus());

		click(list, R.id.experience_activity_publish_activity);
		assertEquals(ExperienceActivityCheckStatus.class.getName(), next(list).getComponent().getClassName());
		StubServer.setActivityAuth(me.getDdxyToken(), StubServer.AA_STATUS_HAS_AUTH);
		// Waits until AppStart's startup work has stored the approved status locally.
		Activity start = restart(() -> authStatus() == UserEntity.ACTIVITY_STATUS_HAS_AUTH);
		assertEquals(start.getString(R.string.activity_auth_pass), ShadowToast.getTextOfLatestToast());
		list = Robolectric.buildActivity(ExperienceActivity.class).setup().get();
		click(list, R.id.experience_activity_publish_activity);
		assertEquals(ExperienceActivityPublish.class.getName(), next(list).getComponent().getClassName());
	}

	/**
	 * Opens step 2 directly, with the card path in its extra. It checks that an already approved
	 * server refuses a second application, and that a restart brings a server cancellation into
	 * the local status.
	 */
	@Test
	public void authorityChecks() throws Exception {
		UserEntity me = signInAtOwnSchool();
		HostMedia.install();
		HostMedia.addImage("card");
		String card = new File(Environment.getExternalStorageDirectory(), "DCIM/card.jpg").getPath();
		ExperienceActivityAuthApplyStep2 step2 = Robolectric.buildActivity(ExperienceActivityAuthApplyStep2.class,
				new Intent().putExtra(ExperienceActivityAuthApplyPreStep2.AUTH_IMAGE_PATH_KEY, card)).setup().get();
		StubServer.setActivityAuth(me.getDdxyToken(), StubServer.AA_STATUS_HAS_AUTH);
		click(step2, R.id.confirm_ok);
		waitFor(() -> "已通过认证".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(step2.isFinishing());
		// The local status stays at 0 when the server answers that the authority is already
		// granted.
		assertEquals(0, authStatus());

		// The local status is set to validating first, so the restart has a change to bring in.
		me.setActivityAuthStatus(UserEntity.ACITIVTY_STATUS_VALIDATING);
		db().update(me, "activityAuthStatus");
		StubServer.setActivityAuth(me.getDdxyToken(), StubServer.AA_STATUS_CANCEL);
		restart(() -> authStatus() == UserEntity.ACTIVITY_STATUS_CANCEL);
		ExperienceActivity list = Robolectric.buildActivity(ExperienceActivity.class).setup().get();
		drain(list);
		click(list, R.id.experience_activity_publish_activity);
		assertEquals(list.getString(R.string.activity_auth_cancel_tip), ShadowToast.getTextOfLatestToast());
		assertNull(next(list));
	}

	/**
	 * The favourites screen starts empty. A like from the list fills it with one row, and taking
	 * the favour back from the detail menu empties it again.
	 */
	@Test
	public void favouritesListedAndGoneAfterUnfavouring() throws Exception {
		signInAtOwnSchool();
		seedActivity(0, "展览");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		click(main, R.id.menu_me);
		click(main, R.id.me_favor_btn);
		ActivityController<MeFavor> f = Robolectric.buildActivity(MeFavor.class, next(main)).setup();
		assertEquals(View.VISIBLE, f.get().findViewById(R.id.empty_activity_like).getVisibility());

		click(main, R.id.menu_experience);
		click(main, R.id.inner_school_activity_btn);
		ExperienceActivity list = Robolectric.buildActivity(ExperienceActivity.class, next(main)).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.experience_activity);
		waitFor(() -> rows(lv) == 1);
		row(lv, 0).findViewById(R.id.experience_acitvity_like).performClick();
		// Waits for the server's like id to be stored locally before the favourites screen
		// reloads.
		waitFor(() -> local("展览").getActivityLikeId() > 0);
		f.pause().resume();
		ListView favs = (ListView) f.get().findViewById(R.id.me_favor_list);
		assertEquals(View.VISIBLE, favs.getVisibility());
		assertEquals(1, rows(favs));

		row(favs, 0).findViewById(R.id.me_favor_item).performClick();
		ExperienceActivityItemDetail detail = start(f.get());
		click(detail, R.id.activity_item_detail_more_btn);
		Activity more = start(detail);
		click(more, R.id.experience_activity_favor);
		waitFor(() -> more.isFinishing());
		assertTrue(server("activityLikes", "activity_id", local("展览").getRemoteActivityId()).isEmpty());
		f.pause().resume();
		assertEquals(View.GONE, favs.getVisibility());
		assertEquals(View.VISIBLE, f.get().findViewById(R.id.empty_activity_like).getVisibility());
	}

	/**
	 * Feedback sent from the learn-more screen is stored on the server under the signed-in user's
	 * id.
	 */
	@Test
	public void learnMoreLeadsToFeedback() throws Exception {
		UserEntity me = signInAtOwnSchool();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		click(main, R.id.menu_experience);
		click(main, R.id.learn_more_btn);
		ExperienceLearnMore more = start(main);
		click(more, R.id.feedback_btn);
		MeSettingFeedback feedback = start(more);
		((EditText) feedback.findViewById(R.id.me_setting_feedback_edit)).setText("希望多办讲座");
		feedback.clickSendFeedback(null);
		waitFor(() -> feedback.isFinishing());
		assertEquals("反馈成功，谢谢", ShadowToast.getTextOfLatestToast());
		assertEquals(me.getUserId(), server("feedback", "content", "希望多办讲座").get(0).get("user_id"));
	}

	// ---- helpers

	private static int school;

	/** Signs in (complete) and moves the user to a school of its own, so the lists hold only this test's data. */
	static UserEntity signInAtOwnSchool() throws Exception {
		UserEntity me = signIn(true);
		// Offsets the user id so each signed-in user gets a school of its own. For example, user 7
		// gives school 100007.
		school = 100000 + me.getUserId();
		// The server copy, the local row and AppConfig.userInfo all get the same school, so the
		// app and the stub agree on it.
		StubServer.user(me.getDdxyToken()).put("school_id", school);
		me.setSchoolId(school);
		db().update(me, "schoolId");
		AppConfig.userInfo.put("schoolId", school);
		AppConfig.appStatus.setFirstTimeUse(false);
		db().save(AppConfig.appStatus);
		return me;
	}

	/** The authority approved on the server, and held locally as initCheck leaves it. */
	static void grantAuth(UserEntity me) throws Exception {
		// Sets the authority in three places: the server, the local user row and the in-memory
		// userInfo map.
		StubServer.setActivityAuth(me.getDdxyToken(), StubServer.AA_STATUS_HAS_AUTH);
		me.setActivityAuthStatus(UserEntity.ACTIVITY_STATUS_HAS_AUTH);
		db().update(me, "activityAuthStatus");
		AppConfig.userInfo.put("activityAuthStatus", UserEntity.ACTIVITY_STATUS_HAS_AUTH);
	}

	/** A new start of the app after its process ended: AppStart, until its initCheck has brought the given state. */
	static Activity restart(Callable<Boolean> done) throws Exception {
		// A new map drops the in-memory user state left by earlier screens, so only what AppStart
		// loads afterwards counts.
		AppConfig.userInfo = new HashMap<String, Object>();
		Activity start = Robolectric.buildActivity(AppStart.class).setup().get();
		waitFor(done);
		return start;
	}

	/** The server's records of a kind whose key holds the value. */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> server(String kind, String key, Object value) throws Exception {
		// Locks the state map, the same lock seedActivity takes. value.equals is used, so value
		// must not be null, and it only matches stored values of the same type.
		synchronized (StubServer.state()) {
			List<Map<String, Object>> r = new java.util.ArrayList<Map<String, Object>>();
			for (Map<String, Object> m : server(kind)) {
				if (value.equals(m.get(key))) r.add(m);
			}
			return r;
		}
	}

	/** An activity on the server in the user's school, published by userId (0: by another user). */
	@SuppressWarnings("unchecked")
	static int seedActivity(int userId, String name) throws Exception {
		Map<String, Object> st = StubServer.state();
		synchronized (st) {
			Map<String, Integer> seq = (Map<String, Integer>) st.get("seq");
			if (userId == 0) {
				// merge puts 1 for a missing counter and otherwise adds 1, which gives the next
				// id. The new publisher gets an empty token.
				userId = seq.merge("users", 1, Integer::sum);
				((List<Object>) st.get("users")).add(new HashMap<String, Object>(Map.of("id", userId, "name", "社团" + userId, "token", "")));
			}
			// The start is one day ahead, and the end 90000000 ms ahead, one hour after the start.
			// A time of now plus id makes each later seed newer.
			int id = seq.merge("activities", 1, Integer::sum);
			long now = new Date().getTime();
			((List<Object>) st.get("activities")).add(new HashMap<String, Object>(Map.ofEntries(
					Map.entry("id", id), Map.entry("user_id", userId), Map.entry("school_id", school),
					Map.entry("name", name), Map.entry("intro", "简介"), Map.entry("image", ""), Map.entry("location", "礼堂"),
					Map.entry("phone_number", ""), Map.entry("organization", ""), Map.entry("mail", "a@b.com"),
					Map.entry("start_date", now + 86400000L), Map.entry("end_date", now + 90000000L), Map.entry("time", now + id))));
			return id;
		}
	}

	static int authStatus() throws Exception {
		// Reads the first user row, which works while the database holds only the signed-in user.
		return db().findFirst(UserEntity.class).getActivityAuthStatus();
	}

	static ActivityEntity local(String name) throws Exception {
		// Returns null when no local activity has that name, as the deletion checks rely on.
		return db().findFirst(Selector.from(ActivityEntity.class).where("name", "=", name));
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) throws Exception {
		// Builds the screen class named in the intent's component and passes the intent along, so
		// its extras reach the screen.
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	/** The screen the given one started last, opened. */
	static <T extends Activity> T start(Activity from) throws Exception {
		return open(next(from));
	}

	/** Forgets the screens started so far. */
	static void drain(Activity any) {
		// The empty loop keeps reading started intents until next returns null.
		while (next(any) != null) {
		}
	}

	/** Hands a finished screen's result back to the one that started it for a result. */
	static void giveResult(Activity child, Activity parent, Intent started) {
		assertTrue(child.isFinishing());
		// The started intent goes back unchanged, with the child's result code and data, so the
		// parent can match the reply to its request.
		shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Taps the first item of the screen's list or grid. */
	static void pick(Activity a, int id) {
		AdapterView<?> v = (AdapterView<?>) a.findViewById(id);
		// Builds the view for position 0 and clicks it with id 0. The adapter must hold at least
		// one item.
		v.performItemClick(v.getAdapter().getView(0, null, v), 0, 0);
	}

	static void fill(Activity form, String name, String intro, String location, String mail, String phone) {
		// Field order matches the parameters: name, intro, location, email, contact phone.
		int[] ids = {R.id.activity_name, R.id.activity_intro, R.id.activity_location, R.id.activity_email, R.id.activity_contact};
		String[] values = {name, intro, location, mail, phone};
		for (int i = 0; i < ids.length; i++) {
			((EditText) form.findViewById(ids[i])).setText(values[i]);
		}
	}

	static void submitShows(Activity form, String toast) throws Exception {
		// Resets toasts so the assertion sees the toast from this tap and not an earlier one with
		// the same text.
		ShadowToast.reset();
		click(form, R.id.submit_activity_btn);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
	}

	/** Types "Y-M-D H:M Y-M-D H:M" into the date screen and taps OK; true when the screen stays open. */
	static boolean chooseDate(ExperienceActivityChooseDate screen, String dates) {
		// Splits on '-', ' ' and ':'. The limit -1 keeps trailing empties: "y-5-3 9:00 y-5-3 18:"
		// gives ten fields, the last one "". Without it v[9] would not exist.
		String[] v = dates.split("[- :]", -1);
		int[] ids = {R.id.activity_start_year, R.id.activity_start_month, R.id.activity_start_day, R.id.activity_start_hour,
				R.id.activity_start_minute, R.id.activity_end_year, R.id.activity_end_month, R.id.activity_end_day,
				R.id.activity_end_hour, R.id.activity_end_minute};
		for (int i = 0; i < ids.length; i++) {
			((EditText) screen.findViewById(ids[i])).setText(v[i]);
		}
		click(screen, R.id.confirm_ok);
		// true means the screen stayed open, so the input was refused.
		return !screen.isFinishing();
	}

	static int rows(ListView lv) {
		// Counts the wrapped adapter, which leaves out the list's header and footer rows. The cast
		// assumes the list adapter is a HeaderViewListAdapter.
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount();
	}

	static View row(ListView lv, int i) {
		// Passing a null convertView builds a new row view on every call.
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getView(i, null, lv);
	}

	static String name(ListView lv, int i) {
		return ((TextView) row(lv, i).findViewById(R.id.experience_activity_name)).getText().toString();
	}

	/** A finger pulling the list down by dy pixels (scrolling it to the top first). */
	static void pull(View v, int dy) {
		// Touch down at y 10, then a move every 50 px up to dy, then up at dy. For dy 2500 that is
		// 50 moves, the last at y 2460.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 10; y <= dy; y += 50) {
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, dy, 0));
	}
}
