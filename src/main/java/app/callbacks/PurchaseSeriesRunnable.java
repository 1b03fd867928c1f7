package app.callbacks;



import app.catalog.provider.Series;

import java.util.List;
import java.util.concurrent.Future;

import se.elvinix.tvlibrary.core.data.SeriesSyncer;
import se.elvinix.tvlibrary.core.ui.PurchaseActivity;
import se.elvinix.tvlibrary.core.ui.vod.SeriesFragment;
import se.elvinix.tvlibrary.core.ui.vod.SeriesListCallback;

/**
 * The purchase list update (kind 2) and the series row load (kind 3) of the merged
 * app.callbacks.MultiTaskRunnable (whose other kinds are library code).
 */
public final class PurchaseSeriesRunnable implements Runnable {
  public final int kind;
  public final Object target;
  public final Object argument;
  
  /**
   * The argument order is target, kind, extra, which differs from the sibling runnables where kind
   * comes first.
   */
  public PurchaseSeriesRunnable(Object target, int kind, Object extra) {
    this.kind = kind;
    this.target = target;
    this.argument = extra;
  }
  
  @Override
  public final void run() {
    switch (kind) {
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
      // Nothing happens without a context or when the series is not in the list.
      if (task.context == null) {
        break;
      }
      Integer row = task.indexOf(series);
      if (row == null) {
        break;
      }
      Future<?> pendingLoad = task.pendingLoad;
      if (pendingLoad != null) {
        // The earlier load is cancelled without interrupting it before the replacement is
        // submitted, so at most one load stays pending per task.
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
    }
  }
}
