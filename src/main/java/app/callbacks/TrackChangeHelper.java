package app.callbacks;

import android.media.metrics.TrackChangeEvent;

public final class TrackChangeHelper {

    public static void setNormalTrackState(TrackChangeEvent.Builder builder) {
        // 1 is TrackChangeEvent.TRACK_STATE_ON; the given builder is changed in place.
        builder.setTrackState(1);
    }
}
