/*
 * Static passthrough that sets the audio sample rate on a TrackChangeEvent builder.
 */
package app.settings;

import android.media.metrics.TrackChangeEvent;

public final class TrackChangeHelper {
    public static void setAudioSampleRate(TrackChangeEvent.Builder builder, int value) {
        builder.setAudioSampleRate(value);
    }
}
