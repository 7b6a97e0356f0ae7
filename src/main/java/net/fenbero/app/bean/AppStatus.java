/*
 * Holds app-wide flags and upgrade-check results as one record mapped by xUtils to the AppStatus
 * table, read and written through plain getters and setters.
 */
package net.fenbero.app.bean;

import com.lidroid.xutils.db.annotation.Table;

/**
 *
 * 可设置的application属性
 *
 */

@Table(name = "AppStatus")
public class AppStatus extends EntityBase {
	/**
	 * Changing this value makes previously serialized AppStatus objects fail to deserialize.
	 */
	private static final long serialVersionUID = -3355140737217181192L;

	/**
     * 用于记录圈子是否有未读评论
     */
    private Boolean hasNewCircleComment = false;
    /**
     * Has no initializer, so it is null until set, unlike hasNewCircleComment; code that unboxes
     * getHasNewActivity must handle null.
     */
    private Boolean hasNewActivity;
    /**
     * Starts true, so a new record reads as a first use until setFirstTimeUse(false) is called.
     */
    private boolean isFirstTimeUse=true;
    /**
     * Starts at 0L rather than null, so getLastTimeCheckUpgrade returns a value before any check
     * has been recorded.
     */
    private Long lastTimeCheckUpgrade= 0L;
    private String upgradeVersion;//检查到的最新版本版本名称
    private String upgradeUrl;//检查到的最新版app 下载地址
    /**
     * Primitive, so it reads false until set, as do both guide flags below.
     */
    private boolean isForceUpgrade;
    private boolean hasSeeCircleGuide;
    private boolean hasSeeActivityGuide;

    public Long getLastTimeCheckUpgrade() {
		return lastTimeCheckUpgrade;
	}

	public void setLastTimeCheckUpgrade(Long lastTimeCheckUpgrade) {
		this.lastTimeCheckUpgrade = lastTimeCheckUpgrade;
	}

	public boolean isFirstTimeUse() {
        return isFirstTimeUse;
    }

    public void setFirstTimeUse(boolean isFirstTimeUse) {
        this.isFirstTimeUse = isFirstTimeUse;
    }

    public Boolean getHasNewCircleComment() {
        return hasNewCircleComment;
    }

    public void setHasNewCircleComment(Boolean hasNewCircleComment) {
        this.hasNewCircleComment = hasNewCircleComment;
    }

    public Boolean getHasNewActivity() {
        return hasNewActivity;
    }

    public void setHasNewActivity(Boolean hasNewActivity) {
        this.hasNewActivity = hasNewActivity;
    }

    public String getUpgradeVersion() {
        return upgradeVersion;
    }

    public void setUpgradeVersion(String upgradeVersion) {
        this.upgradeVersion = upgradeVersion;
    }

    public String getUpgradeUrl() {
        return upgradeUrl;
    }

    public void setUpgradeUrl(String upgradeUrl) {
        this.upgradeUrl = upgradeUrl;
    }

    public boolean isForceUpgrade() {
        return isForceUpgrade;
    }

    public void setForceUpgrade(boolean isForceUpgrade) {
        this.isForceUpgrade = isForceUpgrade;
    }

    public boolean isHasSeeCircleGuide() {
		return hasSeeCircleGuide;
	}

	public void setHasSeeCircleGuide(boolean hasSeeCircleGuide) {
		this.hasSeeCircleGuide = hasSeeCircleGuide;
	}

	public boolean isHasSeeActivityGuide() {
		return hasSeeActivityGuide;
	}

	public void setHasSeeActivityGuide(boolean hasSeeActivityGuide) {
		this.hasSeeActivityGuide = hasSeeActivityGuide;
	}
}
