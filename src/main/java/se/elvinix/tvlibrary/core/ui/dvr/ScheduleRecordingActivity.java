/*
 * Shows a leanback guided-step form for creating or editing a DVR recording schedule, hosted in an
 * overlay activity that passes its launch extras to the form as fragment arguments. The form keeps
 * all of its state in actions with fixed numeric ids, which hold descriptions, intents, selected
 * indexes and hour/minute fields. Existing schedules and preset channels are loaded into those
 * actions when the form is created. Picking a channel or a program goes through a search screen,
 * and the result is written back into the same actions. Pressing the add or update button reads
 * the actions back into times, margins and a weekday mask, then runs an asynchronous program check
 * behind a progress screen. The check reports back through a listener that removes the progress
 * screen, shows messages and, on success, starts a DVR sync and closes the screen.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.GuidedAction;

import app.catalog.provider.Channel;
import app.catalog.provider.ContentItem;
import app.catalog.provider.RecordingSchedule;
import app.catalog.provider.TvRepository;
import app.db.ChannelContract;
import app.epg2.EpgSource;
import app.settings.KeyNavigationActivity;
import app.settings.TvSettings;
import app.sourcefactory.ChannelKind;
import app.dvr.CallbackDispatcher;
import app.dvr.StorageCheckCallback;
import app.ui.BackStackTag;
import app.ui.FragmentTransactionAction;
import app.ui.GridPresenterWithBuilder;
import app.ui.GuidedSettingsFragment;
import app.settings2.DeviceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import se.elvinix.tvlibrary.core.data.TaskReceiver;
import se.elvinix.tvlibrary.core.ui.ChoiceAction;
import se.elvinix.tvlibrary.core.ui.GlobalSearchActivity;
import se.elvinix.tvlibrary.core.ui.TextAction;
import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.R;

public class ScheduleRecordingActivity extends KeyNavigationActivity {
    /**
     * Log tag for the warning written when a save result arrives after the screen has gone.
     */
    private final static String TAG = "se.elvinix.tvlibrary.core.ui.dvr.ScheduleRecordingActivity";

    public static final int NONE = 0;

    /**
     * Form fragment in which every field is a GuidedAction found by id: 0 program, 1 channel, 2
     * name, 3 date, 4 recurring, 5 start time, 6 stop time, 7 start margin, 8 stop margin and 9
     * weekdays. The buttons are 100 (add or update) and 101 (cancel). The save handler reads the
     * values back from these same actions, so any change to an id must be made everywhere the id
     * is used.
     */
    public static class ScheduleEditFragment extends GuidedSettingsFragment {
        /** Reports how saving a schedule ended; the DVR callbacks call it. */
        public interface Notifier {
            /**
             * Called when a save ends without success, or when no recording source can be found.
             */
            void showMessage(String messageTitle, String messageDescription);

            /**
             * Called after a successful save; a null title and a null description together mean no
             * message is shown.
             */
            void onSuccess(String messageTitle, String messageDescription);
        }

        /**
         * Sync slot from the arguments, passed on to the search screen, the purchase check and the
         * sync broadcast.
         */
        public int syncInternal;
        /**
         * Created in onCreate, before any channel intent is applied, because applyProgramIntent
         * and the search result handler query through it.
         */
        public TvRepository recordingDataManager;
        /**
         * Day choices keyed by local midnight and built in onCreateActions. The date action's
         * selectedIndex is used to index both keySet and values, so those two must list their
         * entries in the same order.
         */
        public LongStringMap dayOptions;
        /**
         * Id of the last clicked action that has sub-actions, so that a later sub-action click can
         * find its parent.
         */
        public long lastSelectedActionId;

        public ScheduleEditFragment() {
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            // Missing arguments read as 0. A schedule id of 0 means a new schedule, and a channel
            // id of 0 means no preset channel.
            syncInternal = getArguments().getInt("sync_internal");

            long id = getArguments().getLong("schedule_id", 0);
            long channelId = getArguments().getLong("channel_id", 0);
            // The actions are created inside super.onCreate through onCreateActions, so the
            // lookups by id below only find them after this call.
            super.onCreate(savedInstanceState);

            recordingDataManager = new TvRepository(requireActivity());
            // Edit mode fills the form from the stored schedule and locks the fields that identify
            // it (program, channel, name and recurring).
            if (id > 0) {
                RecordingSchedule schedule = recordingDataManager.getSchedule(id);
                if (schedule == null) {
                    // The schedule no longer exists, so the screen is closed. The channel preset
                    // check at the end of this method still runs.
                    requireActivity().finish();
                } else {
                    String title = schedule.title;
                    Integer postMargin = schedule.postMargin;
                    Integer preMargin = schedule.preMargin;
                    Long duration = schedule.duration;
                    Long startTime = schedule.startTime;
                    Long channelId2 = schedule.channelId;
                    Channel channel = null;
                    if (channelId2 != null) {
                        channel = recordingDataManager.getChannelInfoById(channelId2);
                    }

                    GuidedAction channelAction = findActionById(1);
                    if (channelAction != null) {
                        if (channel != null) {
                            Long channelId3 = channel.id;

                            TvSettings settings = new TvSettings(requireActivity());
                            // The channel name is shown after the display-name filter and name
                            // pattern stored for that channel id are applied.
                            channelAction.setDescription(
                                    DeviceUtils.extractByPattern(
                                            channel.displayName,
                                            settings.getChannelDisplayNameFilter(channelId3.intValue()),
                                            settings.getChannelNamePattern(channelId3.intValue()),
                                            null));
                        }
                        // The channel of an existing schedule can't be changed. Because it is
                        // disabled, saving sends no channel object.
                        channelAction.setEnabled(false);
                        notifyActionChanged(findActionPositionById(channelAction.getId()));
                    }

                    GuidedAction programAction = findActionById(0);
                    if (programAction != null) {
                        programAction.setDescription(title);
                        programAction.setEnabled(false);
                        notifyActionChanged(findActionPositionById(programAction.getId()));
                    }

                    GuidedAction nameAction = findActionById(2);
                    if (nameAction != null) {
                        nameAction.setDescription(title);
                        nameAction.setEditDescription(title);
                        nameAction.setEnabled(false);
                        notifyActionChanged(findActionPositionById(nameAction.getId()));
                    }

                    // The item under id 5 is always a GridPresenterWithBuilder, because
                    // onCreateActions adds one under that id, so the cast holds.
                    GridPresenterWithBuilder startTimeAction = (GridPresenterWithBuilder) findActionById(5);
                    if (startTimeAction != null) {
                        if (startTime != null) {
                            Calendar dateTime = Calendar.getInstance();
                            dateTime.setTimeInMillis(startTime);
                            startTimeAction.setDescription(DeviceUtils.formatTime(requireActivity(), dateTime.getTimeInMillis()));
                            // On the item, rightPadding holds the hour and leftPadding holds the
                            // minute. The save handler reads them the same way.
                            startTimeAction.rightPadding = dateTime.get(Calendar.HOUR_OF_DAY);
                            startTimeAction.leftPadding = dateTime.get(Calendar.MINUTE);
                        } else {
                            startTimeAction.setDescription(getString(R.string.schedule_edit_start_time_any));
                        }
                        // A schedule without a start time shows the "any" text and is disabled, so
                        // saving sends a null start time.
                        startTimeAction.setEnabled(startTime != null);
                        notifyActionChanged(findActionPositionById(startTimeAction.getId()));
                    }

                    GridPresenterWithBuilder stopTimeAction = (GridPresenterWithBuilder) findActionById(6);
                    if (stopTimeAction != null) {
                        if ((startTime != null) && (duration != null)) {
                            Calendar dateTime = Calendar.getInstance();
                            // The stop time is the start plus the duration. For example, a start
                            // of 20:00 with a duration of 5400000 ms gives 21:30.
                            dateTime.setTimeInMillis(startTime + duration);
                            stopTimeAction.setDescription(DeviceUtils.formatTime(requireActivity(), dateTime.getTimeInMillis()));
                            stopTimeAction.rightPadding = dateTime.get(Calendar.HOUR_OF_DAY);
                            stopTimeAction.leftPadding = dateTime.get(Calendar.MINUTE);
                        } else {
                            stopTimeAction.setDescription(getString(R.string.schedule_edit_stop_time_any));
                        }
                        // The stop time is editable only when both start and duration are known.
                        // This keeps stop enabled only when start is enabled, which the save
                        // handler's comparison relies on.
                        stopTimeAction.setEnabled((startTime != null) && (duration != null));
                        notifyActionChanged(findActionPositionById(stopTimeAction.getId()));
                    }

                    GuidedAction recurringAction = findActionById(4);
                    if (recurringAction != null) {
                        // Edited schedules are always shown as recurring, and the flag can't be
                        // switched off here.
                        recurringAction.setChecked(true);
                        recurringAction.setEnabled(false);
                        notifyActionChanged(findActionPositionById(recurringAction.getId()));
                    }

                    ChoiceAction startRecordingAction = (ChoiceAction) findActionById(7);
                    if (startRecordingAction != null) {
                        int typeIndex = -1;
                        if (preMargin != null) {
                            // The stored margin is matched by its string form against the values
                            // array. The items array at the same index supplies the label, so the
                            // two arrays must stay parallel.
                            typeIndex = Arrays.asList(getResources().getStringArray(R.array.setup_input_settings_dvr_recording_start_time_values)).indexOf(preMargin.toString());
                        }
                        if (typeIndex >= 0) {
                            startRecordingAction.setDescription(getResources().getStringArray(R.array.setup_input_settings_dvr_recording_start_time_items)[typeIndex]);
                        } else if (preMargin != null) {
                            // A margin with no listed value is shown in minutes, truncated by
                            // toMinutes. For example, 90000 ms is shown as 1. selectedIndex stays
                            // -1, so saving without a new pick sends no margin.
                            startRecordingAction.setDescription(getString(R.string.schedule_edit_start_recording_description, TimeUnit.MILLISECONDS.toMinutes(preMargin)));
                        } else {
                            startRecordingAction.setDescription(getString(R.string.schedule_edit_start_recording_default));
                        }
                        startRecordingAction.selectedIndex = typeIndex;
                        startRecordingAction.setEnabled(true);
                        notifyActionChanged(findActionPositionById(startRecordingAction.getId()));
                    }

                    ChoiceAction stopRecordingAction = (ChoiceAction) findActionById(8);
                    if (stopRecordingAction != null) {
                        int typeIndex = -1;
                        if (postMargin != null) {
                            typeIndex = Arrays.asList(getResources().getStringArray(R.array.setup_input_settings_dvr_recording_stop_time_values)).indexOf(postMargin.toString());
                        }
                        if (typeIndex >= 0) {
                            stopRecordingAction.setDescription(getResources().getStringArray(R.array.setup_input_settings_dvr_recording_stop_time_items)[typeIndex]);
                        } else if (postMargin != null) {
                            stopRecordingAction.setDescription(getString(R.string.schedule_edit_stop_recording_description, TimeUnit.MILLISECONDS.toMinutes(postMargin)));
                        } else {
                            stopRecordingAction.setDescription(getString(R.string.schedule_edit_stop_recording_default));
                        }
                        stopRecordingAction.selectedIndex = typeIndex;
                        stopRecordingAction.setEnabled(true);
                        notifyActionChanged(findActionPositionById(stopRecordingAction.getId()));
                    }

                    GuidedAction weekdaysAction = findActionById(9);
                    if (weekdaysAction != null) {
                        for (GuidedAction subAction : weekdaysAction.getSubActions()) {
                            Integer weekdayMask = schedule.weekdayMask;
                            // Each weekday sub-action's id is its bit, so a bitwise AND tests the
                            // stored mask. The "all" entry has id 0 and is therefore never checked
                            // from a mask.
                            subAction.setChecked(weekdayMask != null && (weekdayMask & subAction.getId()) != 0L);
                            notifyActionChanged(findActionPositionById(subAction.getId()));
                        }
                        // The summary is rebuilt after the checks are set. If no day matched, it
                        // shows the "all" entry's title.
                        weekdaysAction.setDescription(buildWeekdaysSummary(weekdaysAction.getSubActions()));
                        weekdaysAction.setEnabled(true);
                        notifyActionChanged(findActionPositionById(weekdaysAction.getId()));
                    }

                    // In edit mode the add button becomes an update button and is enabled straight
                    // away, since the schedule already names its channel.
                    GuidedAction button = findButtonActionById(100);
                    if (button != null) {
                        button.setTitle(getString(R.string.setup_button_update));
                        button.setEnabled(true);
                        notifyButtonActionChanged(findButtonActionPositionById(button.getId()));
                    }
                }
            }

            // A preset channel is applied as if it had been picked in the search screen. It runs
            // after the edit-mode fill, so when both ids are given its setEditFieldsEnabled(true)
            // re-enables the name and time fields.
            if (channelId > 0L) {
                Uri uri = ContentUris.withAppendedId(ChannelContract.CONTENT_URI, channelId);
                applyProgramIntent(new Intent("android.intent.action.VIEW", uri));
            }
        }

        // Maps a calendar weekday to its bit in the recurrence mask (Monday is the lowest bit).
        public static int toWeekdayFlag(Calendar day) {
            // Example: a Calendar set to a Wednesday returns 0b0000100 (4), so Monday plus
            // Wednesday gives the mask 5.
            switch (day.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.MONDAY:
                    return 0b0000001;
                case Calendar.TUESDAY:
                    return 0b0000010;
                case Calendar.WEDNESDAY:
                    return 0b0000100;
                case Calendar.THURSDAY:
                    return 0b0001000;
                case Calendar.FRIDAY:
                    return 0b0010000;
                case Calendar.SATURDAY:
                    return 0b0100000;
                case Calendar.SUNDAY:
                    return 0b1000000;
                default:
                    throw new IllegalArgumentException("Weekday does not exist?");
            }
        }

        // Joins the checked titles; falls back to the first action's title when none is checked.
        public static String buildWeekdaysSummary(List<GuidedAction> actions) {
            List<String> selections = new ArrayList<>();
            for (GuidedAction action : actions) {
                if (action.isChecked()) {
                    selections.add(action.getTitle().toString());
                }
            }
            if (selections.size() == 0) {
                // The first entry is always the "all" item in this form, because onCreateActions
                // adds it before the seven days.
                return actions.get(0).getTitle().toString();
            } else {
                return TextUtils.join(", ", selections);
            }
        }

        @Override
        public final void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            // Program (0) and channel (1) open the search screen when clicked. Their descriptions
            // show the current pick.
            GuidedAction.Builder programAction = new GuidedAction.Builder(requireActivity());
            programAction.id(0);
            programAction.title(R.string.schedule_edit_program);
            programAction.description(getString(R.string.schedule_edit_program_description));
            programAction.enabled(true);
            actions.add(programAction.build());

            GuidedAction.Builder channelAction = new GuidedAction.Builder(requireActivity());
            channelAction.id(1);
            channelAction.title(R.string.schedule_edit_channel);
            channelAction.description(getString(R.string.schedule_edit_channel_description));
            channelAction.enabled(true);
            actions.add(channelAction.build());

            // The name is typed in place; its description is read back as the schedule title on
            // save.
            TextAction.TextActionBuilder nameAction = new TextAction.TextActionBuilder(requireActivity());
            nameAction.id(2);
            nameAction.title(R.string.schedule_edit_name);
            nameAction.description(getString(R.string.schedule_edit_name_description));
            nameAction.editDescription(getString(R.string.schedule_edit_name_description));
            nameAction.focusable(true);
            nameAction.editInputType(InputType.TYPE_CLASS_TEXT);
            nameAction.enabled(true);
            actions.add(nameAction.build());

            // Local midnight today, used as the first day option.
            Calendar startDate = Calendar.getInstance();
            startDate.set(Calendar.HOUR_OF_DAY, 0);
            startDate.clear(Calendar.MINUTE);
            startDate.clear(Calendar.SECOND);
            startDate.clear(Calendar.MILLISECOND);

            // The next full hour, used as the default start. For example, at 14:20 adding one hour
            // gives 15:20, and clearing the minutes gives 15:00.
            Calendar defaultDate = Calendar.getInstance();
            defaultDate.add(Calendar.HOUR_OF_DAY, 1);
            defaultDate.clear(Calendar.MINUTE);
            defaultDate.clear(Calendar.SECOND);
            defaultDate.clear(Calendar.MILLISECOND);

            dayOptions = new LongStringMap();

            // Fourteen options are created: today, tomorrow, and twelve more days labelled by day
            // and month. Each key is that day's midnight.
            dayOptions.put(startDate.getTimeInMillis(), getString(R.string.schedule_timers_time_today));
            startDate.add(Calendar.DATE, 1);
            dayOptions.put(startDate.getTimeInMillis(), getString(R.string.schedule_timers_time_tomorrow));
            for (int i = 2; i < 14; ++i) {
                startDate.add(Calendar.DATE, 1);
                dayOptions.put(startDate.getTimeInMillis(), DeviceUtils.formatDayMonth(startDate.getTimeInMillis()));
            }

            // The date choice exists only for new schedules. In edit mode findActionById(3)
            // returns null, and saving falls back to today's midnight.
            if (getArguments().getLong("schedule_id", 0) == 0L) {
                // If the next full hour falls on the next day, tomorrow is preselected. For
                // example, at 23:30 the default start is 00:00, so index 1 is chosen.
                int defaultIndex = defaultDate.get(Calendar.DATE) != Calendar.getInstance().get(Calendar.DATE) ? 1 : 0;

                ChoiceAction.ChoiceActionBuilder dateAction = new ChoiceAction.ChoiceActionBuilder(requireActivity());
                dateAction.id(3);
                dateAction.title(R.string.schedule_edit_date);
                // The description starts as the label of the preselected day.
                dateAction.description(dayOptions.values().toArray(new String[0])[defaultIndex]);
                dateAction.values = dayOptions.values().toArray(new String[0]);
                dateAction.selectedIndex = defaultIndex;
                actions.add(dateAction.build());
            }

            Calendar startTime = Calendar.getInstance();
            startTime.setTimeInMillis(defaultDate.getTimeInMillis());
            Calendar stopTime = Calendar.getInstance();
            stopTime.setTimeInMillis(defaultDate.getTimeInMillis());
            // The default stop is one hour after the default start, for example 15:00 to 16:00.
            stopTime.add(Calendar.HOUR_OF_DAY, 1);

            GridPresenterWithBuilder.ConcreteBuilder startTimeAction = new GridPresenterWithBuilder.ConcreteBuilder(requireActivity());
            startTimeAction.id(5);
            startTimeAction.title(R.string.schedule_edit_start_time);
            startTimeAction.description(DeviceUtils.formatTime(requireActivity(), startTime.getTimeInMillis()));
            // The builder holds the hour in leftPadding and the minute in rightPadding. After
            // applyValues the item's fields are set the other way round, so the item ends with the
            // hour in rightPadding.
            startTimeAction.leftPadding = startTime.get(Calendar.HOUR_OF_DAY);
            startTimeAction.rightPadding = startTime.get(Calendar.MINUTE);
            startTimeAction.enabled(true);
            GridPresenterWithBuilder startTimeItem = new GridPresenterWithBuilder();
            startTimeAction.applyValues(startTimeItem);
            // These assignments override whatever applyValues copied. They give the item the
            // hour-in-rightPadding layout that onCreate, the search handler and the save handler
            // all use.
            startTimeItem.rightPadding = startTimeAction.leftPadding;
            startTimeItem.leftPadding = startTimeAction.rightPadding;
            actions.add(startTimeItem);

            GridPresenterWithBuilder.ConcreteBuilder stopTimeAction = new GridPresenterWithBuilder.ConcreteBuilder(requireActivity());
            stopTimeAction.id(6);
            stopTimeAction.title(R.string.schedule_edit_stop_time);
            stopTimeAction.description(DeviceUtils.formatTime(requireActivity(), stopTime.getTimeInMillis()));
            stopTimeAction.leftPadding = stopTime.get(Calendar.HOUR_OF_DAY);
            stopTimeAction.rightPadding = stopTime.get(Calendar.MINUTE);
            stopTimeAction.enabled(true);
            GridPresenterWithBuilder stopTimeItem = new GridPresenterWithBuilder();
            stopTimeAction.applyValues(stopTimeItem);
            stopTimeItem.rightPadding = stopTimeAction.leftPadding;
            stopTimeItem.leftPadding = stopTimeAction.rightPadding;
            actions.add(stopTimeItem);

            // checkSetId -1 makes this a checkbox. It starts unchecked, which means a one-off
            // recording on the chosen date.
            GuidedAction recurringAction = new GuidedAction.Builder(requireActivity())
                    .id(4)
                    .title(R.string.schedule_edit_recurring)
                    .checkSetId(-1)
                    .editable(false)
                    .enabled(true)
                    .build();
            actions.add(recurringAction);

            ChoiceAction.ChoiceActionBuilder startRecordingAction = new ChoiceAction.ChoiceActionBuilder(requireActivity());
            startRecordingAction.id(7);
            startRecordingAction.title(R.string.schedule_edit_start_recording);
            startRecordingAction.description(getString(R.string.schedule_edit_start_recording_default));
            startRecordingAction.values = getResources().getStringArray(R.array.setup_input_settings_dvr_recording_start_time_items);
            startRecordingAction.selectedIndex = -1;
            // The margins are disabled until recurring is checked. Their selectedIndex is still
            // read on save, so defaults loaded by updateRecordingOffsets are sent for one-off
            // schedules too.
            startRecordingAction.enabled(false);
            actions.add(startRecordingAction.build());

            ChoiceAction.ChoiceActionBuilder stopRecordingAction = new ChoiceAction.ChoiceActionBuilder(requireActivity());
            stopRecordingAction.id(8);
            stopRecordingAction.title(R.string.schedule_edit_stop_recording);
            stopRecordingAction.description(getString(R.string.schedule_edit_stop_recording_default));
            stopRecordingAction.values = getResources().getStringArray(R.array.setup_input_settings_dvr_recording_stop_time_items);
            stopRecordingAction.selectedIndex = -1;
            stopRecordingAction.enabled(false);
            actions.add(stopRecordingAction.build());

            List<GuidedAction> actionsWeekdays = new ArrayList<>();

            GuidedAction.Builder allWeekdaysAction = new GuidedAction.Builder(requireActivity());
            // The list is empty at this point, so the "all" entry gets id 0. It contributes
            // nothing to the mask, and because it is not a checkbox, clicking it clears the days.
            allWeekdaysAction.id(actionsWeekdays.size());
            allWeekdaysAction.title(R.string.schedule_edit_weekdays_all);
            actionsWeekdays.add(allWeekdaysAction.build());

            Calendar weekDate = Calendar.getInstance();
            weekDate.set(Calendar.HOUR_OF_DAY, 0);
            weekDate.clear(Calendar.MINUTE);
            weekDate.clear(Calendar.SECOND);
            weekDate.clear(Calendar.MILLISECOND);

            // The week starts on the locale's first day, so the days are listed in local order.
            weekDate.set(Calendar.DAY_OF_WEEK, weekDate.getFirstDayOfWeek());
            Map<Integer, String> weekdays = new LinkedHashMap<>();
            // The loop advances a day at a time until a flag repeats, so exactly seven days are
            // collected. The LinkedHashMap keeps them in insertion order, for example Sunday (64)
            // then Monday (1) and so on, where the week starts on Sunday.
            while (!weekdays.containsKey(toWeekdayFlag(weekDate))) {
                weekdays.put(toWeekdayFlag(weekDate), DeviceUtils.formatWeekday(true, weekDate.getTimeInMillis()));
                weekDate.add(Calendar.DAY_OF_MONTH, 1);
            }
            for (Map.Entry<Integer, String> entry : weekdays.entrySet()) {
                GuidedAction.Builder weekdayAction = new GuidedAction.Builder(requireActivity());
                weekdayAction.id(entry.getKey());
                weekdayAction.title(entry.getValue());
                // Each day is a checkbox whose id is its mask bit, so days can be combined.
                weekdayAction.checkSetId(-1);
                weekdayAction.editable(false);
                actionsWeekdays.add(weekdayAction.build());
            }

            // The weekday picker starts disabled and is enabled only when recurring is checked, or
            // directly in edit mode.
            GuidedAction weekdaysAction = new GuidedAction.Builder(requireActivity())
                    .id(9)
                    .title(R.string.schedule_edit_weekdays)
                    .description(buildWeekdaysSummary(actionsWeekdays))
                    .subActions(actionsWeekdays)
                    .enabled(false)
                    .build();
            actions.add(weekdaysAction);
        }

        @Override
        public final View onCreateBackgroundView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The background uses the standard guided-step layout and is tinted with the light
            // playback-controls colour.
            View root = inflater.inflate(R.layout.lb_guidedstep_background, container, false);
            root.setBackgroundColor(getResources().getColor(R.color.lb_playback_controls_background_light));
            return root;
        }

        @Override
        public final void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            // The add button stays disabled until a channel or program is picked, or a schedule is
            // loaded.
            GuidedAction.Builder addAction = new GuidedAction.Builder(requireActivity());
            addAction.id(100);
            addAction.title(R.string.setup_button_add);
            addAction.enabled(false);
            actions.add(addAction.build());

            GuidedAction.Builder cancelAction = new GuidedAction.Builder(requireActivity());
            cancelAction.id(101);
            cancelAction.title(R.string.setup_button_cancel); actions.add(cancelAction.build());
        }

        /**
         * Turns the manually editable fields (name, date, start and stop) on or off together.
         * Because of this, the stop time is never enabled while the start time is disabled.
         */
        public final void setEditFieldsEnabled(boolean enabled) {
            if (enabled) {
                // Enabling the fields means a channel was picked. Any earlier program pick is
                // dropped by clearing its intent, so the save handler sees no program.
                GuidedAction programAction = findActionById(0);
                if (programAction != null) {
                    programAction.setDescription(getString(R.string.schedule_edit_program_description));
                    programAction.setIntent(null);
                    notifyActionChanged(findActionPositionById(programAction.getId()));
                }
            }
            GuidedAction nameAction = findActionById(2);
            if (nameAction != null) {
                nameAction.setEnabled(enabled);
                notifyActionChanged(findActionPositionById(nameAction.getId()));
            }
            GuidedAction dateAction = findActionById(3);
            if (dateAction != null) {
                dateAction.setEnabled(enabled);
                notifyActionChanged(findActionPositionById(dateAction.getId()));
            }
            GuidedAction startTimeAction = findActionById(5);
            if (startTimeAction != null) {
                startTimeAction.setEnabled(enabled);
                notifyActionChanged(findActionPositionById(startTimeAction.getId()));
            }
            GuidedAction stopTimeAction = findActionById(6);
            if (stopTimeAction != null) {
                stopTimeAction.setEnabled(enabled);
                notifyActionChanged(findActionPositionById(stopTimeAction.getId()));
            }
        }

        /**
         * Resolves the channel from the intent's data URI. If nothing is found, the form is left
         * unchanged.
         */
        public final void applyProgramIntent(Intent intent) {
            Channel channelInfo = recordingDataManager.getChannelInfo(intent.getData());
            if (channelInfo != null) {
                Long channelId = channelInfo.id;

                GuidedAction channelAction = findActionById(1);
                if (channelAction != null) {
                    TvSettings settings = new TvSettings(requireActivity());
                    channelAction.setDescription(
                            DeviceUtils.extractByPattern(
                                    channelInfo.displayName,
                                    settings.getChannelDisplayNameFilter(channelId.intValue()),
                                    settings.getChannelNamePattern(channelId.intValue()),
                                    null));
                    // The intent is kept on the channel action, and the save handler resolves the
                    // channel again from its data.
                    channelAction.setIntent(intent);
                    notifyActionChanged(findActionPositionById(channelAction.getId()));
                }
                GuidedAction button = findButtonActionById(100);
                if (button != null) {
                    button.setEnabled(true);
                    notifyButtonActionChanged(findButtonActionPositionById(button.getId()));
                }

                // A channel pick allows manual times and a name. The channel's own defaults then
                // set the recurring availability and the margins.
                setEditFieldsEnabled(true);
                updateRecordingOffsets(requireActivity(), channelId.intValue());
            }
        }

        /**
         * Loads the channel's DVR defaults into the recurring and margin actions. The program path
         * passes the program's categoryId as the channel id.
         */
        public final void updateRecordingOffsets(FragmentActivity activity, int channelId) {
            TvSettings settings = new TvSettings(activity);

            GuidedAction recurringAction = findActionById(4);
            if (recurringAction != null) {
                // Recurring can only be chosen when the settings allow repeated recordings for
                // this channel.
                recurringAction.setEnabled(settings.isRepeatedRecording(channelId));
                notifyActionChanged(findActionPositionById(recurringAction.getId()));
            }

            // A missing setting comes back as -1. It leaves typeIndex at -1, which shows the
            // default text and sends no margin.
            Integer value = settings.getDvrStartTime(channelId, -1);
            int typeIndex = -1;
            if (value >= 0) {
                // The setting is found by its string form in the values array. A value that is not
                // listed also yields -1.
                typeIndex = Arrays.asList(getResources().getStringArray(R.array.setup_input_settings_dvr_recording_start_time_values)).indexOf(value.toString());
            }
            ChoiceAction startRecordingAction = (ChoiceAction) findActionById(7);
            if (startRecordingAction != null) {
                if (typeIndex < 0) {
                    startRecordingAction.setDescription(getString(R.string.schedule_edit_start_recording_default));
                } else {
                    startRecordingAction.setDescription(getResources().getStringArray(R.array.setup_input_settings_dvr_recording_start_time_items)[typeIndex]);
                }
                startRecordingAction.selectedIndex = typeIndex;
                notifyActionChanged(findActionPositionById(startRecordingAction.getId()));
            }

            value = settings.getDvrStopTime(channelId, -1);
            typeIndex = -1;
            if (value >= 0) {
                typeIndex = Arrays.asList(getResources().getStringArray(R.array.setup_input_settings_dvr_recording_stop_time_values)).indexOf(value.toString());
            }
            ChoiceAction stopRecordingAction = (ChoiceAction) findActionById(8);
            if (stopRecordingAction != null) {
                if (typeIndex < 0) {
                    stopRecordingAction.setDescription(getString(R.string.schedule_edit_stop_recording_default));
                } else {
                    stopRecordingAction.setDescription(getResources().getStringArray(R.array.setup_input_settings_dvr_recording_stop_time_items)[typeIndex]);
                }
                stopRecordingAction.selectedIndex = typeIndex;
                notifyActionChanged(findActionPositionById(stopRecordingAction.getId()));
            }
        }

        /**
         * Registered as a field initializer, so the registration happens before the fragment is
         * started, as the Activity Result API requires.
         */
        public final ActivityResultLauncher<Intent> confirmLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result != null) {
                    Intent data = result.getData();
                    // Only an OK result whose action is "dialog_result_yes" goes on to the feature
                    // check. A cancelled or empty result does nothing.
                    if ((data != null) && (result.getResultCode() == Activity.RESULT_OK) && (data.getAction() != null)
                            && data.getAction().equals("dialog_result_yes")) {
                        DeviceUtils.requirePlusFeature(
                                requireActivity(),
                                getParentFragmentManager(),
                                2,
                                new CallbackDispatcher(0, ScheduleEditFragment.this));
                    }
                }
            }
        });

        /**
         * Receives the pick from the search screen opened by onGuidedActionClicked. Registered at
         * construction, as the Activity Result API requires.
         */
        public final ActivityResultLauncher<Intent> searchLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result != null) {
                    Intent data = result.getData();
                    if ((data != null) && (result.getResultCode() == Activity.RESULT_OK) && (data.getAction() != null) && (data.getData() != null)) {
                        // The result action is parsed as a number: 1 is handled as a channel and 2
                        // as a program, and other numbers are ignored. A non-numeric action makes
                        // parseInt throw NumberFormatException.
                        if (Integer.parseInt(data.getAction()) == 1) {
                            applyProgramIntent(data);
                        } else if (Integer.parseInt(data.getAction()) == 2) {
                            ContentItem contentItem = recordingDataManager.getRecording(data.getData());
                            if (contentItem != null) {
                                // The program's sortKey is used as its start instant, both for
                                // choosing the day and for the start time.
                                Long sortKey = contentItem.sortKey;

                                GuidedAction programAction = findActionById(0);
                                if (programAction != null) {
                                    programAction.setDescription(String.valueOf(contentItem.title));
                                    // The full result intent is stored on the program action, and
                                    // the save handler resolves the program again from its data.
                                    programAction.setIntent(data);
                                    notifyActionChanged(findActionPositionById(programAction.getId()));
                                }

                                Channel channelInfo = recordingDataManager.getChannelInfoById(contentItem.channelId);
                                if (channelInfo != null) {
                                    Long channelId = channelInfo.id;
                                    GuidedAction channelAction = findActionById(1);
                                    if (channelAction != null) {
                                        TvSettings settings = new TvSettings(requireActivity());
                                        channelAction.setDescription(
                                                DeviceUtils.extractByPattern(
                                                        channelInfo.displayName,
                                                        settings.getChannelDisplayNameFilter(channelId.intValue()),
                                                        settings.getChannelNamePattern(channelId.intValue()),
                                                        null));
                                        notifyActionChanged(findActionPositionById(channelAction.getId()));
                                    }
                                }

                                ChoiceAction dateAction = (ChoiceAction) findActionById(3);
                                if (dateAction != null) {
                                    // Day options are keyed by local midnight
                                    Calendar dateTime = Calendar.getInstance();
                                    dateTime.setTimeInMillis(sortKey);
                                    dateTime.set(Calendar.HOUR_OF_DAY, 0);
                                    dateTime.clear(Calendar.MINUTE);
                                    dateTime.clear(Calendar.SECOND);
                                    dateTime.clear(Calendar.MILLISECOND);

                                    // The day is found by its midnight key. A program more than 13
                                    // days ahead, or in the past, gives -1 and leaves the date
                                    // unchanged.
                                    int defaultIndex = new ArrayList<>(dayOptions.keySet()).indexOf(dateTime.getTimeInMillis());
                                    if (defaultIndex != -1) {
                                        dateAction.setDescription(dayOptions.values().toArray(new String[0])[defaultIndex]);
                                        dateAction.selectedIndex = defaultIndex;
                                        notifyActionChanged(findActionPositionById(dateAction.getId()));
                                    }
                                }

                                GridPresenterWithBuilder startTimeAction = (GridPresenterWithBuilder) findActionById(5);
                                if (startTimeAction != null) {
                                    Calendar startTime = Calendar.getInstance();
                                    // Example: a sortKey at 21:15 local time gives an hour of 21
                                    // in rightPadding and a minute of 15 in leftPadding.
                                    startTime.setTimeInMillis(sortKey);
                                    startTimeAction.setDescription(DeviceUtils.formatTime(requireActivity(), startTime.getTimeInMillis()));
                                    startTimeAction.rightPadding = startTime.get(Calendar.HOUR_OF_DAY);
                                    startTimeAction.leftPadding = startTime.get(Calendar.MINUTE);
                                    notifyActionChanged(findActionPositionById(startTimeAction.getId()));
                                }

                                GridPresenterWithBuilder stopTimeAction = (GridPresenterWithBuilder) findActionById(6);
                                if (stopTimeAction != null) {
                                    Calendar stopTime = Calendar.getInstance();
                                    // durationMillis is passed to setTimeInMillis directly, so it
                                    // is read as the end instant, not as a length.
                                    stopTime.setTimeInMillis(contentItem.durationMillis);
                                    stopTimeAction.setDescription(DeviceUtils.formatTime(requireActivity(), stopTime.getTimeInMillis()));
                                    stopTimeAction.rightPadding = stopTime.get(Calendar.HOUR_OF_DAY);
                                    stopTimeAction.leftPadding = stopTime.get(Calendar.MINUTE);
                                    notifyActionChanged(findActionPositionById(stopTimeAction.getId()));
                                }

                                GuidedAction button = findButtonActionById(100);
                                if (button != null) {
                                    button.setEnabled(true);
                                    notifyButtonActionChanged(findButtonActionPositionById(button.getId()));
                                }

                                // After a program pick, the name, date and times are shown only
                                // for display. Because they are disabled, saving sends a null
                                // title and null times, and the program itself instead.
                                setEditFieldsEnabled(false);
                                updateRecordingOffsets(requireActivity(), contentItem.categoryId.intValue());
                            }
                        }
                    }
                }
            }
        });

        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            // The program and channel fields open the search screen in pick mode, with type 2 for
            // programs and type 1 for channels. Its answer comes back through searchLauncher.
            if (action.getId() == 0) {
                Intent searchIntent = new Intent(requireActivity(), GlobalSearchActivity.class);
                searchIntent.putExtra("sync_internal", syncInternal);
                searchIntent.putExtra("type", 2);
                searchIntent.putExtra("return_result", true);
                searchLauncher.launch(searchIntent);
            } else if (action.getId() == 1) {
                Intent searchIntent = new Intent(requireActivity(), GlobalSearchActivity.class);
                searchIntent.putExtra("sync_internal", syncInternal);
                searchIntent.putExtra("type", 1);
                searchIntent.putExtra("return_result", true);
                searchLauncher.launch(searchIntent);
            } else if (action.getId() == 4) {
                GuidedAction dateAction = findActionById(3);
                if (dateAction != null) {
                    dateAction.setEnabled(!action.isChecked());
                    notifyActionChanged(findActionPositionById(dateAction.getId()));
                }

                GuidedAction startRecordingAction = findActionById(7);
                if (startRecordingAction != null) {
                    startRecordingAction.setEnabled(action.isChecked());
                    notifyActionChanged(findActionPositionById(startRecordingAction.getId()));
                }

                GuidedAction stopRecordingAction = findActionById(8);
                if (stopRecordingAction != null) {
                    stopRecordingAction.setEnabled(action.isChecked());
                    notifyActionChanged(findActionPositionById(stopRecordingAction.getId()));
                }

                GuidedAction weekdaysAction = findActionById(9);
                if (weekdaysAction != null) {
                    weekdaysAction.setEnabled(action.isChecked());
                    notifyActionChanged(findActionPositionById(weekdaysAction.getId()));
                }
            } else if (action.getId() == 100) {
                // Nothing is saved unless the purchase check passes. A failed check leaves the
                // form as it is.
                if (DeviceUtils.checkPurchase(requireActivity(), syncInternal, LibUtils.getInstance().getNativeValueA(), null)) {
                    RecordingSchedule schedule = null;
                    if (getArguments().getLong("schedule_id", 0) > 0) {
                        schedule = recordingDataManager.getSchedule(getArguments().getLong("schedule_id", 0));
                    }

                    final ContentItem singleProgramForm;
                    GuidedAction programAction = findActionById(0);
                    // A program is used only if its action is still enabled and holds a picked
                    // URI.
                    if ((programAction != null) && (programAction.isEnabled()) && (programAction.getIntent() != null) && (programAction.getIntent().getData() != null)) {
                        singleProgramForm = recordingDataManager.getRecording(programAction.getIntent().getData());
                    } else {
                        singleProgramForm = null;
                    }
                    final Channel singleChannelForm;
                    GuidedAction channelAction = findActionById(1);
                    if ((channelAction != null) && (channelAction.isEnabled()) && (channelAction.getIntent() != null) && (channelAction.getIntent().getData() != null)) {
                        singleChannelForm = recordingDataManager.getChannelInfo(channelAction.getIntent().getData());
                    } else {
                        singleChannelForm = null;
                    }

                    String title = null;
                    GuidedAction nameAction = findActionById(2);
                    if ((nameAction != null) && (nameAction.isEnabled())) {
                        // The name is taken from the description, which holds the edited text. A
                        // disabled name field gives a null title.
                        title = nameAction.getDescription().toString();
                    }
                    // Today's midnight is the base date whenever no date action is enabled, as in
                    // edit mode or for recurring schedules.
                    Calendar defaultDate = Calendar.getInstance();
                    defaultDate.set(Calendar.HOUR_OF_DAY, 0);
                    defaultDate.clear(Calendar.MINUTE);
                    defaultDate.clear(Calendar.SECOND);
                    defaultDate.clear(Calendar.MILLISECOND);

                    final long scheduleDate;
                    GuidedAction dateAction = findActionById(3);
                    if ((dateAction != null) && (dateAction.isEnabled())) {
                        // selectedIndex picks the midnight key at the same position as the label
                        // shown.
                        scheduleDate = dayOptions.keySet().toArray(new Long[0])[((ChoiceAction) dateAction).selectedIndex];
                    } else {
                        scheduleDate = defaultDate.getTimeInMillis();
                    }
                    Long startTime = null;
                    GuidedAction startTimeAction = findActionById(5);
                    if ((startTimeAction != null) && (startTimeAction.isEnabled())) {
                        Calendar startTimeAdjusted = Calendar.getInstance();
                        startTimeAdjusted.setTimeInMillis(scheduleDate);
                        GridPresenterWithBuilder startTimeItem = (GridPresenterWithBuilder) startTimeAction;
                        // The chosen day's midnight is set to the stored hour (rightPadding) and
                        // minute (leftPadding).
                        startTimeAdjusted.set(Calendar.HOUR_OF_DAY, startTimeItem.rightPadding);
                        startTimeAdjusted.set(Calendar.MINUTE, startTimeItem.leftPadding);
                        startTime = startTimeAdjusted.getTimeInMillis();
                    }
                    Long stopTime = null;
                    GuidedAction stopTimeAction = findActionById(6);
                    if ((stopTimeAction != null) && (stopTimeAction.isEnabled())) {
                        Calendar stopTimeAdjusted = Calendar.getInstance();
                        stopTimeAdjusted.setTimeInMillis(scheduleDate);
                        GridPresenterWithBuilder stopTimeItem = (GridPresenterWithBuilder) stopTimeAction;
                        stopTimeAdjusted.set(Calendar.HOUR_OF_DAY, stopTimeItem.rightPadding);
                        stopTimeAdjusted.set(Calendar.MINUTE, stopTimeItem.leftPadding);
                        // A stop at or before the start moves to the next day. For example, a
                        // start of 23:00 and a stop of 01:00 gives a two-hour span ending after
                        // midnight. This comparison needs a start time, and it has one because
                        // start and stop are always enabled together.
                        if (stopTimeAdjusted.getTimeInMillis() <= startTime) {
                            stopTimeAdjusted.add(Calendar.DATE, 1);
                        }
                        stopTime = stopTimeAdjusted.getTimeInMillis();
                    }
                    boolean repeat = false;
                    GuidedAction recurringAction = findActionById(4);
                    if (recurringAction != null) {
                        repeat = recurringAction.isChecked();
                    }

                    Integer preMargin = null;
                    ChoiceAction startRecordingAction = (ChoiceAction) findActionById(7);
                    if ((startRecordingAction != null) && (startRecordingAction.selectedIndex >= 0)) {
                        // The margin is the values-array entry at the chosen index, parsed as an
                        // integer. With no selection, -1, the margin is null.
                        preMargin = Integer.valueOf(getResources().getStringArray(R.array.setup_input_settings_dvr_recording_start_time_values)[startRecordingAction.selectedIndex]);
                    }
                    Integer postMargin = null;
                    ChoiceAction stopRecordingAction = (ChoiceAction) findActionById(8);
                    if ((stopRecordingAction != null) && (stopRecordingAction.selectedIndex >= 0)) {
                        postMargin = Integer.valueOf(getResources().getStringArray(R.array.setup_input_settings_dvr_recording_stop_time_values)[stopRecordingAction.selectedIndex]);
                    }

                    Integer weekdayMask = null;
                    GuidedAction weekdaysAction = findActionById(9);
                    if ((weekdaysAction != null) && (weekdaysAction.isEnabled())) {
                        for (GuidedAction subAction : weekdaysAction.getSubActions()) {
                            if (subAction.isChecked()) {
                                if (weekdayMask == null) {
                                    weekdayMask = 0;
                                }
                                // The checked day ids are ORed together. For example, Monday (1)
                                // and Friday (16) give 17. With no day checked, or with the picker
                                // disabled, the mask stays null.
                                weekdayMask |= (int) subAction.getId();
                            }
                        }
                    }

                    final FragmentActivity activity = requireActivity();
                    final FragmentManager fragmentManager = getParentFragmentManager();
                    // The same tag object is used to add the progress screen and, later, to remove
                    // it in isAlive.
                    final BackStackTag backstackTag = new BackStackTag();

                    final Notifier resultListener = new Notifier() {
                        // Removes the progress screen; false if the fragment is no longer usable
                        private boolean isAlive() {
                            // The result may arrive after the state was saved, so the removal uses
                            // commitAllowingStateLoss. If the activity is gone or the fragment is
                            // detached, nothing is shown.
                            if ((!activity.isDestroyed()) && (ScheduleEditFragment.this.isAdded())) {
                                fragmentManager.beginTransaction()
                                        .remove(backstackTag)
                                        .commitAllowingStateLoss();
                                return true;
                            }
                            Log.w(TAG, "Activity was destroyed before async task was finished");
                            return false;
                        }

                        @Override
                        public void showMessage(
                                String messageTitle,
                                String messageDescription) {
                            if (isAlive()) {
                                DeviceUtils.showMessage(
                                        activity,
                                        messageTitle,
                                        messageDescription);
                            }
                        }

                        @Override
                        public void onSuccess(
                                String messageTitle,
                                String messageDescription) {
                            if (isAlive()) {
                                if ((messageTitle != null) || (messageDescription != null)) {
                                    DeviceUtils.showMessage(
                                            activity,
                                            messageTitle,
                                            messageDescription);
                                }
                                // A successful save asks the task receiver to start a DVR sync for
                                // this sync slot. The screen is then closed.
                                Intent syncIntent = new Intent(activity, TaskReceiver.class);
                                syncIntent.putExtra("sync_internal", syncInternal);
                                syncIntent.putExtra("sync_override_start", 0);
                                syncIntent.setAction("se.elvinix.intent.TASK_START_DVR_SYNC");
                                activity.sendBroadcast(syncIntent);

                                activity.finish();
                            }
                        }
                    };

                    TvSettings settings = new TvSettings(requireActivity());
                    EpgSource epgSource = null;
                    // The recording source comes from the first of these that exists: the stored
                    // schedule's sourceId, the picked channel's id, then the picked program's
                    // categoryId.
                    if (schedule != null) {
                        epgSource = ChannelKind.createRecord(requireActivity(), settings, null, schedule.sourceId.intValue());
                    } else if (singleChannelForm != null) {
                        epgSource = ChannelKind.createRecord(requireActivity(), settings, null, (int) singleChannelForm.id);
                    } else if (singleProgramForm != null) {
                        epgSource = ChannelKind.createRecord(requireActivity(), settings, null, singleProgramForm.categoryId.intValue());
                    }

                    if (epgSource != null) {
                        // Show a progress screen while the check runs
                        FragmentTransactionAction.addFragment(fragmentManager, android.R.id.content, backstackTag, null, 1).commit();

                        // The checker runs with a callback that holds every collected value. The
                        // callback reports the outcome through resultListener.
                        new DeviceUtils.ProgramChecker(
                                activity,
                                epgSource,
                                new StorageCheckCallback(
                                        ScheduleEditFragment.this,
                                        resultListener,
                                        activity,
                                        schedule,
                                        epgSource,
                                        startTime,
                                        stopTime,
                                        preMargin,
                                        postMargin,
                                        weekdayMask,
                                        repeat,
                                        singleChannelForm,
                                        title,
                                        singleProgramForm))
                                .start();
                    } else {
                        // With no source, no progress screen was added. The error is reported at
                        // once through the same listener.
                        resultListener.showMessage(getString(R.string.notification_timer_error), null);
                    }
                }
            } else if (action.getId() == 101) {
                requireActivity().finish();
            } else {
                if (action.hasSubActions()) {
                    // The parent is remembered so that onSubGuidedActionClicked can update its
                    // summary.
                    lastSelectedActionId = action.getId();
                }
            }
        }

        @Override
        public final boolean onSubGuidedActionClicked(GuidedAction action) {
            // The parent is looked up by the id stored in the last click on an action with
            // sub-actions.
            GuidedAction parentAction = findActionById(lastSelectedActionId);
            if (parentAction != null) {
                if (parentAction.getId() == 9) {
                    // A checkbox day refreshes the summary from the checked days. The "all" entry
                    // instead unchecks every day and shows its own title.
                    if (action.getCheckSetId() == -1) {
                        parentAction.setDescription(buildWeekdaysSummary(parentAction.getSubActions()));
                    } else {
                        for (GuidedAction subAction : parentAction.getSubActions()) {
                            if (subAction.isChecked()) {
                                subAction.setChecked(false);
                            }
                        }
                        parentAction.setDescription(action.getTitle());
                    }
                }
                notifyActionChanged(findActionPositionById(parentAction.getId()));
            }
            // Returning true collapses the sub-action list, which happens only for the "all"
            // entry. The list stays open while days are being toggled.
            return (action.getCheckSetId() != -1);
        }
    }

    @Override
    public final void onCreate(Bundle inState) {
        super.onCreate(inState);

        // Missing extras read as 0, and only positive ids are passed on. Because of this, the
        // fragment's default of 0 means "absent".
        int syncInternal = getIntent().getIntExtra("sync_internal", 0);
        long id = getIntent().getLongExtra("schedule_id", 0L);
        long channelId = getIntent().getLongExtra("channel_id", 0L);

        setContentView(R.layout.dvr_overlay);

        // Only on a fresh start. After recreation the fragment manager restores the form, and
        // adding it again would give two copies.
        if (inState == null) {
            Bundle bundle = androidx.core.os.BundleKt.bundleOf(new kotlin.Pair<>("sync_internal", syncInternal));
            if (id > 0) {
                bundle.putLong("schedule_id", id);
            }
            if (channelId > 0) {
                bundle.putLong("channel_id", channelId);
            }
            Fragment fragment = new ScheduleEditFragment();
            fragment.setArguments(bundle);
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .add(R.id.dvr_container, fragment, null)
                    .commit();
        }
    }
}
