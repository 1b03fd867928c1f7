/*
 * Carries on scheduling a recording after the storage-location check reports back. onResult stops
 * with a message and a confirmation dialog when there is no location, or with an error when
 * permissions are refused. Otherwise it makes one request on the EpgSource: update an existing
 * schedule, create a series timer, or search programs, each for a channel or a content item. Each
 * request is given a callback object holding the fragment and notifier, and a false return from
 * the source shows an error message at once.
 */
package app.dvr;

import android.content.Context;
import android.content.Intent;

import app.catalog.provider.Channel;
import app.catalog.provider.ContentItem;
import app.catalog.provider.RecordingSchedule;
import app.epg2.EpgSource;
import app.settings.BaseActivity;
import app.settings2.DeviceUtils;
import app.ui.SetupObserver;
import app.tvrating.TvRatingManager;
import se.elvinix.tvlibrary.core.data.ContentHelper;
import se.elvinix.tvlibrary.core.ui.DialogActivity;
import se.elvinix.tvlibrary.core.ui.dvr.ScheduleRecordingActivity;
import se.quanotec.sparkle.R;

import java.util.ArrayList;

/**
 * Holds everything the request needs. A non-null recording takes precedence over the other
 * targets, and channel is tried before program.
 */
public final class StorageCheckCallback implements DeviceUtils.ProgramChecker.ResultCallback {
    public final ScheduleRecordingActivity.ScheduleEditFragment activity;
    public final RecordingSchedule recording;
    public final boolean createSeries;
    public final Channel channel;
    public final ScheduleRecordingActivity.ScheduleEditFragment.Notifier notifier;
    public final String title;
    public final ContentItem program;
    public final EpgSource timerManager;
    public final Long startTime;
    public final Long endTime;
    public final Integer startPadding;
    public final Integer endPadding;
    public final Integer priority;
    public final androidx.fragment.app.FragmentActivity fragmentActivity;

    public StorageCheckCallback(ScheduleRecordingActivity.ScheduleEditFragment scheduleEditFragment, ScheduleRecordingActivity.ScheduleEditFragment.Notifier notifier, androidx.fragment.app.FragmentActivity fragmentActivity, RecordingSchedule recordingSchedule, EpgSource epgSource, Long startTime, Long endTime, Integer startPadding, Integer endPadding, Integer priority, boolean createSeries, Channel channel, String title, ContentItem contentItem) {
        this.activity = scheduleEditFragment;
        this.notifier = notifier;
        this.fragmentActivity = fragmentActivity;
        this.recording = recordingSchedule;
        this.timerManager = epgSource;
        this.startTime = startTime;
        this.endTime = endTime;
        this.startPadding = startPadding;
        this.endPadding = endPadding;
        this.priority = priority;
        this.createSeries = createSeries;
        this.channel = channel;
        this.title = title;
        this.program = contentItem;
    }

