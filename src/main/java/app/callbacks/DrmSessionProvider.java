/*
 * Supplies the shared b_2.a value for every media entry. Before that, it dereferences the entry's
 * playback config, which throws NullPointerException when the config is null.
 */
package app.callbacks;

import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;

import java.util.HashMap;

import media.MediaEntry;

public final class DrmSessionProvider implements DrmSessionFactory {
  public final Object lock;
  
  public DrmSessionProvider() {
    lock = new Object();
  }
  
  @Override
  public final androidx.media3.exoplayer.drm.b_2 createSession(MediaEntry mediaEntry) {
    mediaEntry.playbackConfig.getClass();
    mediaEntry.playbackConfig.getClass();
    return androidx.media3.exoplayer.drm.b_2.a;
  }
  
  public static DefaultDrmSessionManager createDrmManager(MediaEntry.DrmConfig drmConfig) {
    new HttpDataSource.c_2();
    drmConfig.getClass();
    new HashMap<>();
    throw null;
  }
}
