/*
 * Series recording rule with channel, schedule, padding, program and image data, read through
 * getters that return each stored value unchanged, so unset fields are null. Dates stay unparsed
 * strings.
 */
package app.api.model;

public class SeriesTimerInfo {
    private String ChannelId;
    private String ChannelName;
    private String[] Days;
    private String EndDate;
    private String Id;
    private ImageTags ImageTags;
    private String Name;
    private String Overview;
    private String ParentPrimaryImageTag;
    private Integer PostPaddingSeconds;
    private Integer PrePaddingSeconds;
    private String ProgramId;
    private String StartDate;
    private String Title;

    public final String getChannelId() {
        return this.ChannelId;
    }

    public final String getChannelName() {
        return this.ChannelName;
    }

    /**
     * Returns the stored array itself, null when unset; edits to its elements change this record.
     */
    public final String[] getDays() {
        return this.Days;
    }

    public final String getEndDate() {
        return this.EndDate;
    }

    public final String getId() {
        return this.Id;
    }

    /**
     * Kept apart from the parent primary image tag; both are stored independently and either may
     * be null.
     */
    public final ImageTags getImageTags() {
        return this.ImageTags;
    }

    public final String getName() {
        return this.Name;
    }

    public final String getOverview() {
        return this.Overview;
    }

    public final String getParentPrimaryImageTag() {
        return this.ParentPrimaryImageTag;
    }

    /**
     * Boxed Integer counting seconds, null when unset, so unboxing it without a check throws
     * NullPointerException.
     */
    public final Integer getPostPaddingSeconds() {
        return this.PostPaddingSeconds;
    }

    public final Integer getPrePaddingSeconds() {
        return this.PrePaddingSeconds;
    }

    public final String getProgramId() {
        return this.ProgramId;
    }

    public final String getTitle() {
        return this.Title;
    }

    public final String getStartDate() {
        return this.StartDate;
    }
}
