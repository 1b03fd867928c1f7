/*
 * Handles the result of a request that returns a recording entry for a program. If the hosting
 * activity is destroyed or the details fragment detached, it only logs a warning. Otherwise it
 * removes the given fragment and, when an entry arrived, stores a recording schedule built from
 * the entry and the local content item, broadcasts a DVR-sync start to TaskReceiver, and posts
 * ProgramScheduleRunnable to the main looper.
 */
package app.dvr;

import android.content.Intent;
import android.media.tv.TvContract;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.catalog.provider.ContentItem;
import app.catalog.provider.RecordingSchedule;
import app.epg2.ResultCallback;
import app.iptv.model.RecordingEntry;
import app.ui.BackStackTag;

import se.elvinix.tvlibrary.core.data.TaskReceiver;
import se.elvinix.tvlibrary.core.ui.dvr.ProgramActivity;
import se.elvinix.tvlibrary.core.ui.dvr.ProgramScheduleRunnable;

public final class ProgramRecordCallback implements ResultCallback {

    public final ProgramActivity.ProgramDetailsFragment activity;
    public final androidx.fragment.app.FragmentActivity fragmentActivity;
    public final androidx.fragment.app.FragmentManager fragmentManager;
    public final BackStackTag fragment;
    public final ContentItem program;

    public ProgramRecordCallback(ProgramActivity.ProgramDetailsFragment activity, androidx.fragment.app.FragmentActivity fragmentActivity, androidx.fragment.app.FragmentManager fragmentManager, BackStackTag fragment, ContentItem program) {
        this.activity = activity;
        this.fragmentActivity = fragmentActivity;
        this.fragmentManager = fragmentManager;
        this.fragment = fragment;
        this.program = program;
    }

    @Override
    public final void onResult(Object result) {
        RecordingEntry entry = (RecordingEntry) result;
        androidx.fragment.app.FragmentActivity fa = fragmentActivity;
        ProgramActivity.ProgramDetailsFragment pa = activity;
        if (fa.isDestroyed() || !pa.isAdded()) {
            Log.w(ProgramActivity.class.getName() + "$a", "Activity was destroyed before async task was finished");
        } else {
            // The fragment is removed even when entry is null, so an empty result still dismisses
            // it; commitAllowingStateLoss avoids an exception when the activity state has already
            // been saved.
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(fragment);
            transaction.commitAllowingStateLoss();

            if (entry != null) {
                String[] genres = entry.program.genres;
                // Genres are encoded with TvContract and decoded again before being stored; a null
                // genres array stays null throughout.
                String encodedGenres = genres != null ? TvContract.Programs.Genres.encode(genres) : null;
                // -1 is passed as the row id; id, title, description, timing, margins and weekday
                // mask come from the entry, while channel and category come from the local content
                // item.
                RecordingSchedule schedule = new RecordingSchedule(
                        -1L,
                        entry.id,
                        program.channelId,
                        program.categoryId,
                        entry.program.title,
                        entry.program.description,
                        entry.program.startTime,
                        entry.program.duration,
                        entry.preMargin,
                        entry.postMargin,
                        entry.weekdayMask,
                        encodedGenres != null ? TvContract.Programs.Genres.decode(encodedGenres) : null,
                        entry.program.imageUrl,
                        entry.program.contentRating,
                        null,
                        null);

                pa.repository.insertSchedule(schedule);

                Intent intent = new Intent(fa, TaskReceiver.class);
                // The sync flag comes from the details fragment, and sync_override_start is 0.
                intent.putExtra("sync_internal", pa.syncInternal);
                intent.putExtra("sync_override_start", 0);
                intent.setAction("se.elvinix.intent.TASK_START_DVR_SYNC");

                fa.sendBroadcast(intent);
                // Posted to the main looper so the runnable runs on the UI thread whichever thread
                // delivered this result.
                new Handler(Looper.getMainLooper()).post(new ProgramScheduleRunnable(pa, program));
            }
        }
    }
}
