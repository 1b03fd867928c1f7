package app.callbacks;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import se.elvinix.tvlibrary.core.ui.vod.SeriesFragment;
import se.elvinix.tvlibrary.core.ui.vod.SeriesRowPresenter;
import se.elvinix.tvlibrary.core.ui.vod.SeriesRowSelectionListener;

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
      SeriesFragment.CategoryRowsAdapter.CategoryRow item = (SeriesFragment.CategoryRowsAdapter.CategoryRow) argument;
      SeriesFragment.CategoryRowsAdapter adapter = presenter.adapterOwner;
      // One load task per category row, keyed by the row's category id. Its listener puts the
      // loaded row in place of the placeholder, or drops the row when it stays empty.
      SeriesFragment.VodLoadTask v =
          new SeriesFragment.VodLoadTask(adapter.context, adapter.presenterSelector, adapter.syncInternal, adapter.sourceId,
              item.getId(), adapter.filterCategoryId,
              new SeriesRowSelectionListener(presenter, item));
      // A task already stored under the same key is replaced by the new one.
      adapter.rowAdapters.put(item.getId(), v);
      break;
    }
    }
  }
}
