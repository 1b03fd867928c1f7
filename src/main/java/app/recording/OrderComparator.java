/*
 * Orders values by the kind given at construction: kind 0 compares Timer objects by start time and
 * then by name, and any other kind compares Integer objects with -1 first and the rest ascending.
 * TimerScheduler sorts timers with kind 0 before laying out their alarms.
 */
package app.recording;

import java.util.Comparator;

public final class OrderComparator implements Comparator {
    public final int kind;

    public OrderComparator(int i) {
        this.kind = i;
    }

    @Override
    public final int compare(Object t, Object t2) {
        switch (kind) {
            case 0:
                // Timers sort before any non-Timer, and two non-Timers compare equal.
                if (t instanceof Timer) {
                    if (!(t2 instanceof Timer)) {
                        return -1;
                    }
                    int compare = 1;
                    Timer timer = (Timer) t;
                    Timer timer2 = (Timer) t2;
                    // A null start or name sorts after a present one, and two nulls fall through
                    // to the next key; e.g. starts 100 and 200 give a negative result.
                    if (timer.getStart() != null) {
                        if (timer2.getStart() == null) {
                            return -1;
                        }
                        compare = Long.compare(timer.getStart().longValue(), timer2.getStart().longValue());
                        if (compare != 0) {
                            return compare;
                        }
                    } else if (timer2.getStart() != null) {
                        return 1;
                    }
                    if (timer.getName() == null) {
                        return timer2.getName() != null ? 1 : 0;
                    } else if (timer2.getName() == null) {
                        return -1;
                    } else {
                        compare = timer.getName().compareTo(timer2.getName());
                        if (compare != 0) {
                            return compare;
                        }
                        return 0;
                    }
                } else if (!(t2 instanceof Timer)) {
                    return 0;
                } else {
                    return 1;
                }
            default:
                // These casts are unchecked, so for any kind other than 0 both arguments must be
                // Integers.
                Integer number = (Integer) t;
                Integer otherNumber = (Integer) t2;
                // -1 sorts before every other number.
                if (number.intValue() == -1) {
                    return otherNumber.intValue() == -1 ? 0 : -1;
                }
                if (otherNumber.intValue() == -1) {
                    return 1;
                }
                return number.intValue() - otherNumber.intValue();
        }
    }
}
