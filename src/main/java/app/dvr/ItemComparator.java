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
     * Types other than 0 use the default branch.
     */
    @Override
    public final int compare(Object o1, Object o2) {
        switch (this.type) {
            default: {
                return n2.j_2.h_2.g((n2.j_2.h_2) o1, (n2.j_2.h_2) o2);
            }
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
