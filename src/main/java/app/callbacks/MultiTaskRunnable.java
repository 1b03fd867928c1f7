/*
 * Runs one deferred task on a target with a single argument, with kind choosing the task. The
 * tasks are: acquiring a DRM session for a reference, removing an operation from a controller's
 * two collections, passing purchases to a billing fragment, restarting a series sync, and
 * forwarding video info or a text string to media listeners.
 */
package app.callbacks;

import android.os.Looper;

import androidx.fragment.app.b1_2;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;

import app.catalog.provider.Series;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;

import media.TrackFormat;
import media.VideoInfo;

import se.elvinix.tvlibrary.core.data.SeriesSyncer;
import se.elvinix.tvlibrary.core.ui.PurchaseActivity;
import se.elvinix.tvlibrary.core.ui.vod.SeriesFragment;
import se.elvinix.tvlibrary.core.ui.vod.SeriesListCallback;

public final class MultiTaskRunnable implements Runnable {
  public final int kind;
  public final Object target;
  public final Object argument;
  
  public MultiTaskRunnable(Object target, int kind, Object extra) {
    this.kind = kind;
    this.target = target;
    this.argument = extra;
  }
  
  @Override
  public final void run() {
    switch (kind) {
    case 0: {
      DefaultDrmSessionManager.d_2 d = (DefaultDrmSessionManager.d_2) target;
      TrackFormat format = (TrackFormat) (argument);
      DefaultDrmSessionManager defaultDrmSessionManager = d.this$0;
      if (defaultDrmSessionManager.o != 0
          && !d.u) {
        Looper looper = defaultDrmSessionManager.s;
        // Throws NullPointerException if the manager's looper was never set, before any session is
        // created.
        Objects.requireNonNull(looper);
        d.t =
            defaultDrmSessionManager.f(looper,
                d.s, format, false);
        // CleanupRunnable kind 0 removes the reference from this same collection when it releases
        // it.
        defaultDrmSessionManager.m.add(d);
      }
      break;
    }
    case 1: {
      b1_2 controller = (b1_2) target;
      b1_2.a_2 operation = (b1_2.a_2) argument;
      controller.b.remove(operation);
      controller.c.remove(operation);
      break;
    }
    case 2: {
      PurchaseActivity.PurchaseFragment.BillingListener listener =
          (PurchaseActivity.PurchaseFragment.BillingListener) target;
      List list = (List) argument;
      listener.owner.updatePurchases(list);
      break;
    }
    case 3: {
      SeriesFragment.VodLoadTask vodLoadTask = (SeriesFragment.VodLoadTask) target;
      Series series = (Series) argument;
      SeriesFragment.VodLoadTask task = vodLoadTask;
      // A task without a context, or a series that is not in its list, is ignored.
      if (task.context == null) {
        break;
      }
      Integer row = task.indexOfSeries(series);
      if (row == null) {
        break;
      }
      // cancel(false) lets a sync that is already running finish. The new Future replaces the old
      // one, so each task tracks one pending load.
      Future<?> pendingLoad = task.pendingLoad;
      if (pendingLoad != null) {
        pendingLoad.cancel(false);
      }
      task.pendingLoad = SeriesSyncer.submitSync(task.context,
          series.id, new
            SeriesListCallback(
              task, row,
              series)
          , false);
      break;
    }
    case 4: {
      androidx.media3.exoplayer.video.b_2.a_2 dispatcher = (androidx.media3.exoplayer.video.b_2.a_2) target;
      VideoInfo videoInfo = (VideoInfo) argument;
      dispatcher.this$0.i.b(videoInfo);
      break;
    }
    // Every kind above 4 forwards the text to the audio dispatcher's b listener.
    default: {
      androidx.media3.exoplayer.audio.b_2.a_2 dispatcher = (androidx.media3.exoplayer.audio.b_2.a_2) target;
      String text = (String) argument;
      androidx.media3.exoplayer.audio.b_2 listener = dispatcher.b;
      listener.m(text);
      break;
    }
    }
  }
}
