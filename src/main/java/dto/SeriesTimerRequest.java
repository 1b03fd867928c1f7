/*
 * Carries the fields for creating a series recording timer: channel, program, name, overview,
 * start and end dates, priority, padding, keep-until rule and service name.
 */
package dto;

public class SeriesTimerRequest {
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
    private String ServiceName;

    /**
     * Every argument is stored as given, with no checks. All are reference types, so any may be
     * null, and the date and keep-until strings keep whatever format the caller used.
     */
    public SeriesTimerRequest(String ChannelId, String ProgramId, String Name, String Overview, String StartDate, String EndDate, Integer Priority, Integer PrePaddingSeconds, Integer PostPaddingSeconds, Boolean IsPrePaddingRequired, Boolean IsPostPaddingRequired, String KeepUntil, String ServiceName) {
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
        this.ServiceName = ServiceName;
    }
}
