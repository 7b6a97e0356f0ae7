/*
 * Holds one circle post, mapped by xUtils to the Circle table, with counts, status, content, a
 * mood background name and image and avatar strings in both plain and remote forms. Three static
 * arrays, aligned by index, tie each mood name to a flag view id and a background color resource,
 * and getColorByBgStr turns a stored moodBg string into the matching color.
 */
package net.fenbero.app.bean;

import com.lidroid.xutils.db.annotation.Table;

import net.fenbero.app.R;

@Table(name = "Circle")
public class CircleEntity extends EntityBase {




	/**
	 * Changing this value makes previously serialized posts fail to deserialize.
	 */
	private static final long serialVersionUID = -2466397268446166544L;
	private int userId;
	private int schoolId;
    private int likeNum;
    private int commentNum;
    private int unlikeNum;
    private int status;
    private boolean isSend;
    private int remoteCircleId;
    private String userName;
    /**
     * Boxed, but setTime takes a primitive long, so once set it cannot be reset to null; getTime
     * is null only before the first setTime call.
     */
    private Long time;
    private String content;
    private String moodBg;
    private String imageUrls;
    private String userAvatar;
    private int circleLikeId;
    private int circleUnlikeId;
    private String remoteImageUrls;
    private String remoteUserAvatar;

    //Following are not sent to server, for using in ui.
    public static final String[] moodBgs={"default","happy","angry","sad"};
    public static final int[] selectedFlag={R.id.default_flag,R.id.happy_flag,R.id.angry_flag,R.id.sad_flag};
    public static final int[] moodBgColors ={R.color.circle_bg_default,R.color.circle_bg_happy,R.color.circle_bg_angry,R.color.circle_bg_sad};
    public static final int getColorByBgStr(String bgStr){
        // A null name falls back to index 0, the default color, before equals is called on it.
        if(bgStr== null)
            return moodBgColors[0];
        for(int i=0;i<moodBgs.length;i++){
            // The match is case-sensitive: "sad" hits index 3 and returns R.color.circle_bg_sad,
            // while "Sad" matches nothing.
            if(bgStr.equals(moodBgs[i]))
                return moodBgColors[i];
        }
        // Unknown names get the same default color as index 0.
        return R.color.circle_bg_default;
    }

    public int getUserId() {
        return userId;
    }
    public void setUserId(int userId) {
        this.userId = userId;
    }
    public int getSchoolId() {
        return schoolId;
    }
    public void setSchoolId(int schoolId) {
        this.schoolId = schoolId;
    }
    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
    }
    public int getLikeNum() {
        return likeNum;
    }
    public void setLikeNum(int likeNum) {
        this.likeNum = likeNum;
    }
    public int getCommentNum() {
        return commentNum;
    }
    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }
    public int getUnlikeNum() {
        return unlikeNum;
    }
    public void setUnlikeNum(int unlikeNum) {
        this.unlikeNum = unlikeNum;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
    public int getStatus() {
        return status;
    }
    public void setStatus(int status) {
        this.status = status;
    }
    public String getMoodBg() {
        return moodBg;
    }
    public void setMoodBg(String moodBg) {
        this.moodBg = moodBg;
    }
    public String getImageUrls() {
        return imageUrls;
    }
    public void setImageUrls(String imageUrls) {
        this.imageUrls = imageUrls;
    }
    /**
     * Primitive here, so it reads false until set, unlike the boxed isSend on CircleCommentEntity.
     */
    public boolean getIsSend() {
        return isSend;
    }
    public void setIsSend(boolean isSend) {
        this.isSend = isSend;
    }
    public String getUserName() {
        return userName;
    }
    public void setUserName(String userName) {
        this.userName = userName;
    }
    public int getRemoteCircleId() {
        return remoteCircleId;
    }
    public void setRemoteCircleId(int remoteCircleId) {
        this.remoteCircleId = remoteCircleId;
    }
    public String getUserAvatar() {
        return userAvatar;
    }
    public int getCircleLikeId() {
        return circleLikeId;
    }
    public void setCircleLikeId(int circleLikeId) {
        this.circleLikeId = circleLikeId;
    }
    public int getCircleUnlikeId() {
        return circleUnlikeId;
    }
    public void setCircleUnlikeId(int circleUnlikeId) {
        this.circleUnlikeId = circleUnlikeId;
    }
    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }
    public String getRemoteImageUrls() {
        return remoteImageUrls;
    }
    public void setRemoteImageUrls(String remoteImageUrls) {
        this.remoteImageUrls = remoteImageUrls;
    }
    public String getRemoteUserAvatar() {
        return remoteUserAvatar;
    }
    public void setRemoteUserAvatar(String remoteUserAvatar) {
        this.remoteUserAvatar = remoteUserAvatar;
    }



}
