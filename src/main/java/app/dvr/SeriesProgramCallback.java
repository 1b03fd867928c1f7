package app.dvr;

import app.catalog.provider.ContentItem;
import se.elvinix.tvlibrary.core.ui.dvr.ScheduleRecordingActivity;

/**
 * Result of a recording requested for one program (series rule).
 */
public final class SeriesProgramCallback extends ScheduleSaveCallback {
    public SeriesProgramCallback(ScheduleRecordingActivity.ScheduleEditFragment fragment, ContentItem program, ScheduleRecordingActivity.ScheduleEditFragment.Notifier notifier) {
        super(fragment, notifier, program.title, program.channelId, program.categoryId);
    }
}
