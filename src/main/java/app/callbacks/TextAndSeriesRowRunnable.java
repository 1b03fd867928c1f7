package app.callbacks;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import se.elvinix.tvlibrary.core.ui.vod.SeriesFragment;
import se.elvinix.tvlibrary.core.ui.vod.SeriesRowPresenter;

/**
 * The text update (kind 1) and the series row task (kind 3) of the merged app.callbacks.TextRunnable
 * (whose other kinds are library code).
 */
public final class TextAndSeriesRowRunnable implements Runnable {
  public final int kind;
  public final Object target;
  public final Object argument;
  
  public TextAndSeriesRowRunnable(Object target, int kind, Object argument) {
    this.kind = kind;
    this.target = target;
    this.argument = argument;
  }
  
  @Override
  public final void run() {
    switch (kind) {
    case 1: {
      TextView textView = (TextView) target;
      String text = (String) argument;
      textView.setText(text);
      // Null or empty text hides the view with GONE, so it takes no layout space.
      textView.setVisibility(!TextUtils.isEmpty(text) ? View.VISIBLE : View.GONE);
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
      // A task already stored under the same key is replaced by the new one.
      adapter.loadTasks.put(item.getKey(), v);
      break;
    }
    }
  }
}
