/*
 * Models one page of episodes under js, with paging counters. Each Episode exposes its id, name,
 * series name, season id and series number.
 */
package api.response;

import java.util.Arrays;
import java.util.List;

public class SeriesListResponse {
    private SeriesPage js;

    public final SeriesPage getPayload() { return js; }

    public static class SeriesPage {
        private Episode[] data;
        private Integer total_items;
        private Integer max_page_items;
        private Integer cur_page;
        private Integer selected_item;

        /**
         * Returns null, not an empty list, when the array is absent.
         */
        public final List<Episode> getData() {
            return data != null ? Arrays.asList(data) : null;
        }

        public final Integer getTotalItems() { return total_items; }
        public final Integer getMaxPageItems() { return max_page_items; }

        public static class Episode {
            private String id;
            private String name;
            private String series_name;
            private String series_original_name;
            private String series_files;
            private String series_number;
            private String season_id;
            private String date_add;
            private String date_modify;
            private Boolean is_episode;
            /**
             * Stored without a getter, unlike the series array on Movie, which getSeries exposes.
             */
            private Integer[] series;

            public final String getId() { return id; }
            public final String getName() { return name; }
            public final String getSeriesName() { return series_name; }
            public final String getSeasonId() { return season_id; }
            /**
             * Returned as the stored string, without parsing.
             */
            public final String getSeriesNumber() { return series_number; }
        }
    }
}
