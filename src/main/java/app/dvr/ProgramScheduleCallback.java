/*
 * Handles the result of a request that returns a program entry for a timer. While the host is
 * alive it removes the given fragment, and if an entry arrived it resolves the entry's channel id
 * within the request's provider to a local channel. For a found channel it stores a recording
 * timer, keeps that timer on the details fragment and posts ProgramScheduleDelayedRunnable to the
 * main looper. Unlike the quick-record path, the timer's channel comes from this lookup and not
 * from the content item, while the category still comes from the content item.
 */
package app.dvr;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.catalog.provider.Channel;
import app.catalog.provider.ContentItem;
import app.catalog.provider.RecordingTimer;
import app.catalog.provider.TvRepository;
import app.epg2.EpgSource;
import app.epg2.ResultCallback;
import app.iptv.model.Program;
import app.iptv.model.ProgramEntry;
import app.ui.BackStackTag;

import se.elvinix.tvlibrary.core.ui.dvr.ProgramActivity;
import se.elvinix.tvlibrary.core.ui.dvr.ProgramScheduleDelayedRunnable;

public final class ProgramScheduleCallback implements ResultCallback {

    public final ProgramActivity.ProgramDetailsFragment activity;
    public final androidx.fragment.app.FragmentActivity fragmentActivity;
    public final androidx.fragment.app.FragmentManager fragmentManager;
    public final BackStackTag fragment;
    public final EpgSource request;
    public final ContentItem program;

    public ProgramScheduleCallback(ProgramActivity.ProgramDetailsFragment activity, androidx.fragment.app.FragmentActivity fragmentActivity, androidx.fragment.app.FragmentManager fragmentManager, BackStackTag fragment, EpgSource request, ContentItem program) {
        this.activity = activity;
        this.fragmentActivity = fragmentActivity;
        this.fragmentManager = fragmentManager;
        this.fragment = fragment;
        this.request = request;
        this.program = program;
    }

    @Override
    public final void onResult(Object result) {
        ProgramEntry entry = (ProgramEntry) result;
        // A destroyed activity or detached fragment leaves the given fragment in place and stores
        // nothing.
        if (fragmentActivity.isDestroyed() || !activity.isAdded()) {
            Log.w(ProgramActivity.class.getName() + "$a", "Activity was destroyed before async task was finished");
        } else {
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(fragment);
            transaction.commitAllowingStateLoss();
            if (entry != null) {
                Program p = entry.program;
                TvRepository repository = activity.repository;
                // If no local channel matches the entry's channel and provider, nothing is stored
                // and the fragment's timer stays unchanged.
                Channel channel = repository.findChannelInfo(entry.channelId, request.providerId);
                if (channel != null) {
                    Long rowId = -1L;
                    String timerId = entry.id;
                    String scheduleId = entry.scheduleId;
                    Long cid = channel.id;
                    // Boolean.TRUE.equals maps a null flag to false, so only an explicit true
                    // gives 1.
                    int isActive = Boolean.TRUE.equals(entry.enabled) ? 1 : 0;
                    int isRepeatType = Boolean.TRUE.equals(entry.repeat) ? 1 : 0;
                    Long categoryId = program.categoryId;
                    String programId = p.programId;
                    String title = p.title;
                    String desc = p.description;
                    Long start = p.startTime;
                    Long duration = p.duration;
                    RecordingTimer timer = new RecordingTimer(rowId, timerId, scheduleId, cid, isActive, isRepeatType, categoryId, programId, title, desc, start, duration, null, null, null, null, null);
                    repository.insertTimer(timer);
                    // ProgramButtonCallback reads this field, with a nonzero isActive selecting
                    // the delete label over the add label.
                    activity.timer = timer;
                    new Handler(Looper.getMainLooper()).post(new ProgramScheduleDelayedRunnable(activity, program));
                }
            }
        }
    }
}
