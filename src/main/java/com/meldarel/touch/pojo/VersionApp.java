package com.meldarel.touch.pojo;

/**
 * Holds application version details in thirteen String fields. The fields are declared public at
 * the end of the class and are also wrapped by matching getters and setters. Because the fields
 * are public, code can read or write them directly, bypassing the accessors. All values, including
 * version numbers, flags, counts and sizes, are kept as text, so any numeric or boolean use must
 * parse them first.
 */
public class VersionApp
{

    /**
     * Sets every one of the thirteen fields to "", so a fresh instance never returns null until a
     * setter or direct field write stores one.
     */
    public VersionApp()
    {
        versionCode = "";
        versionName = "";
        releasedTime = "";
        forcedUpating = "";
        dependentVersion = "";
        hasReward4update = "";
        rewardDeadline = "";
        rewardLimitedCount = "";
        rewardConsumedCount = "";
        rewardDay = "";
        pakageSize = "";
        des_en = "";
        des_cn = "";
    }

    public String getDependentVersion()
    {
        return dependentVersion;
    }

    public String getDes_cn()
    {
        return des_cn;
    }

    public String getDes_en()
    {
        return des_en;
    }

    /**
     * Returns the stored text unchanged; any yes/no reading of this value has to compare strings.
     */
    public String getForcedUpating()
    {
        return forcedUpating;
    }

    public String getHasReward4update()
    {
        return hasReward4update;
    }

    public String getPakageSize()
    {
        return pakageSize;
    }

    public String getReleasedTime()
    {
        return releasedTime;
    }

    public String getRewardConsumedCount()
    {
        return rewardConsumedCount;
    }

    public String getRewardDay()
    {
        return rewardDay;
    }

    public String getRewardDeadline()
    {
        return rewardDeadline;
    }

    public String getRewardLimitedCount()
    {
        return rewardLimitedCount;
    }

    /**
     * A String here, unlike BaseConfigVO's payVersionCode, which is a long, so ordering versions
     * needs numeric parsing and not string comparison.
     */
    public String getVersionCode()
    {
        return versionCode;
    }

    public String getVersionName()
    {
        return versionName;
    }

    public void setDependentVersion(String dependentVersion)
    {
        this.dependentVersion = dependentVersion;
    }

    public void setDes_cn(String des_cn)
    {
        this.des_cn = des_cn;
    }

    public void setDes_en(String des_en)
    {
        this.des_en = des_en;
    }

    public void setForcedUpating(String forcedUpating)
    {
        this.forcedUpating = forcedUpating;
    }

    public void setHasReward4update(String hasReward4update)
    {
        this.hasReward4update = hasReward4update;
    }

    public void setPakageSize(String pakageSize)
    {
        this.pakageSize = pakageSize;
    }

    public void setReleasedTime(String releasedTime)
    {
        this.releasedTime = releasedTime;
    }

    public void setRewardConsumedCount(String rewardConsumedCount)
    {
        this.rewardConsumedCount = rewardConsumedCount;
    }

    public void setRewardDay(String rewardDay)
    {
        this.rewardDay = rewardDay;
    }

    public void setRewardDeadline(String rewardDeadline)
    {
        this.rewardDeadline = rewardDeadline;
    }

    public void setRewardLimitedCount(String rewardLimitedCount)
    {
        this.rewardLimitedCount = rewardLimitedCount;
    }

    public void setVersionCode(String versionCode)
    {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName)
    {
        this.versionName = versionName;
    }

    /**
     * These public fields are the same storage that the accessors above use, so a direct write is
     * seen by the getters.
     */
    public String versionCode;
    public String versionName;
    public String releasedTime;
    public String forcedUpating;
    public String dependentVersion;
    public String hasReward4update;
    public String rewardDeadline;
    public String rewardLimitedCount;
    public String rewardConsumedCount;
    public String rewardDay;
    public String pakageSize;
    public String des_en;
    public String des_cn;
}
