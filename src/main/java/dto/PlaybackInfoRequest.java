/*
 * Options for a playback info request. Each Boolean may stay null, which leaves that option unset
 * rather than false.
 */
package dto;

public class PlaybackInfoRequest {
    private String UserId;
    private Boolean EnableDirectPlay;
    private Boolean EnableDirectStream;
    private Boolean EnableTranscoding;
    private Boolean AutoOpenLiveStream;

    /**
     * Leaves the user id and all three Enable flags null.
     */
    public PlaybackInfoRequest(Boolean AutoOpenLiveStream) {
        this(null, null, null, null, AutoOpenLiveStream);
    }

    /**
     * Sets only the user and the live-stream flag; the three Enable flags stay null.
     */
    public PlaybackInfoRequest(String UserId, Boolean AutoOpenLiveStream) {
        this(UserId, null, null, null, AutoOpenLiveStream);
    }

    public PlaybackInfoRequest(String UserId, Boolean EnableDirectPlay, Boolean EnableDirectStream, Boolean EnableTranscoding, Boolean AutoOpenLiveStream) {
        this.UserId = UserId;
        this.EnableDirectPlay = EnableDirectPlay;
        this.EnableDirectStream = EnableDirectStream;
        this.EnableTranscoding = EnableTranscoding;
        this.AutoOpenLiveStream = AutoOpenLiveStream;
    }
}
