/*
 * Holds one activity as a row of the table named by the xUtils @Table annotation. Each private
 * field below is a column, read and written through its accessor, and the id inherited from
 * EntityBase is the local key.
 */
package net.fenbero.app.bean;

import com.lidroid.xutils.db.annotation.Table;

/**
 * An Experience activity as stored locally; remoteActivityId is the server's id.
 */
@Table(name = "Activity")
public class ActivityEntity extends EntityBase {
    private static final long serialVersionUID = 1L;

    /**
     * The server's id, kept apart from the local id so a stored activity can be matched to its
     * server record; 0 until set.
     */
    private int remoteActivityId;
    /**
     * userId and schoolId, like likeNum and activityLikeId further down, are plain ints that read
     * 0 when never set.
     */
    private int userId;
    private int schoolId;
    /**
     * Text fields, the start and end dates included, are stored exactly as given, with no parsing
     * or checks; each is null until set.
     */
    private String publishUserName;
    private String name;
    private String intro;
    private String imageUri;
    private String location;
    private String phoneNumber;
    private String organization;
    private String mail;
    private String startDate;
    private String endDate;
    private int likeNum;
    private int activityLikeId;
    /**
     * time is a boxed Long, so getTime returns null for an activity whose time was never set, and
     * a caller unboxing it must check for null first. The setter takes a primitive long and boxes
     * it.
     */
    private Long time;
    private boolean isSend;

    public int getRemoteActivityId() {
        return remoteActivityId;
    }
    public void setRemoteActivityId(int remoteActivityId) {
        this.remoteActivityId = remoteActivityId;
    }
    public int getUserId() {
        return userId;
    }
    public void setUserId(int userId) {
        this.userId = userId;
    }
    public void setSchoolId(int schoolId) {
        this.schoolId = schoolId;
    }
    public String getPublishUserName() {
        return publishUserName;
    }
    public void setPublishUserName(String publishUserName) {
        this.publishUserName = publishUserName;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getIntro() {
        return intro;
    }
    public void setIntro(String intro) {
        this.intro = intro;
    }
    public String getImageUri() {
        return imageUri;
    }
    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }
    public String getLocation() {
        return location;
    }
    public void setLocation(String location) {
        this.location = location;
    }
    public String getPhoneNumber() {
        return phoneNumber;
    }
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
    public String getOrganization() {
        return organization;
    }
    public void setOrganization(String organization) {
        this.organization = organization;
    }
    public String getMail() {
        return mail;
    }
    public void setMail(String mail) {
        this.mail = mail;
    }
    public String getStartDate() {
        return startDate;
    }
    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }
    public String getEndDate() {
        return endDate;
    }
    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
    public int getLikeNum() {
        return likeNum;
    }
    public void setLikeNum(int likeNum) {
        this.likeNum = likeNum;
    }
    public int getActivityLikeId() {
        return activityLikeId;
    }
    public void setActivityLikeId(int activityLikeId) {
        this.activityLikeId = activityLikeId;
    }
    public Long getTime() {
        return time;
    }
    public void setTime(long time) {
        this.time = time;
    }
    public void setIsSend(boolean isSend) {
        this.isSend = isSend;
    }
}
