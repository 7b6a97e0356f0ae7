// Stands in for the app's backend server: the /AppApi/ endpoints over the in-memory state that StubServer serves.
package stubserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

final class Api {
	static final String HOST = "http://localhost";
	static final int CIRCLE_PAGE = 15, ACTIVITY_PAGE = 10, COMMENT_PAGE = 30, ALL = Integer.MAX_VALUE;
	static final String[] LISTS = {"users", "schools", "departments", "circles", "comments", "votes",
			"activities", "activityLikes", "reports", "feedback"};
	/** Seed schools (the ids ui/NewChooseSchool lists) with their departments. */
	static final String[][] SCHOOLS = {
			{"1472", "中山大学", "中国语言文学系,数学学院,计算机学院,管理学院"},
			{"1478", "广东外语外贸大学", "英语语言文化学院,西方语言文化学院,国际经济贸易学院,新闻与传播学院"},
			{"1471", "华南理工大学", "机械与汽车工程学院,建筑学院,计算机科学与工程学院,工商管理学院"},
			{"1474", "华南师范大学", "教育科学学院,文学院,物理与电信工程学院,心理学院"},
			{"1473", "暨南大学", "新闻与传播学院,经济学院,医学院,华文学院"},
			{"1475", "广东工业大学", "自动化学院,材料与能源学院,计算机学院,艺术设计学院"},
			{"1484", "广东药学院", "药学院,中药学院,医药商学院,公共卫生学院"},
			{"1479", "广州中医药大学", "第一临床医学院,针灸康复临床医学院,中药学院,护理学院"},
			{"1477", "广州大学", "人文学院,数学与信息科学学院,土木工程学院,音乐舞蹈学院"},
			{"1489", "广州美术学院", "中国画学院,油画系,设计学院,建筑艺术设计学院"},
			{"1490", "星海音乐学院", "作曲系,声乐歌剧系,钢琴系,管弦系"},
			{"1", "清华大学", "建筑学院,土木水利学院,电子工程系,经济管理学院"},
			{"2", "北京大学", "数学科学学院,物理学院,中国语言文学系,光华管理学院"}};

	final Map<String, Object> st;
	Map<String, String> p;
	Map<String, byte[]> files;
	Map<String, Object> me;

	Api(Map<String, Object> st) {
		this.st = st;
	}

	static Map<String, Object> newState() {
		Map<String, Object> st = new HashMap<String, Object>();
		for (String l : LISTS) st.put(l, new ArrayList<Map<String, Object>>());
		st.put("files", new HashMap<String, byte[]>());
		st.put("cleartext", new ArrayList<String>());
		st.put("seq", new HashMap<String, Integer>());
		st.put("version", obj("ver", "1.0", "force", false, "feature", "", "url", HOST + "/download/app-1.0.apk"));
		Api a = new Api(st);
		for (String[] s : SCHOOLS) {
			int id = Integer.parseInt(s[0]);
			a.list("schools").add(obj("id", id, "name", s[1]));
			String[] deps = s[2].split(",");
			for (int i = 0; i < deps.length; i++) {
				a.list("departments").add(obj("id", id * 100 + i + 1, "name", deps[i], "school_id", id));
			}
		}
		return st;
	}

