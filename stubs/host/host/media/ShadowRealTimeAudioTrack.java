// Host stand-in for a device's audio output: Robolectric's AudioTrack reports every frame written
// as played at once, so a player's audio clock (and with it live playback) races through the
// buffered media. This shadow plays PCM in real time, as a device does: the playback head moves
// with the wall clock while playing, and writes beyond the track's buffer are refused until the
// head has moved on. It keeps the host's one clock (SystemClock), as a device's audio keeps the
// device's: with two players (multiview) the tile with audio keeps pace with the muted one.
// Registered in robolectric.properties.
package host.media;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowRealTimeAudioTrack extends ShadowAudioTrack {
    @RealObject AudioTrack track;
    private long written;
    private long playedBefore;
    private long playingSince = -1;

    private long played() {
        long now = playingSince < 0 ? 0 : (SystemClock.elapsedRealtimeNanos() - playingSince) * track.getSampleRate() / 1_000_000_000L;
        return Math.min(written, playedBefore + now);
    }

    private int frameSize() {
        int encoding = track.getAudioFormat();
        int bytes = encoding == AudioFormat.ENCODING_PCM_8BIT ? 1 : encoding == AudioFormat.ENCODING_PCM_FLOAT
                || encoding == AudioFormat.ENCODING_PCM_32BIT ? 4 : encoding == AudioFormat.ENCODING_PCM_24BIT_PACKED ? 3 : 2;
        return Math.max(1, bytes * track.getChannelCount());
    }

    /** How many of size bytes fit into the buffer now, in whole frames. */
    private int room(int size) {
        long free = Math.max(0, native_get_buffer_size_frames() - (written - played()));
        return (int) Math.min(size, free * frameSize());
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return (int) played();
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        if (playingSince < 0) {
            playingSince = SystemClock.elapsedRealtimeNanos();
        }
    }

    @Implementation
    protected void native_pause() {
        playedBefore = played();
        playingSince = -1;
    }

    @Implementation
    protected void native_stop() {
        native_pause();
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        written = 0;
        playedBefore = 0;
        playingSince = playingSince < 0 ? -1 : SystemClock.elapsedRealtimeNanos();
    }

    @Implementation
    @Override
    protected int native_write_native_bytes(ByteBuffer buffer, int position, int size, int format, boolean blocking) {
        int result = super.native_write_native_bytes(buffer, position, room(size), format, blocking);
        written += Math.max(0, result) / frameSize();
        return result;
    }

    @Implementation
    @Override
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
        int result = super.native_write_byte(data, offset, room(size), format, blocking);
        written += Math.max(0, result) / frameSize();
        return result;
    }
}
