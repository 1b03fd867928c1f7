/*
 * Playback response whose media sources come back as a list, empty rather than null when none were
 * set.
 */
package app.api.model;

import java.util.Arrays;
import java.util.List;

public class PlaybackInfo {
    private MediaSource[] MediaSources;
    private String PlaySessionId;

    public final List<MediaSource> getMediaSources() {
        return this.MediaSources == null ? Arrays.<MediaSource>asList() : Arrays.asList(this.MediaSources);
    }
}
