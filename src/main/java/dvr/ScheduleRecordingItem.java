package dvr;

/**
 * The "add schedule" entry at the end of the DVR series grid; clicking it opens
 * ScheduleRecordingActivity.
 */
public final class ScheduleRecordingItem {
}
