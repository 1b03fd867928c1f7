package app.dvr;

import java.util.Comparator;

import app.catalog.provider.RecordingTimer;

/**
 * Comparator selected by type: type 0 orders timers by start time, ahead of
 * any other items.
 */
public final class ItemComparator implements Comparator {

    public final int type;

    public ItemComparator(int i) {
        this.type = i;
    }

    /**
     * Every type orders timers as type 0 does.
     */
    @Override
    public final int compare(Object o1, Object o2) {
        switch (this.type) {
            default:
            case 0: {
                if (o1 instanceof RecordingTimer) {
                    if (o2 instanceof RecordingTimer) {
                        // Two timers are ordered by start time.
                        long start1 = ((RecordingTimer) o1).startTime;
                        long start2 = ((RecordingTimer) o2).startTime;

                        // Long.compare avoids the overflow that subtracting two longs could cause.
                        return Long.compare(start1, start2);
                    } else {
                        // A timer goes before any other item.
                        return -1;
                    }
                } else if (o2 instanceof RecordingTimer) {
                    // Any other item goes after a timer.
                    return 1;
                }

                // Keep the order of items that are not timers.
                return 0;
            }
        }
    }
}
