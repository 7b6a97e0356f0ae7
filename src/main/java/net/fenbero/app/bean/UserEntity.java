/*
 * One stored account row holding the session token, the user and school ids, profile text, the
 * department, the start year and two status codes. Each column is read and written through a
 * getter and setter pair. The constants name values for userStatus and activityAuthStatus, which
 * are plain ints and read 0 until set.
 */
package net.fenbero.app.bean;

import com.lidroid.xutils.db.annotation.Table;

/**
 * The logged-in account, one row per login; its token is non-empty while logged in.
 */
@Table(name = "User")
public class UserEntity extends EntityBase {
    private static final long serialVersionUID = 1L;

    /** userStatus of a banned account. */
    public static final int USER_STATUS_BAN = -1;
    /** activityAuthStatus values; 0 means the user never applied. */
    public static final int ACITIVTY_STATUS_VALIDATING = -2;
    /**
     * ACTIVITY_STATUS_CANCEL and USER_STATUS_BAN are both -1 but belong to different fields, so a
     * value only means something against its own field's constants.
     */
    public static final int ACTIVITY_STATUS_HAS_AUTH = 1;
    public static final int ACTIVITY_STATUS_CANCEL = -1;

    /**
     * The tests read this token to act as the same user on StubServer.
     */
    private String ddxyToken;
    private int userId;
    private String account;
    private String name;
    private String gender;
    private String avatar;
    private String signature;
    /**
     * schoolId, departmentId and startYear are columns named after these fields. The tests update
     * them with db().update(user, "schoolId", ...), so renaming a field breaks such calls.
     */
    private int schoolId;
    /**
     * The school and department names are stored beside their ids; nothing here derives one from
     * the other.
     */
    private String schoolName;
    private int departmentId;
    private String departmentName;
    private int startYear;
    /**
     * Holds 0 or one of the three ACTIVITY status constants above.
     */
    private int activityAuthStatus;
    private int userStatus;

    public String getDdxyToken() {
        return ddxyToken;
    }
    public void setDdxyToken(String ddxyToken) {
        this.ddxyToken = ddxyToken;
    }
    public int getUserId() {
        return userId;
    }
    public void setUserId(int userId) {
        this.userId = userId;
    }
    public String getAccount() {
        return account;
    }
    public void setAccount(String account) {
        this.account = account;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getGender() {
        return gender;
    }
    public void setGender(String gender) {
        this.gender = gender;
    }
    public String getAvatar() {
        return avatar;
    }
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
    public String getSignature() {
        return signature;
    }
    public void setSignature(String signature) {
        this.signature = signature;
    }
    public int getSchoolId() {
        return schoolId;
    }
    public void setSchoolId(int schoolId) {
        this.schoolId = schoolId;
    }
    public String getSchoolName() {
        return schoolName;
    }
    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }
    public int getDepartmentId() {
        return departmentId;
    }
    public void setDepartmentId(int departmentId) {
        this.departmentId = departmentId;
    }
    public String getDepartmentName() {
        return departmentName;
    }
    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }
    public int getStartYear() {
        return startYear;
    }
    public void setStartYear(int startYear) {
        this.startYear = startYear;
    }
    public int getActivityAuthStatus() {
        return activityAuthStatus;
    }
    public void setActivityAuthStatus(int activityAuthStatus) {
        this.activityAuthStatus = activityAuthStatus;
    }
    public int getUserStatus() {
        return userStatus;
    }
    public void setUserStatus(int userStatus) {
        this.userStatus = userStatus;
    }
}
