/*
 * Runs one cleanup or refresh action on a target, with kind choosing the action. Kind 0 releases a
 * DRM session reference once. Kind 1 releases every queue of a progressive loader. Kind 2 calls
 * the same RTSP helper as ActionRunnable. Kind 3 refreshes a movie grid adapter, and any other
 * kind asks a series load task's callback to refresh.
 */
package app.callbacks;

import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;

import progressive.ProgressiveLoader;

import se.elvinix.tvlibrary.core.ui.vod.MovieBrowseFragment;
import se.elvinix.tvlibrary.core.ui.vod.SeriesFragment;

public final class CleanupRunnable implements Runnable {
  public final int kind;
  public final Object target;
  
  public CleanupRunnable(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }
  
  @Override
  public final void run() {
    switch (kind) {
    case 0: {
      DefaultDrmSessionManager.d_2 reference = (DefaultDrmSessionManager.d_2) target;
      boolean released = reference.u;
      // The flag set below makes the release idempotent: a second run returns before touching the
      // session or the manager's collection.
      if (released) {
        return;
      }
      if (reference.t != null) {
        reference.t.d(reference.s);
      }
      reference.this$0.m.remove(reference);
      reference.u = true;
      break;
    }
    case 1: {
      ProgressiveLoader loader = (ProgressiveLoader) target;
      // Each queue is released with the loader's shared releaseMode before the loader is flagged
      // and onReleased is called.
      for (ProgressiveLoader.Queue queue : loader.queues) {
        queue.release(loader.releaseMode);
      }
      loader.released = true;
      loader.onReleased();
      break;
    }
    case 2: {
      androidx.media3.exoplayer.rtsp.f_2.b((androidx.media3.exoplayer.rtsp.f_2) target);
      break;
    }
    case 3: {
      MovieBrowseFragment.AsyncMovieAdapter adapter =
          ((MovieBrowseFragment.MovieRowsFragment) target).gridAdapter;
      adapter.b(0, adapter.countMovies());
      break;
    }
    default: {
      SeriesFragment.VodLoadTask.LoadCallback callback = ((SeriesFragment.VodLoadTask) target).callback;
      // A task without a callback is left alone.
      if (callback != null) {
        callback.refresh();
      }
      break;
    }
    }
  }
}
