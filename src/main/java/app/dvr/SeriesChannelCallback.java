package app.dvr;

import app.catalog.provider.Channel;
import se.elvinix.tvlibrary.core.ui.dvr.ScheduleRecordingActivity;

/**
 * Result of a recording requested for a whole channel (series rule).
 */
public final class SeriesChannelCallback extends ScheduleSaveCallback {
    public SeriesChannelCallback(ScheduleRecordingActivity.ScheduleEditFragment fragment, Channel channel, ScheduleRecordingActivity.ScheduleEditFragment.Notifier notifier, String title) {
        super(fragment, notifier, title, channel.id, channel.sourceId);
    }
}