	Map<String, Object> call(String path, Map<String, String> params, Map<String, byte[]> uploads) {
		p = params;
		files = uploads;
		me = byToken(p.get("ddxy_token"));
		if (path.equals("account/login")) return login();
		if (path.equals("account/initCheck")) return initCheck();
		if (me == null) return fail("登录已失效，请重新登录");
		int my = num(me, "id");
		switch (path) {
		case "account/logout":
			me.put("token", "");
			return ok();
		case "user/getSelfInfo":
			return ok(obj("user_id", my, "account", me.get("account"), "school_id", me.get("school_id"),
					"school", name("schools", me.get("school_id")), "start_year", me.get("start_year"),
					"avatar", me.get("avatar"), "signature", me.get("signature"), "activity_auth_status", me.get("aa_status")));
		case "user/getUserInfo": {
			Map<String, Object> u = find("users", "id", num("user_id"));
			if (u == null) return fail("用户不存在");
			return ok(obj("name", u.get("name"), "school", name("schools", u.get("school_id")),
					"signature", u.get("signature"), "avatar", u.get("avatar")));
		}
		case "user/getUserHomePage": {
			int uid = num("user_id");
			return ok(newest("circles", c -> num(c, "user_id") == uid, ALL, this::circle));
		}
		case "user/editAvatar":
			if (!files.containsKey("avatar")) return fail("请选择头像");
			me.put("avatar", store(files.get("avatar"), "avatar"));
			return ok();
		case "user/editName": {
			String n = str("name").trim();
			if (n.isEmpty() || n.length() > 10) return fail("名字须为1到10个字");
			me.put("name", n);
			return ok();
		}
		case "user/editDDxyAccount": {
			String a = str("account");
			if (!str(me, "account").isEmpty()) return fail("账号只能设置一次");
			if (!a.matches("[A-Za-z0-9_]{3,12}")) return fail("账号须为3到12位字母、数字或下划线");
			if (find("users", "account", a) != null) return fail("该账号已被使用");
			me.put("account", a);
			return ok();
		}
		case "user/editSignature": {
			String s = str("signature").trim();
			if (s.isEmpty() || s.length() > 250) return fail("签名须为1到250个字");
			me.put("signature", s);
			return ok();
		}
		case "user/editGender":
			if (!str("gender").matches("[01]")) return fail("性别不正确");
			me.put("gender", num("gender"));
			return ok();
		case "user/editSchool": {
			int sid = num("school_id");
			if (find("schools", "id", sid) == null) return fail("学校不存在");
			if (num(me, "school_id") != sid) {
				me.put("school_id", sid);
				me.put("department_id", 0);
			}
			return ok();
		}
		case "user/editDepartment": {
			Map<String, Object> d = find("departments", "id", num("department_id"));
			if (d == null || num(d, "school_id") != num(me, "school_id")) return fail("院系不存在");
			me.put("department_id", d.get("id"));
			return ok();
		}
		case "user/editStartYear": {
			int y = num("start_year");
			if (y < 1900 || y > 2100) return fail("入学年份不正确");
			me.put("start_year", y);
			return ok();
		}
		case "user/report":
			return find("users", "id", num("user_id")) == null ? fail("用户不存在") : report("user", num("user_id"));
		case "school/searchSchool": {
			String k = str("keyword").trim();
			List<Map<String, Object>> r = where("schools", s -> !k.isEmpty() && str(s, "name").contains(k));
			return r.isEmpty() ? fail("没有匹配的学校") : ok(r);
		}
		case "school/getDepartment": {
			int sid = num("school_id");
			if (find("schools", "id", sid) == null) return fail("学校不存在");
			return ok(where("departments", d -> num(d, "school_id") == sid));
		}
		case "circle/getRefreshFeeds": {
			int after = num("circle_id");
			return ok(newest("circles", c -> sameSchool(c) && num(c, "id") > after, CIRCLE_PAGE, this::circle));
		}
		case "circle/loadMoreFeeds": {
			int before = num("start_circle_id");
			return ok(newest("circles", c -> sameSchool(c) && num(c, "id") < before, CIRCLE_PAGE, this::circle));
		}
		case "circle/postWords": {
			String text = str("content").trim();
			if (text.isEmpty()) return fail("内容不能为空");
			return ok(obj("circle_id", newCircle(text, str("mood_bg").isEmpty() ? "default" : str("mood_bg"), null)));
		}
		case "circle/postWithImage": {
			List<String> urls = new ArrayList<String>();
			for (int i = 0; files.containsKey("image" + i); i++) urls.add(store(files.get("image" + i), "circle"));
			if (urls.isEmpty()) return fail("请选择图片");
			return ok(obj("circle_id", newCircle(str("content").trim(), "default", String.join(",", urls))));
		}
		case "circle/delete": {
			Map<String, Object> c = find("circles", "id", num("circle_id"));
			if (c == null || num(c, "user_id") != my) return fail("只能删除自己发的内容");
			int cid = num(c, "id");
			list("circles").remove(c);
			list("comments").removeIf(x -> num(x, "circle_id") == cid);
			list("votes").removeIf(x -> num(x, "circle_id") == cid);
			return ok();
		}
		case "circle/report":
			return find("circles", "id", num("circle_id")) == null ? fail("内容不存在") : report("circle", num("circle_id"));
		case "circleComment/initComment": {
			Map<String, Object> c = find("circles", "id", num("circle_id"));
			if (c == null) return fail("内容已删除");
			int cid = num(c, "id");
			return ok(obj("comments", newest("comments", x -> num(x, "circle_id") == cid, COMMENT_PAGE, this::comment),
					"update_counts", obj("comment_num", count("comments", x -> num(x, "circle_id") == cid),
							"unlike_num", -votes(cid, "unlike"), "like_num", votes(cid, "like"))));
		}
		case "circleComment/loadMore": {
			int cid = num("circle_id"), before = num("comment_id");
			List<Object> r = newest("comments", x -> num(x, "circle_id") == cid && num(x, "id") < before, COMMENT_PAGE, this::comment);
			return r.isEmpty() ? fail("没有更多评论了") : ok(r);
		}
		case "circleComment/comment": {
			Map<String, Object> c = find("circles", "id", num("circle_id"));
			String text = str("content").trim();
			if (c == null) return fail("内容已删除");
			if (text.isEmpty()) return fail("评论不能为空");
			int id = next("comments");
			list("comments").add(obj("id", id, "circle_id", c.get("id"), "circle_user_id", c.get("user_id"), "user_id", my,
					"slave_comment_id", num("slave_comment_id"), "slave_user_id", num("slave_user_id"),
					"content", text, "time", now()));
			return ok(obj("circle_comment_id", id));
		}
		case "circleComment/delete": {
			Map<String, Object> x = find("comments", "id", num("comment_id"));
			if (x == null || num(x, "user_id") != my) return fail("只能删除自己的评论");
			list("comments").remove(x);
			return ok();
		}
		case "circleComment/checkNewComment": {
			int after = num("comment_id");
			List<Object> r = newest("comments", x -> num(x, "id") > after && num(x, "user_id") != my
					&& (num(x, "circle_user_id") == my || num(x, "slave_user_id") == my), ALL, this::comment);
			return r.isEmpty() ? fail("没有新评论") : ok(r);
		}
		case "circleLike/like":
			return vote("like", "unlike");
		case "circleLike/unlike":
			return vote("unlike", "like");
		case "activity/getRefreshActivities": {
			int after = num("activity_id");
			return ok(newest("activities", a -> sameSchool(a) && num(a, "id") > after, ACTIVITY_PAGE, this::activity));
		}
		case "activity/getMoreActivities": {
			int before = num("start_activity_id");
			return ok(newest("activities", a -> sameSchool(a) && num(a, "id") < before, ACTIVITY_PAGE, this::activity));
		}
		case "activity/publish":
			return publish();
		case "activity/delete": {
			Map<String, Object> a = find("activities", "id", num("activity_id"));
			if (a == null || num(a, "user_id") != my) return fail("只能删除自己发布的活动");
			int aid = num(a, "id");
			list("activities").remove(a);
			list("activityLikes").removeIf(l -> num(l, "activity_id") == aid);
			return ok();
		}
		case "activity/report":
			return find("activities", "id", num("activity_id")) == null ? fail("活动不存在") : report("activity", num("activity_id"));
		case "activity/getLikeNum": {
			int aid = num("activity_id");
			if (find("activities", "id", aid) == null) return fail("活动不存在");
			return ok(obj("like_num", count("activityLikes", l -> num(l, "activity_id") == aid)));
		}
		case "activity/postAuthCard":
			if (!files.containsKey("activity_card")) return fail("请上传证件照片");
			if (num(me, "aa_status") == StubServer.AA_STATUS_HAS_AUTH) return fail("已通过认证");
			me.put("auth_card", store(files.get("activity_card"), "card"));
			me.put("aa_status", StubServer.AA_STATUS_VALIDATING);
			return ok();
		case "activityLike/like": {
			int aid = num("activity_id");
			if (find("activities", "id", aid) == null) return fail("活动不存在");
			List<Map<String, Object>> mine = where("activityLikes", l -> num(l, "activity_id") == aid && num(l, "user_id") == my);
			if (num("activity_like_id") > 0) {
				list("activityLikes").removeAll(mine);
				return ok(obj("activity_like_id", 0));
			}
			if (mine.isEmpty()) {
				mine.add(obj("id", next("activityLikes"), "activity_id", aid, "user_id", my));
				list("activityLikes").add(mine.get(0));
			}
			return ok(obj("activity_like_id", mine.get(0).get("id")));
		}
		case "setting/checkForUpgrade": {
			Map<String, Object> v = version();
			if (!older(str("ver"), str(v, "ver"))) return fail("已是最新版本");
			return ok(obj("package_url", v.get("url"), "is_force", v.get("force"), "new_feature", v.get("feature")));
		}
		case "setting/postFeedback": {
			String text = str("content").trim();
			if (text.isEmpty()) return fail("反馈内容不能为空");
			list("feedback").add(obj("user_id", my, "content", text, "time", now()));
			return ok();
		}
		default:
			return fail("未知接口");
		}
	}

