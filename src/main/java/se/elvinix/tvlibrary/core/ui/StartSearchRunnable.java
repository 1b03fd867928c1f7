/*
 * Starts a global search for one query on the search fragment. It adds a progress fragment over
 * the content area, builds a presenter and a header for each result kind, creates a
 * GlobalSearchTask from them, stores it on the fragment and executes it. Which kinds get a
 * presenter depends on bits of the fragment's type field. The movie and series kinds also need
 * DeviceUtils.hasAnySelectedChannel to return true.
 */
package se.elvinix.tvlibrary.core.ui;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.HeaderItem;

import app.calrarex.MovieCardPresenter;
import app.calrarex.SeriesCardPresenter;
import app.dvr.ProgramCardPresenter;
import app.dvr.RecordingCardPresenter;
import app.ui.BackStackTag;
import app.ui.FragmentTransactionAction;
import app.settings2.DeviceUtils;

import se.elvinix.tvlibrary.core.ui.multiview.ChannelPresenter;

import se.quanotec.sparkle.R;

public final class StartSearchRunnable implements Runnable {
    public final GlobalSearchActivity.GlobalSearchFragment searchFragment;
    public final String query;

    public StartSearchRunnable(GlobalSearchActivity.GlobalSearchFragment globalSearchFragment, String str) {
        this.searchFragment = globalSearchFragment;
        this.query = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        GlobalSearchActivity.GlobalSearchFragment globalSearchFragment = this.searchFragment;
        FragmentActivity activity = globalSearchFragment.getActivity();
        // Nothing runs when the fragment is no longer attached, so no progress fragment is added
        // either.
        if (activity == null) {
            return;
        }
        FragmentManager fragmentManager = globalSearchFragment.getParentFragmentManager();
        // This BackStackTag is the progress fragment that GlobalSearchTask removes when the search
        // ends or is cancelled.
        BackStackTag backStackTag = new BackStackTag(false);
        FragmentTransactionAction.addFragment(fragmentManager, android.R.id.content, backStackTag, null, 1).commit();
        int syncInternal = globalSearchFragment.syncInternal;
        Integer source = globalSearchFragment.source;
        // The type bits are 1 channels, 2 programs, 4 recordings, 8 movies and 16 series. For type
        // 3, only the channel and program presenters are built and the other three are passed as
        // null.
        ChannelPresenter createMultiView = (globalSearchFragment.type & 1) == 1 ? globalSearchFragment.createMultiView(activity, syncInternal) : null;
        String string = activity.getString(R.string.search_channels);
        // Headers are built for all five kinds regardless of the type bits, with ids 0 to 4 in the
        // same order.
        HeaderItem channelsHeader = new HeaderItem(0L, string);
        ProgramCardPresenter programCardPresenter = (globalSearchFragment.type & 2) == 2 ? new ProgramCardPresenter(activity, syncInternal) : null;
        String string2 = activity.getString(R.string.search_programs);
        HeaderItem programsHeader = new HeaderItem(1L, string2);
        RecordingCardPresenter recordingCardPresenter = (globalSearchFragment.type & 4) == 4 ? new RecordingCardPresenter(syncInternal) : null;
        String string3 = activity.getString(R.string.search_recordings);
        HeaderItem recordingsHeader = new HeaderItem(2L, string3);
        MovieCardPresenter movieCardPresenter = ((globalSearchFragment.type & 8) == 8 && DeviceUtils.hasAnySelectedChannel(activity)) ? new MovieCardPresenter(activity) : null;
        String string4 = activity.getString(R.string.search_movies);
        HeaderItem moviesHeader = new HeaderItem(3L, string4);
        SeriesCardPresenter seriesCardPresenter = ((globalSearchFragment.type & 16) == 16 && DeviceUtils.hasAnySelectedChannel(activity)) ? new SeriesCardPresenter(activity) : null;
        String string5 = activity.getString(R.string.search_series);
        HeaderItem seriesHeader = new HeaderItem(4L, string5);
        String[] strArr = {this.query};
        GlobalSearchTask globalSearchTask = new GlobalSearchTask(globalSearchFragment, activity, syncInternal, source, createMultiView, channelsHeader, programCardPresenter, programsHeader, recordingCardPresenter, recordingsHeader, movieCardPresenter, moviesHeader, seriesCardPresenter, seriesHeader, fragmentManager, backStackTag, activity, strArr[0]);
        // The task is placed on the fragment before execute is called on it.
        globalSearchFragment.searchTask = globalSearchTask;
        globalSearchTask.execute(strArr);
    }
}
