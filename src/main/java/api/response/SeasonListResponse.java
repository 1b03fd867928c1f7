/*
 * Models one page of seasons under js, with paging counters. Each Season exposes its id, name and
 * season number, and its other fields are stored without getters.
 */
package api.response;

import java.util.Arrays;
import java.util.List;

public class SeasonListResponse {
    private SeasonPage js;

    public final SeasonPage getPayload() { return js; }

    public static class SeasonPage {
        private Season[] data;
        private Integer total_items;
        private Integer max_page_items;
        private Integer cur_page;
        private Integer selected_item;

        /**
         * Returns null for a missing array; otherwise returns a fixed-size view.
         */
        public final List<Season> getData() {
            return data != null ? Arrays.asList(data) : null;
        }

        public final Integer getTotalItems() { return total_items; }
        public final Integer getMaxPageItems() { return max_page_items; }

        public static class Season {
            private String id;
            private String name;
            /**
             * Kept as a string, so string comparison puts "10" before "2".
             */
            private String season_number;
            private String season_name;
            private String season_original_name;
            private String video_id;
            private String season_series;
            private String date_add;
            private String date_modify;
            private Boolean is_season;

            public final String getId() { return id; }
            public final String getName() { return name; }
            public final String getSeasonNumber() { return season_number; }
        }
    }
}
