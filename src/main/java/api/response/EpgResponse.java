/*
 * Models guide data as a map from a string key to an array of entries, held under js. Each
 * EpgEntry carries text fields plus start and stop timestamps, and only id, name, description and
 * the two timestamps have getters.
 */
package api.response;

import java.util.Map;

public class EpgResponse {
    private EpgPayload js;

    public final EpgPayload getPayload() { return js; }

    public static class EpgPayload {
        private Map<String, EpgEntry[]> data;

        /**
         * Returns the stored map and its arrays directly, so a change made by one caller is seen
         * by every later reader; returns null when no map was stored.
         */
        public final Map<String, EpgEntry[]> getData() { return data; }

        public static class EpgEntry {
            private String id;
            private String ch_id;
            private String time;
            private String time_to;
            private Integer duration;
            private String name;
            private String descr;
            private String category;
            private String director;
            private String actor;
            /**
             * Boxed Long, so an absent timestamp stays null instead of reading as zero.
             */
            private Long start_timestamp;
            private Long stop_timestamp;
            private Integer display_duration;
            private Integer mark_memo;
            private Integer mark_archive;
            private Integer larr;
            private Integer rarr;
            private Integer mark_rec;
            private String t_time;
            private String t_time_to;
            private String on_date;
            private String real_id;

            public final String getId() { return id; }
            public final String getName() { return name; }
            public final String getDescr() { return descr; }
            public final Long getStartTimestamp() { return start_timestamp; }
            public final Long getStopTimestamp() { return stop_timestamp; }
        }
    }
}
