/*
 * Carries the fields for a recording timer request. It has the same channel, program, date,
 * priority, padding and keep-until fields as SeriesTimerRequest, plus flags for any time, any
 * channel, skipping library episodes and new-only, a keep count and a list of days.
 */
package dto;

public class TimerRequest {
    private String ChannelId;
    private String ProgramId;
    private String Name;
    private String Overview;
    private String StartDate;
    private String EndDate;
    private Integer Priority;
    private Integer PrePaddingSeconds;
    private Integer PostPaddingSeconds;
    private Boolean IsPrePaddingRequired;
    private Boolean IsPostPaddingRequired;
    private String KeepUntil;
    private Boolean RecordAnyTime;
    private Boolean SkipEpisodesInLibrary;
    private Boolean RecordAnyChannel;
    private Integer KeepUpTo;
    private Boolean RecordNewOnly;
    private String[] Days;
    private String ServiceName;

    /**
     * All nineteen arguments are stored unchecked, and any of them may be null.
     */
    public TimerRequest(String ChannelId, String ProgramId, String Name, String Overview, String StartDate, String EndDate, Integer Priority, Integer PrePaddingSeconds, Integer PostPaddingSeconds, Boolean IsPrePaddingRequired, Boolean IsPostPaddingRequired, String KeepUntil, Boolean RecordAnyTime, Boolean SkipEpisodesInLibrary, Boolean RecordAnyChannel, Integer KeepUpTo, Boolean RecordNewOnly, String[] Days, String ServiceName) {
        this.ChannelId = ChannelId;
        this.ProgramId = ProgramId;
        this.Name = Name;
        this.Overview = Overview;
        this.StartDate = StartDate;
        this.EndDate = EndDate;
        this.Priority = Priority;
        this.PrePaddingSeconds = PrePaddingSeconds;
        this.PostPaddingSeconds = PostPaddingSeconds;
        this.IsPrePaddingRequired = IsPrePaddingRequired;
        this.IsPostPaddingRequired = IsPostPaddingRequired;
        this.KeepUntil = KeepUntil;
        this.RecordAnyTime = RecordAnyTime;
        this.SkipEpisodesInLibrary = SkipEpisodesInLibrary;
        this.RecordAnyChannel = RecordAnyChannel;
        this.KeepUpTo = KeepUpTo;
        this.RecordNewOnly = RecordNewOnly;
        // The Days array is kept by reference, so later changes to the caller's array show up
        // here.
        this.Days = Days;
        this.ServiceName = ServiceName;
    }
}