	Map<String, Object> login() {
		String openid = str("openid");
		if (openid.isEmpty()) return fail("登录失败，请重试");
		Map<String, Object> u = find("users", "openid", openid);
		if (u == null) {
			int id = next("users");
			u = obj("id", id, "openid", openid, "token", "", "name", "同学" + id, "account", "", "gender", 1,
					"avatar", "", "signature", "", "school_id", 0, "department_id", 0, "start_year", 0,
					"aa_status", StubServer.AA_STATUS_NONE, "user_status", StubServer.USER_STATUS_NORMAL);
			list("users").add(u);
		}
		if (str(u, "token").isEmpty()) u.put("token", UUID.randomUUID().toString().replace("-", ""));
		return ok(obj("ddxy_token", u.get("token"), "user_id", u.get("id"), "name", u.get("name"),
				"account", u.get("account"), "gender", num(u, "gender") == 1 ? "男" : "女", "avatar", u.get("avatar"),
				"signature", u.get("signature"), "school_id", u.get("school_id"), "school", name("schools", u.get("school_id")),
				"department_id", u.get("department_id"), "department", name("departments", u.get("department_id")),
				"start_year", u.get("start_year"), "aa_status", u.get("aa_status"), "user_status", u.get("user_status")));
	}

	Map<String, Object> initCheck() {
		Map<String, Object> v = version();
		boolean offer = me != null && older(str("ver"), str(v, "ver"));
		return ok(obj("valid_token", me != null, "package_url", offer ? v.get("url") : "",
				"is_force", offer && (Boolean) v.get("force"), "new_feature", offer ? v.get("feature") : "",
				"aa_status", me == null ? StubServer.AA_STATUS_NONE : me.get("aa_status"), "user_status", me == null ? StubServer.USER_STATUS_NORMAL : me.get("user_status")));
	}

