package app.dvr;

import android.media.tv.TvContract;
import android.util.Log;

import app.catalog.provider.RecordingSchedule;
import app.catalog.provider.RecordingTimer;
import app.epg2.ResultCallback;
import app.iptv.model.ProgramEntry;
import app.iptv.model.RecordingEntry;
import se.elvinix.tvlibrary.core.ui.dvr.ScheduleRecordingActivity;
import se.quanotec.sparkle.R;

/**
 * Stores what the source answered for a recording created in ScheduleRecordingActivity: a
 * RecordingEntry (series rule) becomes a schedule row, a ProgramEntry (single timer) a timer
 * row. The notifier then reports success, or the creation error when the source returned nothing.
 */
public abstract class ScheduleSaveCallback implements ResultCallback {
    public final ScheduleRecordingActivity.ScheduleEditFragment fragment;
    public final ScheduleRecordingActivity.ScheduleEditFragment.Notifier notifier;
    public final String title;
    public final Long channelId;
    public final Long sourceId;

    public ScheduleSaveCallback(ScheduleRecordingActivity.ScheduleEditFragment fragment, ScheduleRecordingActivity.ScheduleEditFragment.Notifier notifier, String title, Long channelId, Long sourceId) {
        this.fragment = fragment;
        this.notifier = notifier;
        this.title = title;
        this.channelId = channelId;
        this.sourceId = sourceId;
    }

    @Override
    public final void onResult(Object result) {
        if (fragment.getActivity() == null || fragment.getActivity().isDestroyed() || !fragment.isAdded()) {
            Log.w(ScheduleRecordingActivity.class.getName(), "Activity was destroyed before async task was finished");
            return;
        }
        if (result instanceof RecordingEntry) {
            RecordingEntry entry = (RecordingEntry) result;
            String[] genres = entry.program != null ? entry.program.genres : null;
            fragment.recordingDataManager.insertSchedule(new RecordingSchedule(-1L, entry.id, channelId, sourceId,
                    entry.program != null ? entry.program.title : title,
                    entry.program != null ? entry.program.description : null,
                    entry.program != null ? entry.program.startTime : null,
                    entry.program != null ? entry.program.duration : null,
                    entry.preMargin, entry.postMargin, entry.weekdayMask,
                    genres != null ? TvContract.Programs.Genres.decode(TvContract.Programs.Genres.encode(genres)) : null,
                    entry.program != null ? entry.program.imageUrl : null,
                    entry.program != null ? entry.program.contentRating : null, null, null));
            notifier.onSuccess(null, null);
        } else if (result instanceof ProgramEntry) {
            ProgramEntry entry = (ProgramEntry) result;
            fragment.recordingDataManager.insertTimer(new RecordingTimer(-1L, entry.id, entry.scheduleId, channelId,
                    Boolean.TRUE.equals(entry.enabled) ? 1 : 0, Boolean.TRUE.equals(entry.repeat) ? 1 : 0, sourceId,
                    entry.program != null ? entry.program.programId : null,
                    entry.program != null ? entry.program.title : title,
                    entry.program != null ? entry.program.description : null,
                    entry.program != null ? entry.program.startTime : null,
                    entry.program != null ? entry.program.duration : null,
                    entry.program != null ? entry.program.imageUrl : null,
                    entry.program != null ? entry.program.contentRating : null,
                    entry.program != null ? entry.program.season : null,
                    entry.program != null ? entry.program.episode : null,
                    entry.program != null ? entry.program.episodeTitle : null));
            notifier.onSuccess(null, null);
        } else {
            notifier.showMessage(fragment.getString(R.string.notification_timer_error), fragment.getString(R.string.notification_timer_error_create, title));
        }
    }
}
