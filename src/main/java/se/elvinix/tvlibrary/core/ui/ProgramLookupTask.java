/*
 * A SeriesSyncer tied to one search task: when the base class calls onSyncEnd, it runs
 * searchSeries for its single source id and title, unless that search has been cancelled. The map
 * argument is not read. The latch is counted down whether or not the search ran, so a thread
 * waiting on it is released even after a cancellation.
 */
package se.elvinix.tvlibrary.core.ui;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import se.elvinix.tvlibrary.core.data.SeriesSyncer;

public final class ProgramLookupTask extends SeriesSyncer {
    public final GlobalSearchActivity.GlobalSearchFragment.SearchTask task;
    public final Integer sourceId;
    public final String title;
    public final CountDownLatch latch;

    public ProgramLookupTask(GlobalSearchActivity.GlobalSearchFragment.SearchTask searchTaskBase, FragmentActivity fragmentActivity, Integer num, String str, Integer sourceId, String title, CountDownLatch countDownLatch) {
        super(fragmentActivity, 4, false, num, str, null, null, null);
        this.task = searchTaskBase;
        this.sourceId = sourceId;
        this.title = title;
        this.latch = countDownLatch;
    }

    @Override // se.elvinix.tvlibrary.core.data.SeriesSyncer
    public final void onSyncEnd(HashMap hashMap) {
        GlobalSearchActivity.GlobalSearchFragment.SearchTask searchTaskBase = this.task;
        if (!searchTaskBase.isCancelled()) {
            searchTaskBase.searchSeries(new Integer[]{this.sourceId}, this.title);
        }
        this.latch.countDown();
    }
}