	Map<String, Object> publish() {
		if (num(me, "aa_status") != StubServer.AA_STATUS_HAS_AUTH) return fail("没有发布活动的权限");
		for (String k : new String[] {"name", "intro", "start_date", "end_date", "location", "mail"}) {
			if (str(k).trim().isEmpty()) return fail("请填写完整的活动信息");
		}
		if (!files.containsKey("image")) return fail("请选择活动海报");
		long start = date(str("start_date")), end = date(str("end_date"));
		if (start < 0 || end <= start) return fail("活动时间不正确");
		int id = next("activities");
		list("activities").add(obj("id", id, "user_id", me.get("id"), "school_id", me.get("school_id"),
				"name", str("name").trim(), "intro", str("intro").trim(), "image", store(files.get("image"), "activity"),
				"location", str("location").trim(), "phone_number", str("phone_number").trim(),
				"organization", str("organization").trim(), "mail", str("mail").trim(),
				"start_date", start, "end_date", end, "time", now()));
		return ok(obj("activity_id", id));
	}

	/** circleLike/like and circleLike/unlike: toggles the user's vote of this kind, replacing one of the other kind. */
	Map<String, Object> vote(String kind, String other) {
		Map<String, Object> c = find("circles", "id", num("circle_id"));
		if (c == null) return fail("内容已删除");
		int cid = num(c, "id");
		Map<String, Object> mine = myVote(cid, kind), opposite = myVote(cid, other);
		if (num(kind + "_id") > 0) {
			list("votes").remove(mine);
			return ok(obj(kind + "_id", 0));
		}
		list("votes").remove(opposite);
		if (mine == null) {
			mine = obj("id", next("votes"), "circle_id", cid, "user_id", me.get("id"), "kind", kind);
			list("votes").add(mine);
		}
		return ok(obj(kind + "_id", mine.get("id")));
	}

