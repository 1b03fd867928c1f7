/*
 * Receives the result of a quick-record request and, when a program entry comes back, stores a
 * matching recording timer through the content fragment's repository. The timer combines the
 * returned entry's ids, flags and program metadata with the channel and category of the locally
 * held content item. Whatever the result, the preference that started the request is enabled again
 * on the UI thread.
 */
package app.dvr;

import androidx.preference.Preference;

import app.catalog.provider.ContentItem;
import app.catalog.provider.RecordingTimer;
import app.epg2.ResultCallback;
import app.iptv.model.ProgramEntry;

import se.elvinix.tvlibrary.core.ui.dvr.DvrQuickRecordFragment;

public final class DvrQuickRecordRuleCallback implements ResultCallback {

    public final DvrQuickRecordFragment.DvrQuickRecordContentFragment fragment;
    public final ContentItem program;
    public final Preference preference;

    public DvrQuickRecordRuleCallback(DvrQuickRecordFragment.DvrQuickRecordContentFragment fragment, ContentItem program, Preference preference) {
        this.fragment = fragment;
        this.program = program;
        this.preference = preference;
    }

    @Override
    public final void onResult(Object result) {
        // A null result skips the insert; a result that is not a ProgramEntry throws
        // ClassCastException here.
        ProgramEntry entry = (ProgramEntry) result;
        if (entry != null) {
            Long rowId = -1L;
            String timerId = entry.id;
            String scheduleId = entry.scheduleId;
            Long channelId = program.channelId;
            // Boolean.TRUE.equals maps a null flag to false, so isActive and isRepeatType are 1
            // only for an explicit true.
            int isActive = Boolean.TRUE.equals(entry.enabled) ? 1 : 0;
            int isRepeatType = Boolean.TRUE.equals(entry.repeat) ? 1 : 0;
            Long categoryId = program.categoryId;
            String programId = entry.program.programId;
            String title = entry.program.title;
            String desc = entry.program.description;
            Long start = entry.program.startTime;
            Long duration = entry.program.duration;

            RecordingTimer timer = new RecordingTimer(rowId, timerId, scheduleId, channelId, isActive, isRepeatType, categoryId, programId, title, desc, start, duration, null, null, null, null, null);
            fragment.repository.insertTimer(timer);
        }
        // Runs even when entry is null, so an empty result still re-enables the preference; it
        // goes through runOnUiThread because the preference is a UI object.
        fragment.activity.runOnUiThread(() -> preference.setEnabled(true));
    }
}
