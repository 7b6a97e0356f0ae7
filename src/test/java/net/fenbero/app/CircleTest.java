/*
 * Drives the Circle feed, posting, post detail, home pages and message list through real screens
 * under Robolectric, with StubServer answering the app's requests. Each test seeds the server
 * first, through api acting as another client or through StubServer's state, and only then calls
 * startApp, because the feed loads when Main starts. signInAt must come before startApp to choose
 * a school other than 1. Screens are opened with open or next, which read Robolectric's queue of
 * started intents in order. feed and row wait for the feed's reply and lay out the list before
 * rows are read.
 */
package net.fenbero.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.Selector;
import com.opensource.pullrefresh.XListView;
import com.polites.android.GestureImageView;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fenbero.app.adapter.ListViewCircleAdapter;
import net.fenbero.app.bean.AppStatus;
import net.fenbero.app.bean.CircleCommentEntity;
import net.fenbero.app.bean.CircleEntity;
import net.fenbero.app.bean.UserEntity;
import net.fenbero.app.ui.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The jobs of the Circle tab (feed, posting, a post's detail) and of the home pages and messages. */
public class CircleTest extends AppTestCase {
	/**
	 * The signed-in user for the current test. JUnit makes a new instance per test, so this starts
	 * null each time, which tells startApp to sign in at school 1.
	 */
	UserEntity me;
	/**
	 * Controller of the most recent Main, kept so backToMain pauses and resumes that same
	 * instance.
	 */
	ActivityController<Main> mainScreen;

	/** Signs in (the what's-new pages already seen), optionally in another school, before the app starts. */
	void signInAt(int school) throws Exception {
		// signIn(true) sets school 1, department 101 and start year 2013. The school is then
		// overwritten so that the server record and the local row agree.
		me = signIn(true);
		StubServer.user(me.getDdxyToken()).put("school_id", school);
		me.setSchoolId(school);
		// Only the schoolId column is written, which keeps the department and start year that
		// signIn set.
		db().update(me, "schoolId");
		// A saved AppStatus with first use off makes AppStart treat the what's-new pages as seen,
		// so it routes to Main.
		AppStatus seen = new AppStatus();
		seen.setFirstTimeUse(false);
		db().save(seen);
	}

	/** The launcher starts AppStart, which routes a signed-in user to Main, whose first tab is Circle. */
	Main startApp() throws Exception {
		// Tests that never call signInAt get a user at school 1 here.
		if (me == null) {
			signInAt(1);
		}
		// Started intents collect in one app-wide queue. Clearing it makes the next read return
		// AppStart's own start, not one left by an earlier screen.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		AppStart start = Robolectric.buildActivity(AppStart.class).setup().get();
		// Runs 1.5 s of main-looper time, so work AppStart posts within that time has run and Main
		// has been started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent main = next(start);
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		// Main is built from AppStart's own intent so that any extras reach it; setup runs it
		// through create, start and resume.
		mainScreen = Robolectric.buildActivity(Main.class, main).setup();
		return mainScreen.get();
	}

	/** Back on the feed from another screen. */
	void backToMain() {
		// Pausing and then resuming replays another screen closing over Main, so Main's resume
		// work runs; idle then runs whatever that work posted.
		mainScreen.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen the last start asked for, created as the host would. */
	static <T extends Activity> T open(Class<T> screen) {
		// Reads the oldest unread start from the app-wide queue, so a test must open screens in
		// the order they were started. Any other class fails the assert.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static View circleTab(Main main) {
		// Main's tab fragments are tagged by index: "0" is the Circle tab and "2" the Me tab.
		return main.getSupportFragmentManager().findFragmentByTag("0").getView();
	}

	/** The feed once its refresh has answered. */
	static XListView feed(Main main) throws Exception {
		View circle = circleTab(main);
		// The loading gif going GONE marks that the feed's refresh has answered; rows read before
		// that may be empty or stale.
		waitFor(() -> circle.findViewById(R.id.circle_loading_gif).getVisibility() == View.GONE);
		return (XListView) circle.findViewById(R.id.xListView);
	}

	/** The feed's row of the i-th post (0 = top), as the list lays it out. */
	static View row(ListView list, int i) {
		// The 20000 px height lays out every row these tests use as a child at once, not only
		// those a phone screen would show.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 20000);
		// Child 0 is the list's header row, hence the +1, and the first visible position is
		// subtracted in case the list is scrolled. With the list at the top, post 0 is child 1 and
		// post 14 is child 15.
		return list.getChildAt(i + 1 - list.getFirstVisiblePosition());
	}

	static int icon(View v, int id) {
		// The resource id that the image view's drawable was created from, as Robolectric records
		// it, for comparison with R.drawable ids.
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static void assertToast(int res) {
		// Only the latest toast is checked, so an earlier toast in the same step cannot satisfy
		// it.
		assertEquals(string(res), ShadowToast.getTextOfLatestToast());
	}

	/** Another phone's client: sends a form to the server and answers its reply. */
	static JSONObject api(String path, String... kv) throws Exception {
		StringBuilder form = new StringBuilder();
		// kv alternates keys and values, so its length must be even; values are URL-encoded, keys
		// are not. For "a","1","b","x y" the form is a=1&b=x+y.
		for (int i = 0; i < kv.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		// Sent over HTTPS, since finishRequests fails the test if any API call reached the server
		// over plain HTTP.
		HttpURLConnection c = (HttpURLConnection) new URL("https://campus-app.example/AppApi/" + path).openConnection();
		c.setDoOutput(true);
		// With doOutput set, asking for the output stream turns the request into a POST. Closing
		// the stream ends the form body before the reply is read.
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes("UTF-8"));
		}
		JSONObject reply = new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
		// A reply whose status is not true fails the test at once, with the whole reply as the
		// message. Helpers built on api therefore only return for accepted requests.
		assertTrue(reply.toString(), reply.getBoolean("status"));
		return reply;
	}

	/** Another student of the same school; answers their token. */
	static String classmate(int school) throws Exception {
		// A random openid makes the login create a fresh account on each call; its token comes
		// from data.ddxy_token.
		String token = api("account/login", "openid", UUID.randomUUID().toString()).getJSONObject("data").getString("ddxy_token");
		// The school is set on the server record only; this user has no local row.
		StubServer.user(token).put("school_id", school);
		return token;
	}

	static int post(String token, String words) throws Exception {
		// Posts text with the default mood and returns the server's circle_id.
		return api("circle/postWords", "ddxy_token", token, "content", words, "mood_bg", "default").getJSONObject("data").getInt("circle_id");
	}

	static int comment(String token, int post, String words) throws Exception {
		// A top-level comment. A reply adds slave_comment_id and slave_user_id, as
		// commentReplyCopyAndDeleteOnAPost does.
		return api("circleComment/comment", "ddxy_token", token, "circle_id", "" + post, "content", words)
				.getJSONObject("data").getInt("circle_comment_id");
	}

	static CircleEntity local(int post) throws Exception {
		// The app's stored copy of a post, looked up by server id; null when the app holds none,
		// as after a delete.
		return db().findFirst(Selector.from(CircleEntity.class).where("remoteCircleId", "=", post));
	}

	@Test
	public void circleGuideShowsOnFirstVisitOnly() throws Exception {
		Main main = startApp();
		// The first start opens the Circle guide over Main.
		NewGuide guide = open(NewGuide.class);
		assertEquals(NewGuide.TYPE_CIRCLE, guide.getIntent().getIntExtra(NewGuide.INTENT_GUIDE_TYPE_FLAG, 0));
		assertEquals(R.drawable.new_circle_guide, icon(guide.getWindow().getDecorView(), R.id.guide_image));
		// Its OK button closes the guide and records in AppStatus that the Circle guide was seen.
		guide.clickOKKnow(null);
		assertTrue(guide.isFinishing());
		assertTrue(db().findFirst(AppStatus.class).isHasSeeCircleGuide());

		startApp();
		// startApp has already taken Main's own start off the queue, so null here means the new
		// Main started no guide.
		assertNull(next(main));
	}

	@Test
	public void feedLoadsRefreshesAndLoadsMore() throws Exception {
		signInAt(1490);
		Main main = startApp();
		XListView list = feed(main);
		// School 1490 has no posts, so the feed shows its empty image and hides the list.
		assertEquals(View.VISIBLE, circleTab(main).findViewById(R.id.empty_circle_image).getVisibility());
		assertEquals(View.GONE, list.getVisibility());

		String mate = classmate(1490);
		// Seventeen posts, each newer than the last, so 第17条 is the newest.
		for (int i = 1; i <= 17; i++) {
			post(mate, "第" + i + "条");
		}
		XListView full = feed(startApp());
		// The adapter counts a header row and a footer row, hence the -2. The first page holds 15
		// of the 17, newest first, so row 14 is 第3条.
		assertEquals(15, full.getAdapter().getCount() - 2);
		assertEquals("第17条", text(row(full, 0), R.id.circle_item_msg));
		assertEquals("第3条", text(row(full, 14), R.id.circle_item_msg));

		// Tapping the footer loads the next page, the two oldest posts, which brings the count to
		// 17 with 第1条 last.
		full.findViewById(R.id.xlistview_footer_content).performClick();
		waitFor(() -> full.getAdapter().getCount() - 2 == 17);
		assertEquals("第1条", text(row(full, 16), R.id.circle_item_msg));
		View footer = full.findViewById(R.id.xlistview_footer_content);
		// With nothing older left, another load hides the footer and adds nothing.
		footer.performClick();
		waitFor(() -> footer.getVisibility() == View.GONE);
		assertEquals(17, full.getAdapter().getCount() - 2);

		post(mate, "新鲜事");
		// Scrolls to the top and lays out, so the touches below land on a list resting at position
		// 0.
		full.setSelection(0);
		row(full, 0);
		long t = SystemClock.uptimeMillis();
		// A 400 px downward drag, from y=100 to y=500 within 100 ms, is a pull-to-refresh, which
		// fetches the new post above the rest.
		full.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		full.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 500, 0));
		full.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 500, 0));
		waitFor(() -> full.getAdapter().getCount() - 2 == 18);
		assertEquals("新鲜事", text(row(full, 0), R.id.circle_item_msg));
		// All 18 fetched posts are stored locally under the user's school.
		assertEquals(18, db().count(Selector.from(CircleEntity.class).where("schoolId", "=", 1490)));
	}

	@Test
	public void loadMoreKeepsToTheUsersSchool() throws Exception {
		// The user first sees one post at school 1492, so it is stored locally, then moves to
		// 1491. There, 16 posts fill one page of 15 and one more.
		signInAt(1492);
		post(classmate(1492), "旧学校");
		feed(startApp());
		StubServer.user(me.getDdxyToken()).put("school_id", 1491);
		me.setSchoolId(1491);
		db().update(me, "schoolId");
		String mate = classmate(1491);
		for (int i = 1; i <= 16; i++) {
			post(mate, "第" + i + "条");
		}
		XListView list = feed(startApp());
		list.findViewById(R.id.xlistview_footer_content).performClick();
		// Waits for the load-more reply, then settles so that any later requests finish too.
		// Exactly 16 means the stored post of the old school was not appended, and the new
		// school's oldest post ends the list.
		waitFor(() -> list.getAdapter().getCount() - 2 > 15);
		settle();
		assertEquals(16, list.getAdapter().getCount() - 2);
		assertEquals("第1条", text(row(list, 15), R.id.circle_item_msg));
	}

	@Test
	public void rowAvatarWithoutAnyAvatar() throws Exception {
		// Puts an image in the external DCIM folder to serve as posts[0]'s local avatar.
		HostMedia.addImage("face");
		CircleEntity[] posts = { new CircleEntity(), new CircleEntity(), new CircleEntity() };
		for (CircleEntity c : posts) {
			c.setContent("你好");
		}
		posts[0].setUserAvatar(Environment.getExternalStorageDirectory() + "/DCIM/face.jpg");
		// posts[1] has a remote avatar that is the literal text null, and posts[2] has no avatar
		// at all; both must show the empty avatar.
		posts[1].setRemoteUserAvatar("null");
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		ListViewCircleAdapter adapter = new ListViewCircleAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(posts));
		View row = adapter.getView(0, null, list);
		// The local avatar loads asynchronously, so the test waits until it replaces the empty
		// one.
		waitFor(() -> icon(row, R.id.circle_item_avatar) != R.drawable.empty_avatar);
		// Binding post 1 reuses the same row view, so its avatar must be reset rather than keep
		// post 0's picture. Post 2 checks the same for a post with no avatar field set.
		assertSame(row, adapter.getView(1, row, list));
		assertEquals(R.drawable.empty_avatar, icon(row, R.id.circle_item_avatar));
		adapter.getView(2, row, list);
		assertEquals(R.drawable.empty_avatar, icon(row, R.id.circle_item_avatar));
	}

	@Test
	public void votesFromFeedAndDetail() throws Exception {
		String mate = classmate(1);
		int post = post(mate, "投票吗");
		// Another classmate's like gives the post a count of 1 before the app starts.
		api("circleLike/like", "ddxy_token", classmate(1), "circle_id", "" + post);
		XListView list = feed(startApp());
		View row = row(list, 0);
		assertEquals("投票吗", text(row, R.id.circle_item_msg));
		assertEquals("1", text(row, R.id.circle_like_count));

		// My like raises the count to 2 and turns the icon up.
		row.findViewById(R.id.circle_like_btn).performClick();
		waitFor(() -> text(row, R.id.circle_like_count).equals("2"));
		assertEquals(R.drawable.up, icon(row, R.id.circle_like_icon));
		// An unlike then withdraws my like. The like count goes back to 1 with the gray up icon,
		// and the unlike count becomes -1.
		row.findViewById(R.id.circle_unlike_btn).performClick();
		waitFor(() -> text(row, R.id.circle_unlike_count).equals("-1"));
		assertEquals("1", text(row, R.id.circle_like_count));
		assertEquals(R.drawable.down, icon(row, R.id.circle_unlike_icon));
		assertEquals(R.drawable.up_gray, icon(row, R.id.circle_like_icon));
		// The stored post keeps the vote: an unlike id, no like id, and both counts as shown.
		CircleEntity saved = local(post);
		assertEquals(1, saved.getLikeNum());
		assertEquals(-1, saved.getUnlikeNum());
		assertTrue(saved.getCircleUnlikeId() > 0);
		assertEquals(0, saved.getCircleLikeId());

		row.findViewById(R.id.circle_item).performClick();
		CircleItemDetail detail = open(CircleItemDetail.class);
		waitFor(() -> detail.findViewById(R.id.circle_loading_comment).getVisibility() == View.GONE);
		// The detail shows the same vote state that the feed stored.
		assertEquals("-1", text(detail, R.id.circle_unlike_count));
		assertEquals(R.drawable.down, icon(detail.getWindow().getDecorView(), R.id.circle_unlike_icon));
		// A like in the detail replaces my unlike: likes become 2, and the unlike count goes back
		// to its label text.
		click(detail, R.id.circle_like_btn);
		waitFor(() -> text(detail, R.id.circle_like_count).equals("2"));
		assertEquals(string(R.string.unlike), text(detail, R.id.circle_unlike_count));
		assertEquals(R.drawable.up, icon(detail.getWindow().getDecorView(), R.id.circle_like_icon));
		// The server agrees, with 2 likes and 0 unlikes.
		JSONObject totals = api("circleComment/initComment", "ddxy_token", mate, "circle_id", "" + post)
				.getJSONObject("data").getJSONObject("update_counts");
		assertEquals(2, totals.getInt("like_num"));
		assertEquals(0, totals.getInt("unlike_num"));
		assertEquals(2, local(post).getLikeNum());
		assertTrue(local(post).getCircleLikeId() > 0);

		// Once the author deletes the post, three actions each fail with their own toast: a vote
		// from the detail, a vote from the feed row and a comment. The stored like count stays 2.
		api("circle/delete", "ddxy_token", mate, "circle_id", "" + post);
		click(detail, R.id.circle_unlike_btn);
		waitFor(() -> string(R.string.fail_unlike_tip).equals(ShadowToast.getTextOfLatestToast()));
		row.findViewById(R.id.circle_like_btn).performClick();
		waitFor(() -> string(R.string.fail_like_tip).equals(ShadowToast.getTextOfLatestToast()));
		type(detail, R.id.circle_item_detail_comment_text, "还在吗");
		click(detail, R.id.send_msg_btn);
		waitFor(() -> string(R.string.fail_to_comment_circle).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, local(post).getLikeNum());
	}

	@Test
	public void postWordsWithMood() throws Exception {
		signInAt(1478);
		Main main = startApp();
		feed(main);
		// The feed's send button opens the method dialog, whose write option closes it and opens
		// the words screen.
		circleTab(main).findViewById(R.id.send_circle).performClick();
		CircleMethodDialog method = open(CircleMethodDialog.class);
		method.clickWriteWords(null);
		assertTrue(method.isFinishing());
		CirclePostWords words = open(CirclePostWords.class);
		int before = server("circles").size();
		// Whitespace-only text is refused with a toast, and nothing reaches the server.
		type(words, R.id.circle_words_edittext, "   ");
		click(words, R.id.submit_circle_btn);
		assertToast(R.string.empty_circle_word);
		assertEquals(before, server("circles").size());

		type(words, R.id.circle_words_edittext, "今天天气不错");
		click(words, R.id.submit_circle_btn);
		waitFor(() -> words.isFinishing());
		Map<String, Object> sent = server("circles").get(server("circles").size() - 1);
		assertEquals("今天天气不错", sent.get("content"));
		// Without a mood chosen, the post goes out with mood_bg default.
		assertEquals("default", sent.get("mood_bg"));

		main.findViewById(R.id.send_circle).performClick();
		open(CircleMethodDialog.class).clickWriteWords(null);
		CirclePostWords happy = open(CirclePostWords.class);
		// Choosing sad, then happy, leaves only happy marked; the last choice is the one sent.
		happy.clickSadBg(null);
		happy.clickHappyBg(null);
		assertEquals(View.VISIBLE, happy.findViewById(R.id.happy_flag).getVisibility());
		assertEquals(View.GONE, happy.findViewById(R.id.sad_flag).getVisibility());
		type(happy, R.id.circle_words_edittext, "开心的一天");
		click(happy, R.id.submit_circle_btn);
		waitFor(() -> happy.isFinishing());
		sent = server("circles").get(server("circles").size() - 1);
		assertEquals("happy", sent.get("mood_bg"));
		// The new post is stored under the server's id, with its text, mood and my user id.
		CircleEntity saved = local((Integer) sent.get("id"));
		assertEquals("开心的一天", saved.getContent());
		assertEquals("happy", saved.getMoodBg());
		assertEquals(me.getUserId(), saved.getUserId());

		// Back on the feed, the happy post is on top with the happy background colour, and the
		// earlier post is below it.
		backToMain();
		View top = row(feed(main), 0);
		assertEquals("开心的一天", text(top, R.id.circle_item_msg));
		assertEquals(main.getResources().getColor(R.color.circle_bg_happy),
				((ColorDrawable) top.findViewById(R.id.circle_item_content).getBackground()).getColor());
		assertEquals("今天天气不错", text(row(feed(main), 1), R.id.circle_item_msg));
	}

	@Test
	public void postImageFromGalleryOrCamera() throws Exception {
		// Sets up HostMedia, which later supplies the gallery image and the camera shot.
		HostMedia.install();
		signInAt(1477);
		Main main = startApp();
		feed(main);
		main.findViewById(R.id.send_circle).performClick();
		CircleMethodDialog method = open(CircleMethodDialog.class);
		method.fromAlbumClick(null);
		Intent pick = next(method);
		// The gallery is asked with ACTION_GET_CONTENT, and its answer carries a content Uri.
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(method).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(HostMedia.addImage("beach")));
		assertTrue(method.isFinishing());
		CirclePostImages images = open(CirclePostImages.class);
		// The dialog passes a list of paths; the chosen image arrives as a file under the app's
		// circle image folder.
		String path = ((List<String>) images.getIntent().getSerializableExtra(CircleMethodDialog.IMAGES_PATH_KEY)).get(0);
		assertTrue(new File(path).isFile());
		assertTrue(path.startsWith(AppConfig.APP_IMAGE_CIRCLE_ROOT));

		// Images without words are refused too.
		click(images, R.id.submit_circle_btn);
		assertToast(R.string.empty_circle_word);
		type(images, R.id.circle_words_edittext, "风景");
		click(images, R.id.submit_circle_btn);
		waitFor(() -> images.isFinishing());
		final Map<String, Object> sent = server("circles").get(server("circles").size() - 1);
		assertEquals("风景", sent.get("content"));
		String url = (String) sent.get("images");
		// The file the server serves has the same byte length as the local file, so the upload
		// sent it unchanged.
		byte[] served = new URL(url).openStream().readAllBytes();
		assertEquals(new File(path).length(), served.length);
		// The stored post points at the local file, not the server URL.
		assertEquals(path, local((Integer) sent.get("id")).getImageUrls());

		backToMain();
		View top = row(feed(main), 0);
		assertEquals("风景", text(top, R.id.circle_item_msg));
		assertNotNull(((ImageView) top.findViewById(R.id.msg_item_img)).getDrawable());
		// With the local store emptied, a refresh brings the post back from the server. Laying out
		// its row then downloads the image into the circle image folder and records that path.
		db().deleteAll(CircleEntity.class);
		((Circle) main.getSupportFragmentManager().findFragmentByTag("0")).onRefresh();
		waitFor(() -> local((Integer) sent.get("id")) != null);
		row(feed(main), 0);
		waitFor(() -> local((Integer) sent.get("id")).getImageUrls() != null);
		File cached = new File(local((Integer) sent.get("id")).getImageUrls());
		assertTrue(cached.getPath().startsWith(AppConfig.APP_IMAGE_CIRCLE_ROOT) && cached.length() > 0);

		main.findViewById(R.id.send_circle).performClick();
		CircleMethodDialog camera = open(CircleMethodDialog.class);
		camera.takePhotoClick(null);
		Intent capture = next(camera);
		// The camera is asked with ACTION_IMAGE_CAPTURE. takePhoto writes the shot where the
		// intent says, so the result carries no data.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		File photo = HostMedia.takePhoto(capture);
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
		CirclePostImages shot = open(CirclePostImages.class);
		type(shot, R.id.circle_words_edittext, "随手拍");
		click(shot, R.id.submit_circle_btn);
		waitFor(() -> shot.isFinishing());
		assertEquals("随手拍", server("circles").get(server("circles").size() - 1).get("content"));
		CircleEntity shotSaved = db().findFirst(Selector.from(CircleEntity.class).where("content", "=", "随手拍"));
		// The camera post is stored with the shot's own path.
		assertEquals(photo.getPath(), shotSaved.getImageUrls());
	}

	@Test
	public void cameraPhotoKeptWhenScreensAreRecreated() throws Exception {
		db(); // opened by the app's start, before any of these screens
		HostMedia.install();
		// There is no Main and no sign-in here; these screens are built directly.
		ActivityController<CircleMethodDialog> method = Robolectric.buildActivity(CircleMethodDialog.class).setup();
		method.get().takePhotoClick(null);
		File photo = HostMedia.takePhoto(next(method.get()));
		// recreate destroys the dialog and builds a new one, as on a configuration change, before
		// the camera answers. Request code 1 must still find the shot's path.
		shadowOf(method.recreate().get()).callOnActivityResult(1, Activity.RESULT_OK, null);
		assertEquals(photo.getPath(), ((List<String>) open(CirclePostImages.class).getIntent()
				.getSerializableExtra(CircleMethodDialog.IMAGES_PATH_KEY)).get(0));

		ActivityController<PhotoAlbums> albums = Robolectric.buildActivity(PhotoAlbums.class,
				new Intent().putExtra(PhotoAlbums.INTENT_FROM_TYPE_KEY, PhotoAlbums.TYPE_FROM_CIRCLE)).setup();
		// The album screen's camera button must likewise survive recreation and then start the
		// post screen with the shot.
		albums.get().clickTakePhoto(null);
		File shot = HostMedia.takePhoto(next(albums.get()));
		shadowOf(albums.recreate().get()).callOnActivityResult(1, Activity.RESULT_OK, new Intent());
		Intent post = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(shot.getPath(), ((List<String>) post.getSerializableExtra(CircleMethodDialog.IMAGES_PATH_KEY)).get(0));
		// Recreating the post screen must not delete the shot it was given.
		Robolectric.buildActivity(CirclePostImages.class, post).setup().recreate();
		assertTrue(shot.isFile());
	}

	/** The comment views of a detail, top first. */
	static ViewGroup comments(Activity detail) {
		// Index 0 holds the newest comment.
		return (ViewGroup) detail.findViewById(R.id.circle_item_detail_comment);
	}

	@Test
	public void commentReplyCopyAndDeleteOnAPost() throws Exception {
		signInAt(1);
		String mate = classmate(1);
		int post = post(mate, "周末去爬山");
		// 29 comments from the classmate, then mine, then the classmate's reply to mine: 31 in
		// all, with the reply newest.
		for (int i = 1; i <= 29; i++) {
			comment(mate, post, "评论" + i);
		}
		int first = comment(me.getDdxyToken(), post, "我先说");
		api("circleComment/comment", "ddxy_token", mate, "circle_id", "" + post, "content", "回复你",
				"slave_comment_id", "" + first, "slave_user_id", "" + me.getUserId());
		XListView list = feed(startApp());
		row(list, 0).findViewById(R.id.circle_item).performClick();
		CircleItemDetail detail = open(CircleItemDetail.class);
		// The first page holds 30, so 评论1, the oldest, is left for load more.
		waitFor(() -> comments(detail).getChildCount() == 30);
		View theirs = comments(detail).getChildAt(0);
		assertEquals("回复你", text(theirs, R.id.circle_comment_content));
		// The quoted part of the reply is my own comment, and tapping it is refused with
		// unable_reply_self.
		theirs.findViewById(R.id.circle_comment_slave_content).performClick();
		assertToast(R.string.unable_reply_self);
		assertEquals("31", text(detail, R.id.circle_comment_count));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.circle_item_load_more_btn).getVisibility());
		// Load more brings the last comment. A further load finds none, shows a toast and hides
		// the button.
		click(detail, R.id.circle_item_load_more_btn);
		waitFor(() -> comments(detail).getChildCount() == 31);
		assertEquals("评论1", text(comments(detail).getChildAt(30), R.id.circle_comment_content));
		click(detail, R.id.circle_item_load_more_btn);
		waitFor(() -> string(R.string.circle_comment_load_more_finish).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, detail.findViewById(R.id.circle_item_load_more_btn).getVisibility());

		// An empty comment is refused with a toast.
		click(detail, R.id.send_msg_btn);
		assertToast(R.string.no_circle_comment_tip);
		type(detail, R.id.circle_item_detail_comment_text, "赞同");
		// A sent comment goes on top and raises both the shown count and the stored commentNum to
		// 32.
		click(detail, R.id.send_msg_btn);
		waitFor(() -> comments(detail).getChildCount() == 32);
		assertEquals("赞同", text(comments(detail).getChildAt(0), R.id.circle_comment_content));
		assertEquals("32", text(detail, R.id.circle_comment_count));
		Map<String, Object> mine = server("comments").get(server("comments").size() - 1);
		assertEquals("赞同", mine.get("content"));
		assertEquals(32, local(post).getCommentNum());

		// Tapping another user's comment sets a reply hint with their name. A second tap clears
		// it, and a third sets it again.
		theirs.performClick();
		EditText box = (EditText) detail.findViewById(R.id.circle_item_detail_comment_text);
		String mateName = (String) StubServer.user(mate).get("name");
		assertEquals("回复 " + mateName, box.getHint().toString());
		theirs.performClick();
		assertEquals(string(R.string.circle_item_comment_hint), box.getHint().toString());
		theirs.performClick();
		type(detail, R.id.circle_item_detail_comment_text, "同意你");
		click(detail, R.id.send_msg_btn);
		// The reply shows the quoted comment as name：content and is stored with the classmate as
		// slave_user_id.
		waitFor(() -> comments(detail).getChildCount() == 33);
		View reply = comments(detail).getChildAt(0);
		assertEquals(mateName + "：回复你", text(reply, R.id.circle_comment_slave_content));
		Map<String, Object> replied = server("comments").get(server("comments").size() - 1);
		assertEquals(StubServer.user(mate).get("id"), replied.get("slave_user_id"));
		assertEquals(1, db().count(Selector.from(CircleCommentEntity.class).where("content", "=", "同意你")));

		// A long press copies the comment's own text, not the quote, to the clipboard.
		theirs.performLongClick();
		assertToast(R.string.ok_copy);
		assertEquals("回复你", ((ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		// With the reply now on top, my 赞同 is second; tapping my own comment asks whether to
		// delete it.
		View own = comments(detail).getChildAt(1);
		own.performClick();
		Intent ask = next(detail);
		CircleItemCommentDelete delete = Robolectric.buildActivity(CircleItemCommentDelete.class, ask).setup().get();
		click(delete, R.id.confirm_ok);
		waitFor(() -> delete.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(delete).getResultCode());
		// The delete screen answers OK. Handing that result to the detail hides the row and lowers
		// the count from 33 to 32, and the comment is gone from both the server and the local
		// store.
		shadowOf(detail).receiveResult(ask, Activity.RESULT_OK, null);
		assertEquals(View.GONE, own.getVisibility());
		assertEquals("32", text(detail, R.id.circle_comment_count));
		assertFalse(server("comments").contains(mine));
		assertEquals(0, db().count(Selector.from(CircleCommentEntity.class).where("content", "=", "赞同")));
	}

	@Test
	public void reportAPostAndDeleteOwnPost() throws Exception {
		signInAt(1);
		String mate = classmate(1);
		int theirs = post(mate, "卖二手书");
		// Mine is posted last, so it heads the feed and theirs is row 1.
		int mine = post(me.getDdxyToken(), "我的旧帖");
		Main main = startApp();
		XListView list = feed(main);
		assertEquals("我的旧帖", text(row(list, 0), R.id.circle_item_msg));

		row(list, 1).findViewById(R.id.circle_item).performClick();
		CircleItemDetail detail = open(CircleItemDetail.class);
		click(detail, R.id.circle_item_detail_more_btn);
		CircleItemDetailMore more = open(CircleItemDetailMore.class);
		// For another user's post, the more menu hides delete.
		assertEquals(View.GONE, more.findViewById(R.id.circle_item_detail_delete).getVisibility());
		click(more, R.id.circle_item_detail_report);
		CircleItemReport report = open(CircleItemReport.class);
		int reports = server("reports").size();
		// A report without a reason is refused; with one, it sends type circle, the post's id and
		// the text.
		click(report, R.id.confirm_ok);
		assertToast(R.string.report_no_reason_tip);
		type(report, R.id.circle_item_report_edittext, "广告");
		click(report, R.id.confirm_ok);
		waitFor(() -> report.isFinishing());
		assertToast(R.string.report_success_tip);
		Map<String, Object> sent = server("reports").get(reports);
		assertEquals("circle", sent.get("type"));
		assertEquals(theirs, sent.get("target_id"));
		assertEquals("广告", sent.get("content"));

		row(list, 0).findViewById(R.id.circle_item).performClick();
		// This detail is kept as a controller so it can be resumed after the delete.
		ActivityController<CircleItemDetail> ownDetail = Robolectric.buildActivity(CircleItemDetail.class, next(main)).setup();
		click(ownDetail.get(), R.id.circle_item_detail_more_btn);
		CircleItemDetailMore ownMore = open(CircleItemDetailMore.class);
		// For my own post, delete is shown; confirming it removes the post from the local store
		// and the server.
		assertEquals(View.VISIBLE, ownMore.findViewById(R.id.circle_item_detail_delete).getVisibility());
		click(ownMore, R.id.circle_item_detail_delete);
		CircleItemDelete delete = open(CircleItemDelete.class);
		click(delete, R.id.confirm_ok);
		waitFor(() -> delete.isFinishing());
		assertToast(R.string.delete_success_tip);
		assertNull(local(mine));
		for (Map<String, Object> c : server("circles")) {
			assertNotEquals(mine, c.get("id"));
		}
		// Resuming the still-open detail of a deleted post closes it with a toast.
		ownDetail.pause().resume();
		assertTrue(ownDetail.get().isFinishing());
		assertToast(R.string.circle_already_delete_tip);
		backToMain();
		assertEquals("卖二手书", text(row(feed(main), 0), R.id.circle_item_msg));
	}

	@Test
	public void newCommentLightsTheTipAndOpensThePost() throws Exception {
		signInAt(1);
		// A comment on my post exists before the app starts, so the first feed load should find
		// it.
		int mine = post(me.getDdxyToken(), "求推荐电影");
		String mate = classmate(1);
		comment(mate, mine, "看星际穿越");
		Main main = startApp();
		View tip = main.findViewById(R.id.circle_tip_btn);
		feed(main);
		// The tip lights up, AppStatus records the new comment, and the comment is stored locally.
		waitFor(() -> tip.getVisibility() == View.VISIBLE);
		assertTrue(db().findFirst(AppStatus.class).getHasNewCircleComment());
		assertEquals(1, db().count(Selector.from(CircleCommentEntity.class).where("circleId", "=", mine)));

		// Tapping the tip hides it, clears the flag and opens the message list.
		tip.performClick();
		assertEquals(View.GONE, tip.getVisibility());
		assertFalse(db().findFirst(AppStatus.class).getHasNewCircleComment());
		MePageMsgList messages = open(MePageMsgList.class);
		ListView items = (ListView) messages.findViewById(R.id.me_page_msg_listview);
		assertEquals(1, items.getAdapter().getCount());
		View item = items.getAdapter().getView(0, null, items);
		assertEquals("看星际穿越", text(item, R.id.msg_list_item_content));
		assertEquals(StubServer.user(mate).get("name"), text(item, R.id.msg_list_item_user_name));
		// The message opens its post's detail, which loads the comment.
		item.findViewById(R.id.msg_list_item).performClick();
		CircleItemDetail detail = open(CircleItemDetail.class);
		assertEquals("求推荐电影", text(detail, R.id.circle_item_msg));
		waitFor(() -> comments(detail).getChildCount() == 1);

		// With the flag cleared, the next start keeps the tip hidden.
		assertEquals(View.GONE, startApp().findViewById(R.id.circle_tip_btn).getVisibility());
	}

	static void assertShowsImage(MultiImgsPager pager, String path) {
		ViewPager pages = (ViewPager) pager.findViewById(R.id.multi_imgs_pager_item);
		// The pager has one page, whose bitmap is as wide as the file decoded in full, and the
		// intent's first path is that file.
		assertEquals(1, pages.getAdapter().getCount());
		GestureImageView page = (GestureImageView) pages.getChildAt(0);
		assertEquals(BitmapFactory.decodeFile(path).getWidth(),
				((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
		assertEquals(path, ((String[]) pager.getIntent().getSerializableExtra(MultiImgsPager.IMAGE_INTENT_KEY))[0]);
	}

	@Test
	public void imagesOpenFullScreen() throws Exception {
		HostMedia.install();
		signInAt(1475);
		Main main = startApp();
		feed(main);
		main.findViewById(R.id.send_circle).performClick();
		CircleMethodDialog method = open(CircleMethodDialog.class);
		method.fromAlbumClick(null);
		shadowOf(method).receiveResult(next(method), Activity.RESULT_OK, new Intent().setData(HostMedia.addImage("lake")));
		CirclePostImages images = open(CirclePostImages.class);
		String path = ((List<String>) images.getIntent().getSerializableExtra(CircleMethodDialog.IMAGES_PATH_KEY)).get(0);
		// Full screen opens from the post screen's preview, from the feed row and from the post
		// detail, each time with the same file.
		click(images, R.id.circle_post_img);
		assertShowsImage(open(MultiImgsPager.class), path);

		type(images, R.id.circle_words_edittext, "湖边");
		click(images, R.id.submit_circle_btn);
		waitFor(() -> images.isFinishing());
		backToMain();
		View top = row(feed(main), 0);
		top.findViewById(R.id.msg_item_img).performClick();
		assertShowsImage(open(MultiImgsPager.class), path);

		top.findViewById(R.id.circle_item).performClick();
		CircleItemDetail detail = open(CircleItemDetail.class);
		click(detail, R.id.circle_item_detail_img);
		assertShowsImage(open(MultiImgsPager.class), path);
	}

	@Test
	public void userDetailReportAndHomePage() throws Exception {
		String mate = classmate(1);
		// The classmate's name and signature are set on the server before the app fetches them.
		api("user/editName", "ddxy_token", mate, "name", "小林");
		api("user/editSignature", "ddxy_token", mate, "signature", "热爱生活");
		int post = post(mate, "图书馆占座");
		View row = row(feed(startApp()), 0);
		assertEquals("小林", text(row, R.id.circle_item_user_name));
		// Tapping the name in a row opens that user's detail, filled from the server.
		row.findViewById(R.id.circle_item_user_name).performClick();
		MeFriendDetail friend = open(MeFriendDetail.class);
		waitFor(() -> text(friend, R.id.friend_user_name).equals("小林"));
		assertEquals("热爱生活", text(friend, R.id.friend_signature));
		assertEquals("清华大学", text(friend, R.id.friend_school_name));

		// Reporting a user is refused without a reason; with one, it sends type user, their id and
		// the text.
		click(friend, R.id.friend_detail_more_btn);
		MeFriendDetailMore more = open(MeFriendDetailMore.class);
		more.clickReportUser(null);
		assertTrue(more.isFinishing());
		MeFriendDetailReport report = open(MeFriendDetailReport.class);
		int reports = server("reports").size();
		report.clickOk(null);
		assertToast(R.string.report_no_reason_tip);
		type(report, R.id.user_report_edittext, "spam");
		report.clickOk(null);
		waitFor(() -> report.isFinishing());
		assertToast(R.string.report_success_tip);
		Map<String, Object> sent = server("reports").get(reports);
		assertEquals("user", sent.get("type"));
		assertEquals(StubServer.user(mate).get("id"), sent.get("target_id"));
		assertEquals("spam", sent.get("content"));

		// Their home page lists their one post and hides the more button, which only one's own
		// page shows; the post is also stored locally.
		click(friend, R.id.friend_page);
		MePage page = open(MePage.class);
		ListView posts = (ListView) page.findViewById(R.id.me_page_listview);
		waitFor(() -> text(page, R.id.me_page_title).equals("小林"));
		assertEquals(1, posts.getAdapter().getCount());
		assertEquals("图书馆占座", text(posts.getAdapter().getView(0, null, posts), R.id.me_page_item_content));
		assertEquals(View.GONE, page.findViewById(R.id.me_page_more_btn).getVisibility());
		assertEquals(post, local(post).getRemoteCircleId());
	}

	@Test
	public void postFirstSeenOnAHomePageShowsInTheFeed() throws Exception {
		String mate = classmate(1);
		post(mate, "操场夜跑");
		signInAt(1);
		// Opening the classmate's home page first stores their post locally, yet the feed must
		// still show it, exactly once.
		MePage page = Robolectric.buildActivity(MePage.class, new Intent(RuntimeEnvironment.getApplication(), MePage.class)
				.putExtra(MeFriendDetail.INTENT_USER_ID, (Integer) StubServer.user(mate).get("id"))).setup().get();
		waitFor(() -> ((ListView) page.findViewById(R.id.me_page_listview)).getAdapter().getCount() == 1);
		XListView list = feed(startApp());
		assertEquals(1, list.getAdapter().getCount() - 2);
		assertEquals("操场夜跑", text(row(list, 0), R.id.circle_item_msg));
	}

	@Test
	public void myHomePageAndMessages() throws Exception {
		signInAt(1474);
		Main main = startApp();
		feed(main);
		click(main, R.id.menu_me);
		// Tag "2" is the Me tab's fragment.
		View tab = main.getSupportFragmentManager().findFragmentByTag("2").getView();
		tab.findViewById(R.id.me_page_btn).performClick();
		MePage empty = open(MePage.class);
		// My own page shows the more button and, with no posts yet, its empty image.
		assertEquals(View.VISIBLE, empty.findViewById(R.id.me_page_more_btn).getVisibility());
		waitFor(() -> empty.findViewById(R.id.empty_home_page).getVisibility() == View.VISIBLE);

		post(me.getDdxyToken(), "第一次发帖");
		post(me.getDdxyToken(), "第二次发帖");
		// After two posts, a new page lists both, newest first; the time shows on the first row
		// and is hidden on the second.
		tab.findViewById(R.id.me_page_btn).performClick();
		MePage page = open(MePage.class);
		ListView posts = (ListView) page.findViewById(R.id.me_page_listview);
		waitFor(() -> posts.getAdapter().getCount() == 2);
		View first = posts.getAdapter().getView(0, null, posts);
		assertEquals("第二次发帖", text(first, R.id.me_page_item_content));
		assertEquals(View.VISIBLE, first.findViewById(R.id.me_page_item_time).getVisibility());
		assertEquals(View.GONE, posts.getAdapter().getView(1, null, posts).findViewById(R.id.me_page_item_time).getVisibility());
		assertEquals(2, db().count(Selector.from(CircleEntity.class).where("userId", "=", me.getUserId())));

		// The page's more menu closes itself and opens the message list.
		click(page, R.id.me_page_more_btn);
		MePageMore more = open(MePageMore.class);
		more.clickMsgListBtn(null);
		assertTrue(more.isFinishing());
		open(MePageMsgList.class);
	}
}