	Map<String, Object> myVote(int cid, String kind) {
		List<Map<String, Object>> r = where("votes", v -> num(v, "circle_id") == cid && num(v, "user_id") == num(me, "id")
				&& kind.equals(v.get("kind")));
		return r.isEmpty() ? null : r.get(0);
	}

	int votes(int cid, String kind) {
		return count("votes", v -> num(v, "circle_id") == cid && kind.equals(v.get("kind")));
	}

	int newCircle(String content, String mood, String images) {
		int id = next("circles");
		list("circles").add(obj("id", id, "user_id", me.get("id"), "school_id", me.get("school_id"), "content", content,
				"mood_bg", mood, "images", images, "time", now()));
		return id;
	}

	Object circle(Map<String, Object> c) {
		int cid = num(c, "id");
		Map<String, Object> u = find("users", "id", c.get("user_id")), like = myVote(cid, "like"), unlike = myVote(cid, "unlike");
		return obj("circle_id", cid, "user_id", c.get("user_id"), "username", u.get("name"), "content", c.get("content"),
				"mood_bg", c.get("mood_bg"), "unlike_num", -votes(cid, "unlike"), "like_num", votes(cid, "like"),
				"circle_like_id", like == null ? 0 : like.get("id"), "circle_unlike_id", unlike == null ? 0 : unlike.get("id"),
				"comment_num", count("comments", x -> num(x, "circle_id") == cid), "school_id", c.get("school_id"),
				"avatar", str(u, "avatar").isEmpty() ? null : u.get("avatar"), "images", c.get("images"), "time", c.get("time"));
	}

	Object comment(Map<String, Object> x) {
		Map<String, Object> u = find("users", "id", x.get("user_id")), s = find("users", "id", x.get("slave_user_id"));
		return obj("comment_id", x.get("id"), "circle_id", x.get("circle_id"), "circle_user_id", x.get("circle_user_id"),
				"master_user_id", x.get("user_id"), "master_user_name", u.get("name"), "master_user_avatar", u.get("avatar"),
				"slave_comment_id", x.get("slave_comment_id"), "slave_user_id", x.get("slave_user_id"),
				"slave_user_name", s == null ? "" : s.get("name"), "content", x.get("content"), "time", x.get("time"));
	}

	Object activity(Map<String, Object> a) {
		int aid = num(a, "id");
		List<Map<String, Object>> like = where("activityLikes", l -> num(l, "activity_id") == aid && num(l, "user_id") == num(me, "id"));
		return obj("activity_id", aid, "user_id", a.get("user_id"), "username", find("users", "id", a.get("user_id")).get("name"),
				"activity_name", a.get("name"), "intro", a.get("intro"), "activity_image", a.get("image"),
				"location", a.get("location"), "phone_number", a.get("phone_number"), "organization", a.get("organization"),
				"sponsor_mail", a.get("mail"), "start_date", a.get("start_date"), "end_date", a.get("end_date"),
				"like_num", count("activityLikes", l -> num(l, "activity_id") == aid), "time", a.get("time"),
				"school_id", a.get("school_id"), "activity_like_id", like.isEmpty() ? 0 : like.get(0).get("id"));
	}

