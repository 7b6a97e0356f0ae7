/*
 * Plain record of one circle comment, mapped by xUtils to the CircleComment table, carrying the
 * circle id, text, time, send flag and the master and slave user ids, names and avatar URIs, with
 * one getter and setter per field.
 */
package net.fenbero.app.bean;

import com.lidroid.xutils.db.annotation.Table;

@Table(name = "CircleComment")
public class CircleCommentEntity extends EntityBase {

	/**
	 * Changing this value makes previously serialized comments fail to deserialize.
	 */
	private static final long serialVersionUID = 8343326109395283668L;

    /**
     * The int ids default to 0 until set, so 0 is what an unset id reads as.
     */
    private int circleId;
    private int slaveCommentId;//有时评论来自于评论，用来记录，先保存下备用
    private String content;
    private int circleUserId;
    private int masterUserId;
    private String masterUserName;
    private String masterUserAvatarUri;
    private int slaveUserId;
    private String slaveUserName;
    private String slaveUserAvatarUri;
    /**
     * Boxed, so it is null until setTime is called; callers that unbox getTime must check for null
     * first.
     */
    private Long time;
    /**
     * Also boxed and null until set, unlike the primitive isSend on CircleEntity.
     */
    private Boolean isSend;
    private int remoteCircleCommentId;



    public int getSlaveCommentId() {
		return slaveCommentId;
	}
	public void setSlaveCommentId(int slaveCommentId) {
		this.slaveCommentId = slaveCommentId;
	}
	public int getCircleId() {
        return circleId;
    }
    public void setCircleId(int circleId) {
        this.circleId = circleId;
    }
    public int getCircleUserId() {
        return circleUserId;
    }
    public void setCircleUserId(int circleUserId) {
        this.circleUserId = circleUserId;
    }
    public int getMasterUserId() {
        return masterUserId;
    }
    public void setMasterUserId(int masterUserId) {
        this.masterUserId = masterUserId;
    }
    public String getMasterUserName() {
        return masterUserName;
    }
    public void setMasterUserName(String masterUserName) {
        this.masterUserName = masterUserName;
    }
    public String getMasterUserAvatarUri() {
        return masterUserAvatarUri;
    }
    public void setMasterUserAvatarUri(String masterUserAvatarUri) {
        this.masterUserAvatarUri = masterUserAvatarUri;
    }
    public int getSlaveUserId() {
        return slaveUserId;
    }
    public void setSlaveUserId(int slaveUserId) {
        this.slaveUserId = slaveUserId;
    }
    public String getSlaveUserName() {
        return slaveUserName;
    }
    public void setSlaveUserName(String slaveUserName) {
        this.slaveUserName = slaveUserName;
    }
    public String getSlaveUserAvatarUri() {
        return slaveUserAvatarUri;
    }
    public void setSlaveUserAvatarUri(String slaveUserAvatarUri) {
        this.slaveUserAvatarUri = slaveUserAvatarUri;
    }
    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
    }
    /**
     * Static, so it returns the same serialVersionUID for every instance and can be called without
     * one.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }
    public Long getTime() {
        return time;
    }
    public void setTime(Long time) {
        this.time = time;
    }
    public Boolean getIsSend() {
        return isSend;
    }
    public void setIsSend(Boolean isSend) {
        this.isSend = isSend;
    }
    public int getRemoteCircleCommentId() {
        return remoteCircleCommentId;
    }
    public void setRemoteCircleCommentId(int remoteCircleCommentId) {
        this.remoteCircleCommentId = remoteCircleCommentId;
    }



}
