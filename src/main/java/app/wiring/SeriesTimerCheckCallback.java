package app.wiring;

import android.app.Activity;
import android.util.Log;


import app.catalog.provider.ContentItem;
import app.catalog.provider.RecordingTimer;
import app.settings2.DeviceUtils.ProgramChecker;

import se.elvinix.tvlibrary.core.ui.dvr.DvrDetailsPresenter;
import se.elvinix.tvlibrary.core.ui.dvr.ProgramDetailsPresenter;
import se.elvinix.tvlibrary.core.ui.dvr.AddTimerOptionsClickListener;
import se.elvinix.tvlibrary.core.ui.dvr.AddSeriesTimerOptionsClickListener;
import se.elvinix.tvlibrary.core.ui.dvr.ProgramActivity;
import se.quanotec.sparkle.R;

/**
 * The program details' series-timer check result, kind "ProgramChecker.ResultCallback" of the merged
 * app.wiring.JsonPostTask (whose other role, the callable-function POST, is library code): for
 * onResult() the four untyped fields are the presenter, activity, view holder and timer.
 */
public final class SeriesTimerCheckCallback implements ProgramChecker.ResultCallback {
  public final Object data;
  public final Object provider;
  public final Object timeout;
  public final Object url;

  public SeriesTimerCheckCallback(final Object provider, final Object url, final Object data, final Object timeout) {
    this.provider = provider;
    this.url = url;
    this.data = data;
    this.timeout = timeout;
  }

  @Override
  public void onResult(final boolean available) {
    ProgramDetailsPresenter presenter = (ProgramDetailsPresenter)this.provider;
    Activity activity = (androidx.fragment.app.FragmentActivity)this.url;
    DvrDetailsPresenter.DvrDetailsViewHolder holder = (DvrDetailsPresenter.DvrDetailsViewHolder)this.data;
    ContentItem timer = (ContentItem)this.timeout;
    ProgramActivity.ProgramDetailsFragment fragment = presenter.detailsFragment;
    // If the activity or fragment is gone, the result is only logged and the UI is left untouched.
    if((activity.isDestroyed()) || (!fragment.isAdded())) {
      Log.w("se.elvinix.tvlibrary.core.ui.dvr.ProgramActivity$a", "Activity was destroyed before async task was finished");
    }
    else if(available) {
      RecordingTimer program = fragment.timer;
      // With no program, or a series timer id of 0, the button offers to add a series timer.
      // Otherwise it offers to delete one.
      if((program == null) || (program.isRepeat.intValue() == 0)) {
        holder.action3Button.setText(fragment.getString(R.string.timer_details_add_series));
        holder.action3Button.setOnClickListener(new AddTimerOptionsClickListener(presenter, timer));
      }
      else {
        holder.action3Button.setText(fragment.getString(R.string.timer_details_delete_series));
        holder.action3Button.setOnClickListener(new AddSeriesTimerOptionsClickListener(presenter, timer));
      }

      // 0 is View.VISIBLE. The button is shown only when the check reports available.
      holder.action3Button.setVisibility(0);
    }
  }
}