	Map<String, Object> report(String type, int target) {
		String text = str("content").trim();
		if (text.isEmpty()) return fail("请填写举报理由");
		list("reports").add(obj("type", type, "target_id", target, "user_id", me.get("id"), "content", text,
				"time", now()));
		return ok();
	}

	/** Keeps an uploaded file and answers the URL the server serves it at. */
	@SuppressWarnings("unchecked")
	String store(byte[] data, String prefix) {
		String path = "/files/" + prefix + "-" + next("files") + ".jpg";
		((Map<String, byte[]>) st.get("files")).put(path, data);
		return HOST + path;
	}

	/** Wall-clock ms (through Date: Robolectric redirects System.currentTimeMillis in the classes it loads). */
	static long now() {
		return new Date().getTime();
	}

	static long date(String s) {
		try {
			return new SimpleDateFormat("y-M-d H:m").parse(s.trim()).getTime();
		} catch (ParseException e) {
			return -1;
		}
	}

	/** Whether version ver is older than latest (dot-separated numbers); no version given means no. */
	static boolean older(String ver, String latest) {
		if (!ver.matches(".*\\d.*")) return false;
		String[] a = ver.replaceAll("^\\D+", "").split("\\D+"), b = latest.replaceAll("^\\D+", "").split("\\D+");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			long x = i < a.length ? Long.parseLong(a[i]) : 0, y = i < b.length ? Long.parseLong(b[i]) : 0;
			if (x != y) return x < y;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	Map<String, Object> version() {
		return (Map<String, Object>) st.get("version");
	}

	@SuppressWarnings("unchecked")
	int next(String kind) {
		Map<String, Integer> seq = (Map<String, Integer>) st.get("seq");
		int n = seq.getOrDefault(kind, 0) + 1;
		seq.put(kind, n);
		return n;
	}

	@SuppressWarnings("unchecked")
	List<Map<String, Object>> list(String name) {
		return (List<Map<String, Object>>) st.get(name);
	}

	List<Map<String, Object>> where(String list, Predicate<Map<String, Object>> f) {
		List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : list(list)) if (f.test(m)) r.add(m);
		return r;
	}

	/** Newest first (records are kept in id order), at most limit, each turned into its answer object. */
	List<Object> newest(String list, Predicate<Map<String, Object>> f, int limit, Function<Map<String, Object>, Object> out) {
		List<Map<String, Object>> all = where(list, f);
		List<Object> r = new ArrayList<Object>();
		for (int i = all.size() - 1; i >= 0 && r.size() < limit; i--) r.add(out.apply(all.get(i)));
		return r;
	}

	int count(String list, Predicate<Map<String, Object>> f) {
		return where(list, f).size();
	}

	Map<String, Object> find(String list, String key, Object val) {
		for (Map<String, Object> m : list(list)) if (val != null && val.equals(m.get(key))) return m;
		return null;
	}

	Map<String, Object> byToken(String token) {
		return token == null || token.isEmpty() ? null : find("users", "token", token);
	}

	String name(String list, Object id) {
		Map<String, Object> m = find(list, "id", id);
		return m == null ? "" : str(m, "name");
	}

	boolean sameSchool(Map<String, Object> m) {
		return num(m, "school_id") == num(me, "school_id");
	}

	String str(String param) {
		String v = p.get(param);
		return v == null ? "" : v;
	}

	int num(String param) {
		try {
			return Integer.parseInt(str(param).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String str(Map<String, Object> m, String k) {
		Object v = m.get(k);
		return v == null ? "" : v.toString();
	}

	static int num(Map<String, Object> m, String k) {
		Object v = m.get(k);
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> ok(Object data) {
		return obj("status", true, "info", "ok", "data", data);
	}

	static Map<String, Object> ok() {
		return ok(obj());
	}

	static Map<String, Object> fail(String info) {
		return obj("status", false, "info", info, "data", obj());
	}
}
