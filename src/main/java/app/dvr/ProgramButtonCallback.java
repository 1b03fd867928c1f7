/*
 * Handles the boolean result of a DeviceUtils.ProgramChecker check by configuring the second
 * action button of a DVR details view holder. It reads the timer held by the presenter's details
 * fragment: an active timer makes the button show the delete label with an
 * AddSeriesTimerClickListener, any other case the add label with an AddTimerClickListener. If the
 * host activity is destroyed or the fragment detached, it only logs a warning.
 */
package app.dvr;

import android.util.Log;

import app.catalog.provider.ContentItem;
import app.catalog.provider.RecordingTimer;
import app.settings2.DeviceUtils;

import se.elvinix.tvlibrary.core.ui.dvr.DvrDetailsPresenter.DvrDetailsViewHolder;
import se.elvinix.tvlibrary.core.ui.dvr.ProgramActivity;
import se.elvinix.tvlibrary.core.ui.dvr.ProgramDetailsPresenter;
import se.elvinix.tvlibrary.core.ui.dvr.AddSeriesTimerClickListener;
import se.elvinix.tvlibrary.core.ui.dvr.AddTimerClickListener;
import se.quanotec.sparkle.R;

public final class ProgramButtonCallback implements DeviceUtils.ProgramChecker.ResultCallback {

    public final ProgramDetailsPresenter activityCallback;
    public final androidx.fragment.app.FragmentActivity fragmentActivity;
    public final DvrDetailsViewHolder viewHolder;
    public final ContentItem program;

    public ProgramButtonCallback(ProgramDetailsPresenter activityCallback, androidx.fragment.app.FragmentActivity fragmentActivity, DvrDetailsViewHolder viewHolder, ContentItem program) {
        this.activityCallback = activityCallback;
        this.fragmentActivity = fragmentActivity;
        this.viewHolder = viewHolder;
        this.program = program;
    }

    @Override
    public final void onResult(boolean hasTimer) {
        ProgramDetailsPresenter callback = activityCallback;
        ProgramActivity.ProgramDetailsFragment pa = callback.detailsFragment;
        // The result arrives after an async check, so this guard avoids calling getString or
        // touching views once the fragment's host is gone.
        if (fragmentActivity.isDestroyed() || !pa.isAdded()) {
            Log.w(ProgramActivity.class.getName() + "$a", "Activity was destroyed before async task was finished");
        } else {
            // A false result changes nothing, leaving the button as it was.
            if (hasTimer) {
                RecordingTimer timer = pa.timer;
                DvrDetailsViewHolder holder = viewHolder;
                ContentItem item = program;
                // isActive is stored as 0 or 1, so any nonzero value counts as active; a null
                // timer falls into the add branch.
                if (timer != null && timer.isActive != 0) {
                    holder.action2Button.setText(pa.getString(R.string.timer_details_delete));
                    holder.action2Button.setOnClickListener(new AddSeriesTimerClickListener(callback, item));
                } else {
                    holder.action2Button.setText(pa.getString(R.string.timer_details_add));
                    holder.action2Button.setOnClickListener(new AddTimerClickListener(callback, item));
                }
                // 0 is View.VISIBLE, so the button is shown only after its text and listener are
                // set.
                holder.action2Button.setVisibility(0);
            }
        }
    }
}
