package app.playback;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Copies the whole buffer into target on its own thread. Every failure, checked or unchecked, is
 * only logged, so the starter never learns whether the copy worked.
 */
public final class CacheWriter implements Runnable {
    public final PlayerCacheController.DecryptingStream target;
    public final ByteArrayOutputStream buffer;

    public CacheWriter(PlayerCacheController.DecryptingStream target, ByteArrayOutputStream buffer) {
        this.target = target;
        this.buffer = buffer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            this.target.write(this.buffer.toByteArray(), 0, this.buffer.size());
        } catch (IOException e) {
            int chunkSize = PlayerCacheController.chunkSize;
            Log.e("th.k0", "Error while transfering byte to timeshift cache", e);
        } catch (Exception e) {
            int chunkSize = PlayerCacheController.chunkSize;
            Log.e("th.k0", "Unknown error while transfering byte to timeshift cache", e);
        }
    }
}
