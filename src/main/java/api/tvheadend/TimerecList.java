/*
 * Wraps an array of timed recording rules, each a Timerec whose getters return fields unchanged.
 * start and stop are kept as strings, not numbers, and weekdays as a boxed array.
 */
package api.tvheadend;

import java.util.Arrays;
import java.util.List;

public class TimerecList {
    @SuppressWarnings("unused")
    private Integer total;
    private Timerec[] entries;

    public final List<Timerec> getEntries() {
        // Unlike the other tvheadend list wrappers, this returns null instead of throwing when
        // entries is missing.
        return entries != null ? Arrays.asList(entries) : null;
    }

    public static class Timerec {
        @SuppressWarnings("unused")
        private String config_name;
        private String channel;

        public final String getChannel() {
            return channel;
        }

        private Boolean enabled;

        public final Boolean getEnabled() {
            return enabled;
        }

        private String name;

        public final String getName() {
            return name;
        }

        @SuppressWarnings("unused")
        private Integer pri;
        @SuppressWarnings("unused")
        private Integer removal;
        @SuppressWarnings("unused")
        private Integer retention;

        private String start;

        public final String getStart() {
            return start;
        }

        private String stop;

        public final String getStop() {
            return stop;
        }

        private String uuid;

        public final String getUuid() {
            return uuid;
        }

        @SuppressWarnings("unused")
        private String creator;
        @SuppressWarnings("unused")
        private String title;
        private Integer[] weekdays;

        public final Integer[] getWeekdays() {
            // Returns the array itself, so changes a caller makes to it alter this rule.
            return weekdays;
        }
    }
}
