/*
 * Handles the end of a global search run. On completion or cancellation it removes the progress
 * fragment that was added before the search started. After a completed search it also shows or
 * removes the empty-results view in the search frame, based on the row count. It then clears the
 * fragment's UI handler and schedules a MultiActionTask for this task, activity and query five
 * seconds later.
 */
package se.elvinix.tvlibrary.core.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.HeaderItem;

import app.calrarex.MovieCardPresenter;
import app.calrarex.SeriesCardPresenter;
import app.dvr.ProgramCardPresenter;
import app.dvr.RecordingCardPresenter;
import app.ui.BackStackTag;
import app.ui.MultiActionTask;

import se.elvinix.tvlibrary.core.ui.multiview.ChannelPresenter;

import se.quanotec.sparkle.R;

public final class GlobalSearchTask extends GlobalSearchActivity.GlobalSearchFragment.SearchTask {
    public final GlobalSearchActivity.GlobalSearchFragment searchFragment;
    public final FragmentManager fragmentManager;
    /**
     * The overlay fragment shown while searching; both end paths remove it.
     */
    public final BackStackTag progressFragment;
    /**
     * Kept, together with query, only to build the delayed MultiActionTask.
     */
    public final FragmentActivity activity;
    public final String query;

    public GlobalSearchTask(GlobalSearchActivity.GlobalSearchFragment globalSearchFragment, FragmentActivity fragmentActivity, int syncInternal, Integer source, ChannelPresenter channelPresenter, HeaderItem channelsHeader, ProgramCardPresenter programCardPresenter, HeaderItem programsHeader, RecordingCardPresenter recordingCardPresenter, HeaderItem recordingsHeader, MovieCardPresenter movieCardPresenter, HeaderItem moviesHeader, SeriesCardPresenter seriesCardPresenter, HeaderItem seriesHeader, FragmentManager fragmentManager, BackStackTag backStackTag, FragmentActivity activity, String str) {
        // SearchTask is an inner class of the fragment, so its constructor is called on the
        // fragment instance with the qualified super form. The presenters and headers are passed
        // through unchanged.
        globalSearchFragment.super(fragmentActivity, syncInternal, source, channelPresenter, channelsHeader, programCardPresenter, programsHeader, recordingCardPresenter, recordingsHeader, movieCardPresenter, moviesHeader, seriesCardPresenter, seriesHeader);
        this.searchFragment = globalSearchFragment;
        this.fragmentManager = fragmentManager;
        this.progressFragment = backStackTag;
        this.activity = activity;
        this.query = str;
    }

    @Override // se.elvinix.tvlibrary.core.ui.GlobalSearchActivity.GlobalSearchFragment.SearchTask
    public final void onCancelled(Void result) {
        androidx.fragment.app.FragmentTransaction transaction = this.fragmentManager.beginTransaction();
        transaction.remove(this.progressFragment);
        // commitAllowingStateLoss lets the removal go through even after the host's state has been
        // saved, where commit would throw.
        transaction.commitAllowingStateLoss();
        super.onCancelled(result);
    }

    @Override // se.elvinix.tvlibrary.core.ui.GlobalSearchActivity.GlobalSearchFragment.SearchTask
    public final void onPostExecute(Void result) {
        GlobalSearchActivity.GlobalSearchFragment globalSearchFragment = this.searchFragment;
        Handler uiHandler = globalSearchFragment.uiHandler;
        // The removal comes first, so the progress fragment goes away even when the search
        // fragment has since been detached.
        androidx.fragment.app.FragmentTransaction transaction = this.fragmentManager.beginTransaction();
        transaction.remove(this.progressFragment);
        transaction.commitAllowingStateLoss();
        Activity hostActivity = globalSearchFragment.getActivity();
        // A detached fragment gives null here; the empty-view handling is then skipped, but the
        // handler work below still runs.
        if (hostActivity != null) {
            View findViewById = hostActivity.findViewById(R.id.lb_search_frame);
            if (findViewById instanceof ViewGroup) {
                // Show the empty view when there are no results, otherwise remove it
                if (globalSearchFragment.rowsAdapter.size() == 0) {
                    ViewGroup viewGroup = (ViewGroup) findViewById;
                    // Checking for the container id keeps a later search with no results from
                    // inflating a second empty view.
                    if (viewGroup.findViewById(R.id.global_search_empty_container) == null) {
                        LayoutInflater emptyInflater = globalSearchFragment.emptyInflater;
                        // The inflater is fetched once and cached on the fragment for later
                        // searches.
                        if (emptyInflater == null) {
                            emptyInflater = globalSearchFragment.getLayoutInflater();
                            globalSearchFragment.emptyInflater = emptyInflater;
                        }
                        emptyInflater.inflate(R.layout.global_search_empty, viewGroup, true);
                    }
                } else {
                    ViewGroup viewGroup2 = (ViewGroup) findViewById;
                    View emptyContainer = viewGroup2.findViewById(R.id.global_search_empty_container);
                    if (emptyContainer != null) {
                        viewGroup2.removeView(emptyContainer);
                    }
                }
            }
        }
        // Passing null removes every pending callback and message on this handler, so nothing
        // posted to it earlier still runs.
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler.postDelayed(new MultiActionTask(this, this.activity, this.query, 0), 5000L);
    }
}