    @Override
    public final void onResult(boolean locationAvailable) {
        ScheduleRecordingActivity.ScheduleEditFragment scheduleEditFragment = this.activity;
        ScheduleRecordingActivity.ScheduleEditFragment.Notifier notifier = this.notifier;
        Context context = this.fragmentActivity;
        // Without a storage location no request is made, and the dialog's answer comes back
        // through the fragment's confirmLauncher.
        if (!locationAvailable) {
            notifier.showMessage(scheduleEditFragment.getString(R.string.notification_dvr_error), scheduleEditFragment.getString(R.string.notification_dvr_error_location_unavailable));
            Intent intent = new Intent(context, DialogActivity.class);
            intent.putExtra("dialog_description", context.getString(R.string.dialog_dvr_location_required));
            intent.putExtra("dialog_button_1_text", context.getString(R.string.dialog_dvr_location_required_ok));
            intent.putExtra("dialog_button_1_value", "dialog_result_yes");
            intent.putExtra("dialog_button_2_text", context.getString(R.string.dialog_dvr_location_required_cancel));
            intent.putExtra("dialog_button_2_value", "dialog_result_no");
            scheduleEditFragment.confirmLauncher.launch(intent);
            return;
        }
        // Only a BaseActivity host is asked for permissions; any other context skips this check.
        if (context instanceof BaseActivity && !((BaseActivity) context).requestPermissions(0)) {
            notifier.showMessage(scheduleEditFragment.getString(R.string.notification_timer_error), null);
            return;
        }
        RecordingSchedule recordingSchedule = this.recording;
        EpgSource epgSource = this.timerManager;
        Long startTime = this.startTime;
        Long endTime = this.endTime;
        Integer startPadding = this.startPadding;
        Integer endPadding = this.endPadding;
        Integer priority = this.priority;
        // An existing schedule is updated by its scheduleId with the captured times, paddings and
        // priority. createSeries, channel and title are not consulted.
        if (recordingSchedule != null) {
            // A false return means the source did not take the request, so the error message names
            // the schedule's title. On true this method just returns and leaves the follow-up to
            // the SetupObserver.
            if (!epgSource.requestRecording(recordingSchedule.scheduleId, startTime, endTime, startPadding, endPadding, priority, new SetupObserver(scheduleEditFragment, notifier, recordingSchedule))) {
                notifier.showMessage(scheduleEditFragment.getString(R.string.notification_timer_error), scheduleEditFragment.getString(R.string.notification_timer_error_update, recordingSchedule.title));
                return;
            }
            return;
        }
        boolean createSeries = this.createSeries;
        Channel channel = this.channel;
        String title = this.title;
        ContentItem contentItem = this.program;
        // For a channel series, only the channel id, the title and the times are passed, and the
        // program-specific arguments are null.
        if (createSeries) {
            if (channel != null) {
                if (!epgSource.scheduleRecording(channel.channelId, null, title, null, startTime, endTime, startPadding, endPadding, priority, null, null, null, null, null, new SeriesChannelCallback(scheduleEditFragment, channel, notifier, title))) {
                    notifier.showMessage(scheduleEditFragment.getString(R.string.notification_timer_error), scheduleEditFragment.getString(R.string.notification_timer_error_create, title));
                    return;
                }
                return;
            } else if (contentItem != null) {
                // A program series passes the item's own fields, with sortKey and durationMillis
                // in the time positions; the captured startTime and endTime are not passed in this
                // branch.
                if (!epgSource.scheduleRecording(contentItem.movieId, contentItem.contentId, contentItem.title, contentItem.posterArtUri, contentItem.sortKey, contentItem.durationMillis, startPadding, endPadding, priority, contentItem.genres, contentItem.previewVideoUri, ContentHelper.getChannelDisplayName(scheduleEditFragment.requireActivity(), contentItem), contentItem.startTime, contentItem.endTime, new SeriesProgramCallback(scheduleEditFragment, contentItem, notifier))) {
                    notifier.showMessage(scheduleEditFragment.getString(R.string.notification_timer_error), scheduleEditFragment.getString(R.string.notification_timer_error_create, contentItem.title));
                    return;
                }
                return;
            } else {
                notifier.showMessage(scheduleEditFragment.getString(R.string.notification_timer_error), null);
                return;
            }
        }
        // Single recordings go through searchPrograms, with the same choice of channel before
        // program as above.
        if (channel != null) {
            String channelId = channel.channelId;
            androidx.fragment.app.FragmentActivity hostActivity = scheduleEditFragment.requireActivity();
            TvRatingManager tvRatingManager = TvRatingManager.getInstance();
            ArrayList channelCategoryNames = ContentHelper.getChannelCategoryNames(hostActivity, channel, null);
            tvRatingManager.getClass();
            // When any of the channel's category names is blocked, the blocked rating goes in the
            // argument slot that otherwise holds the channel's display name.
            String blockedRating = TvRatingManager.findBlockedRating(hostActivity, channelCategoryNames);
            if (!epgSource.searchPrograms(channelId, null, title, null, startTime, endTime, null, null, blockedRating == null ? channel.displayName : blockedRating, null, null, null, new ChannelCallback(scheduleEditFragment, channel, notifier, title))) {
                notifier.showMessage(scheduleEditFragment.getString(R.string.notification_timer_error), scheduleEditFragment.getString(R.string.notification_timer_error_create, title));
                return;
            }
            return;
        } else if (contentItem != null) {
            // For a program the captured times are again not passed. The item's description is
            // included, which the series path leaves out.
            if (!epgSource.searchPrograms(contentItem.movieId, contentItem.contentId, contentItem.title, contentItem.posterArtUri, contentItem.sortKey, contentItem.durationMillis, contentItem.genres, contentItem.previewVideoUri, ContentHelper.getChannelDisplayName(scheduleEditFragment.requireActivity(), contentItem), contentItem.description, contentItem.startTime, contentItem.endTime, new ProgramCallback(scheduleEditFragment, contentItem, notifier))) {
                notifier.showMessage(scheduleEditFragment.getString(R.string.notification_timer_error), scheduleEditFragment.getString(R.string.notification_timer_error_create, contentItem.title));
                return;
            }
            return;
        } else {
            notifier.showMessage(scheduleEditFragment.getString(R.string.notification_timer_error), null);
            return;
        }
    }
}
