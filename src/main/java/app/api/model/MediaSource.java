/*
 * Media source record whose id, live stream id and path are readable; the container field has no
 * getter.
 */
package app.api.model;

public class MediaSource {
    private String Container;
    private String Id;
    private String LiveStreamId;
    private String Path;

    public final String getId() {
        return this.Id;
    }

    public final String getLiveStreamId() {
        return this.LiveStreamId;
    }

    public final String getPath() {
        return this.Path;
    }
}
