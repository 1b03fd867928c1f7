package app.m3u;

import app.settings2.DeviceUtils;

/**
 * One M3U entry: the #EXTINF attributes and the options lines before its URL. Entries are cached
 * as JSON, so every value lives in a field and the id is derived from them.
 */
public class PlaylistStream {
    private Integer index;
    private Integer duration;
    private String name;
    private String tvgId;
    private String epgId;
    private String group;
    private String channelNumber;
    private String logo;
    private Float shift;
    private String catchupType;
    private String catchupSource;
    private Integer catchupDays;
    private Float catchupCorrection;
    private String licenseType;
    private String licenseKey;
    private String userAgent;
    private String referrer;
    private Boolean vod;
    private String url;
    private boolean duplicate;

    /**
     * Entries from the playlist are keyed by their tvg-id, else their URL; a repeated key gets the
     * entry index added. An entry made without an #EXTINF line (a series) is keyed by its name.
     * Null for a bare URL line, and the index alone while the URL is not read yet.
     */
    public final String getId() {
        if (index == null) {
            return name;
        }
        String key = getUniqueKey();
        if (key == null) {
            return String.valueOf(index);
        }
        return DeviceUtils.md5Hex(duplicate ? key + "#" + index : key);
    }

    public final String getStreamId() {
        return getId();
    }

    public final String getUniqueKey() {
        return tvgId != null ? tvgId : url;
    }

    public final void markDuplicate() {
        duplicate = true;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final void setDuration(Integer duration) {
        this.duration = duration;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getTitle() {
        return name;
    }

    public final void setTitle(String title) {
        this.name = title;
    }

    /**
     * No playlist attribute carries a description.
     */
    public final String getDescription() {
        return null;
    }

    public final void setTvgId(String tvgId) {
        this.tvgId = tvgId;
    }

    public final String getEpgId() {
        return epgId;
    }

    public final void setEpgId(String epgId) {
        this.epgId = epgId;
    }

    public final boolean hasEpgId() {
        return epgId != null;
    }

    public final String getGroup() {
        return group;
    }

    public final String getGroupTitle() {
        return group;
    }

    public final void setGroup(String group) {
        this.group = group;
    }

    public final String getChannelNumber() {
        return channelNumber;
    }

    public final void setChannelNumber(String channelNumber) {
        this.channelNumber = channelNumber;
    }

    public final String getLogo() {
        return logo;
    }

    public final String getImage() {
        return logo;
    }

    public final void setLogo(String logo) {
        this.logo = logo;
    }

    /**
     * Guide time shift in hours (tvg-shift).
     */
    public final Float getTimeshiftOffset() {
        return shift;
    }

    public final void setShift(Float shift) {
        this.shift = shift;
    }

    public final String getCatchupType() {
        return catchupType;
    }

    public final void setCatchupType(String catchupType) {
        this.catchupType = catchupType;
    }

    public final String getCatchupSource() {
        return catchupSource;
    }

    public final void setCatchupSource(String catchupSource) {
        this.catchupSource = catchupSource;
    }

    /**
     * Days of archive (catchup-days, tvg-rec or timeshift).
     */
    public final Integer getTimeshiftDays() {
        return catchupDays;
    }

    public final void setTimeshiftDays(Integer days) {
        this.catchupDays = days;
    }

    public final void setCatchupDays(Integer catchupDays) {
        this.catchupDays = catchupDays;
    }

    /**
     * Catch-up time correction in hours (catchup-correction).
     */
    public final Float getCatchupHours() {
        return catchupCorrection;
    }

    public final void setCatchupCorrection(Float catchupCorrection) {
        this.catchupCorrection = catchupCorrection;
    }

    public final void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public final void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public final String getUserAgent() {
        return userAgent;
    }

    public final void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public final String getReferrer() {
        return referrer;
    }

    public final String getReferer() {
        return referrer;
    }

    public final void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public final Boolean isVod() {
        return vod;
    }

    public final void setVod(Boolean vod) {
        this.vod = vod;
    }

    public final String getUrl() {
        return url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }
}
