package app.dvr;

import java.util.Comparator;
import java.util.HashMap;

import app.catalog.provider.ChannelItem;
import app.catalog.provider.RecordingSchedule;
import app.catalog.provider.RecordingTimer;
import se.elvinix.tvlibrary.core.ui.dvr.DvrActivity;

/**
 * Orders recording series ahead of other items: first by the sort key of
 * their program (highest first), then by the start time of their timer,
 * then by series id (highest first).
 */
public final class RecordingComparator implements Comparator {

    public final DvrActivity.BrowseFragment.ItemsFragment activity;

    public RecordingComparator(DvrActivity.BrowseFragment.ItemsFragment activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        // The maps are read on every comparison. They must not change during a sort, or List.sort
        // may throw IllegalArgumentException for an inconsistent order.
        DvrActivity.BrowseFragment.ItemsFragment fragment = activity;
        HashMap<String, RecordingTimer> seriesRecordings = fragment.seriesRecordings;
        HashMap<String, ChannelItem> seriesPrograms = fragment.seriesPrograms;

        if (o1 instanceof RecordingSchedule) {
            if (o2 instanceof RecordingSchedule) {
                // Series with a program come first, by descending sort key.
                String seriesId1 = ((RecordingSchedule) o1).scheduleId;
                String seriesId2 = ((RecordingSchedule) o2).scheduleId;

                // A missing key and a null value both count as a series without a program.
                if (seriesPrograms.get(seriesId1) != null) {
                    if (seriesPrograms.get(seriesId2) == null) {
                        return -1;
                    } else {
                        int result = Long.compare(
                                seriesPrograms.get(seriesId1).sortKey,
                                seriesPrograms.get(seriesId2).sortKey);

                        if (result != 0) {
                            // Negated for descending order. Long.compare returns only -1, 0 or 1,
                            // so negation cannot overflow.
                            return -result;
                        }
                    }
                } else if (seriesPrograms.get(seriesId2) != null) {
                    return 1;
                }

                // Then series with a timer, by ascending start time.
                if (seriesRecordings.get(seriesId1) != null) {
                    if (seriesRecordings.get(seriesId2) == null) {
                        return -1;
                    } else {
                        int result = Long.compare(
                                seriesRecordings.get(seriesId1).startTime,
                                seriesRecordings.get(seriesId2).startTime);

                        // The earlier start comes first. Series without a timer go after those
                        // with one.
                        if (result != 0) {
                            return result;
                        }
                    }
                } else if (seriesRecordings.get(seriesId2) != null) {
                    return 1;
                }

                // Fallback on the series id, highest first.
                return -Long.compare(
                        ((RecordingSchedule) o1).id,
                        ((RecordingSchedule) o2).id);
            } else {
                // A series goes before any other item.
                return -1;
            }
        } else if (o2 instanceof RecordingSchedule) {
            // Any other item goes after a series.
            return 1;
        }

        // Keep the order of items that are not series.
        return 0;
    }
}
