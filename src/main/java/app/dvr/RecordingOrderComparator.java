package app.dvr;

import java.util.Comparator;
import java.util.HashMap;

import app.catalog.provider.ChannelItem;
import app.catalog.provider.RecordingSchedule;
import se.elvinix.tvlibrary.core.ui.dvr.DvrActivity;

/**
 * Orders recording series by the program found for them, ahead of other
 * items. Programs are ordered by sort key, then by row id.
 */
public final class RecordingOrderComparator implements Comparator {

    public final DvrActivity.BrowseFragment.ItemsFragment activity;

    public RecordingOrderComparator(DvrActivity.BrowseFragment.ItemsFragment activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        // The map is read on every comparison and must not change during a sort.
        HashMap<String, ChannelItem> seriesPrograms = activity.seriesPrograms;

        // A series is compared through its program, if it has one.
        if (o1 instanceof RecordingSchedule) {
            // A series without a program becomes null and sorts with the other non-programs, after
            // every program.
            o1 = seriesPrograms.get(((RecordingSchedule) o1).scheduleId);
        }
        if (o2 instanceof RecordingSchedule) {
            o2 = seriesPrograms.get(((RecordingSchedule) o2).scheduleId);
        }

        if (o1 instanceof ChannelItem) {
            if (o2 instanceof ChannelItem) {
                // Order by sort key.
                long sortKey1 = ((ChannelItem) o1).sortKey;
                long sortKey2 = ((ChannelItem) o2).sortKey;

                // Ascending sort key, the reverse of RecordingComparator. Equal keys fall back to
                // rowId so the order is total among programs.
                int result = Long.compare(sortKey1, sortKey2);

                if (result != 0) {
                    return result;
                } else {
                    // Fallback on database order.
                    long programId1 = ((ChannelItem) o1).rowId;
                    long programId2 = ((ChannelItem) o2).rowId;

                    return Long.compare(programId1, programId2);
                }
            } else {
                // A program goes before any other item.
                return -1;
            }
        } else if (o2 instanceof ChannelItem) {
            // Any other item goes after a program.
            return 1;
        }

        // Keep the order of items without a program.
        return 0;
    }
}
