package app.api.model;

import java.util.Arrays;
import java.util.List;

public class PlaybackInfo {
    private MediaSource[] MediaSources;
    private String PlaySessionId;

    public final List<MediaSource> getMediaSources() {
        return Arrays.asList(this.MediaSources);
    }
}
