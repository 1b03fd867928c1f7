/*
 * Runs one deferred action with a target and an argument, chosen by kind. The actions are: a DRM
 * listener notification, setting a label's text, running a task that reports its failure,
 * registering a series row load task, or submitting a crash report.
 */
package app.callbacks;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import crash.CrashReportClient;

import reports.ReportData;

import se.elvinix.tvlibrary.core.ui.vod.SeriesFragment;
import se.elvinix.tvlibrary.core.ui.vod.SeriesRowPresenter;

import tasks.FutureHolder;

public final class TextRunnable implements Runnable {
  public final int kind;
  public final Object target;
  public final Object argument;
  
  public TextRunnable(Object target, int kind, Object argument) {
    this.kind = kind;
    this.target = target;
    this.argument = argument;
  }
  
  @Override
  public final void run() {
    switch (kind) {
    case 0: {
      androidx.media3.exoplayer.drm.a_2.a_3 eventInfo = (androidx.media3.exoplayer.drm.a_2.a_3) target;
      int i = eventInfo.a;
      androidx.media3.exoplayer.source.i_2.b_2 mediaPeriodId = eventInfo.b;
      ((androidx.media3.exoplayer.drm.a_2) argument).b0(i, mediaPeriodId);
      break;
    }
    case 1: {
      TextView textView = (TextView) target;
      String text = (String) argument;
      textView.setText(text);
      // Null or empty text hides the view with GONE so that it takes no layout space. For example,
      // "" gives GONE and "Live" gives VISIBLE.
      textView.setVisibility(!TextUtils.isEmpty(text) ? View.VISIBLE : View.GONE);
      break;
    }
    case 2: {
      Runnable runnable = (Runnable) target;
      FutureHolder.GuardedRunnable guarded = (FutureHolder.GuardedRunnable) argument;
      try {
        runnable.run();
      } catch (Exception e) {
        guarded.owner.onFailure(e);
        throw e;
      }
      break;
    }
    case 3: {
      SeriesRowPresenter presenter = (SeriesRowPresenter) target;
      SeriesFragment.SeriesAdapter.Item item = (SeriesFragment.SeriesAdapter.Item) argument;
      SeriesFragment.SeriesAdapter adapter = presenter.adapterOwner;
      SeriesFragment.VodLoadTask v =
          new SeriesFragment.VodLoadTask(adapter.context, adapter.source, adapter.category, adapter.layout,
              item.getKey(), adapter.listener,
              new SeriesRowPresenter.SeriesRowSelectionListener(presenter, item));
      // A task already registered under the same key is replaced by the new one.
      adapter.loadTasks.put(item.getKey(), v);
      break;
    }
    default: {
      ((CrashReportClient) target).submit((ReportData) argument);
      break;
    }
    }
  }
}
