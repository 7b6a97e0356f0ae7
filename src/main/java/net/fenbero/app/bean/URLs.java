/*
 * Builds the app server's endpoints as string constants by appending a path to one shared root, so
 * host or root changes happen in one place. The root is HTTPS, then HOST, then a slash, then
 * AppApi and a slash; each endpoint appends a controller and action, so APP_API_CIRCLE_LIKE, for
 * example, is that root followed by circleLike/like.
 */
package net.fenbero.app.bean;

import java.io.Serializable;

/**
 * The class holds only static constants, so instances carry no state and the serial warning is
 * suppressed.
 */
@SuppressWarnings("serial")
public class URLs implements Serializable {
	/**
	 * HTTP and HTTP_WITHOUT_SLASH are public prefixes for callers; none of the endpoints below are
	 * built from them.
	 */
	public final static String HTTP = "http://";
	public final static String HTTP_WITHOUT_SLASH = "http";
	/**
	 * All the constants here are compile-time constants, so Java inlines them into callers; after
	 * changing HOST or any path, recompile every class that uses them.
	 */
	public final static String HOST = "campus-app.example";
	private final static String HTTPS = "https://";
	/**
	 * Ends with a slash, so APP_API_ROOT needs none before AppApi.
	 */
	private final static String URL_API_HOST = HTTPS + HOST + "/";
	private final static String URL_SPLITTER = "/";
	/**
	 * Ends with URL_SPLITTER, so each endpoint path below starts without a slash.
	 */
	private final static String APP_API_ROOT = URL_API_HOST + "AppApi" + URL_SPLITTER;

	/**
	 * User profile, settings, upgrade and report endpoints follow, each a path under APP_API_ROOT.
	 */
	public final static String APP_API_ME_GET_USER_HOME_PAGE = APP_API_ROOT + "user/getUserHomePage";
	public final static String APP_API_ME_PROFILE_EDIT_SIGNATURE = APP_API_ROOT + "user/editSignature";
	public final static String APP_API_ME_PROFILE_EDIT_AVATAR = APP_API_ROOT + "user/editAvatar";
	public final static String APP_API_ME_PROFILE_EDIT_SCHOOL = APP_API_ROOT + "user/editSchool";
	public final static String APP_API_ME_PROFILE_EDIT_DEPARTMENT = APP_API_ROOT + "user/editDepartment";
	public final static String APP_API_ME_PROFILE_EDIT_START_YEAR = APP_API_ROOT + "user/editStartYear";
	public final static String APP_API_ME_PROFILE_EDIT_ACCOUNT = APP_API_ROOT + "user/editDDxyAccount";
	public final static String APP_API_ME_PROFILE_EDIT_NAME = APP_API_ROOT + "user/editName";
	public final static String APP_API_ME_PROFILE_EDIT_GENDER = APP_API_ROOT + "user/editGender";
	public final static String APP_API_ME_SETTING_FEEDBACK = APP_API_ROOT + "setting/postFeedback";
	public final static String APP_API_USER_GET_SELF_INFO = APP_API_ROOT + "user/getSelfInfo";
	public final static String APP_API_CHECK_FOR_UPGRADE = APP_API_ROOT + "setting/checkForUpgrade";
	public final static String APP_API_USER_REPORT = APP_API_ROOT + "user/report";
	public static final String APP_API_CIRCLE_REPORT = APP_API_ROOT + "circle/report";

	public final static String APP_API_SCHOOL_SEARCH = APP_API_ROOT + "school/searchSchool";
	public final static String APP_API_SCHOOL_GET_DEPARTMENT = APP_API_ROOT + "school/getDepartment";

	public final static String APP_API_VALID_DDXY_INIT_CHECK = APP_API_ROOT + "account/initCheck";
	public static final String APP_API_ACCOUTN_LOGIN = APP_API_ROOT + "account/login";
	public static final String APP_API_ACCOUTN_LOGOUT = APP_API_ROOT + "account/logout";

	/**
	 * Refresh and load-more feeds are separate endpoints under circle/.
	 */
	public static final String APP_API_CIRCLE_GET_REFRESH_FEEDS = APP_API_ROOT + "circle/getRefreshFeeds";
	public static final String APP_API_CIRCLE_DELETE = APP_API_ROOT + "circle/delete";
	public static final String APP_API_CIRCLE_LOAD_MORE_FEEDS = APP_API_ROOT + "circle/loadMoreFeeds";

	/**
	 * Comment actions on circles live under circleComment/ and likes under circleLike/, not under
	 * circle/.
	 */
	public static final String APP_API_CIRCLE_INIT_COMMENT = APP_API_ROOT + "circleComment/initComment";
	public static final String APP_API_CIRCLE_LOAD_MORE_COMMENT = APP_API_ROOT + "circleComment/loadMore";
	public static final String APP_API_CIRCLE_COMMENT = APP_API_ROOT + "circleComment/comment";
	public static final String APP_API_CIRCLE_COMMENT_DELETE = APP_API_ROOT + "circleComment/delete";
	public static final String APP_API_CIRCLE_POST_WITH_IMAGE = APP_API_ROOT + "circle/postWithImage";
	public static final String APP_API_CIRCLE_POST_WORDS = APP_API_ROOT + "circle/postWords";
	public static final String APP_API_CIRCLE_LIKE = APP_API_ROOT + "circleLike/like";
	public static final String APP_API_CIRCLE_UNLIKE = APP_API_ROOT + "circleLike/unlike";
	public static final String APP_API_CIRCLE_CHECK_NEW_COMMENT = APP_API_ROOT + "circleComment/checkNewComment";

	public static final String APP_API_ACTIVITY_REPORT = APP_API_ROOT + "activity/report";
	/**
	 * Activity likes live under activityLike/ rather than activity/.
	 */
	public static final String  APP_API_ACTIVITY_CANCEL_LIKE = APP_API_ROOT + "activityLike/cancelLike";
	public static final String  APP_API_ACTIVITY_LIKE = APP_API_ROOT + "activityLike/like";
	public static final String APP_API_ACTIVITY_DELETE = APP_API_ROOT + "activity/delete";
	public static final String APP_API_ACTIVITY_PUBLISH = APP_API_ROOT + "activity/publish";
	public static final String APP_API_ACTIVITY_GET_REFRESH_ACTIVITY = APP_API_ROOT + "activity/getRefreshActivities";
	public static final String APP_API_ACTIVITY_GET_LOAD_MORE_ACTIVITY = APP_API_ROOT + "activity/getMoreActivities";
	public static final String APP_API_ACTIVITY_GET_AUTH_STATUS = APP_API_ROOT + "activity/getAuthStatus";
	public static final String APP_API_ACTIVITY_AUTH_SUBMIT = APP_API_ROOT + "activity/postAuthCard";
	/**
	 * Though it sits among the activity endpoints, this path is under user/, like
	 * APP_API_ME_GET_USER_HOME_PAGE.
	 */
	public static final String APP_API_GET_USER_INFO = APP_API_ROOT + "user/getUserInfo";

	/**
	 * Sits under activity/ and is built like the rest, so it too moves with any change to
	 * APP_API_ROOT.
	 */
	public static final String APP_API_ACTIVITY_GET_LIKE_NUM = APP_API_ROOT + "activity/getLikeNum";




}
