/*
 * Models one page of programme-guide entries. It reuses the EpgEntry type from EpgResponse for the
 * items and adds the same paging counters as the other page responses.
 */
package api.response;

import java.util.Arrays;
import java.util.List;

public class EpgPageResponse {
    private EpgPage js;

    public final EpgPage getPayload() { return js; }

    public static class EpgPage {
        private EpgResponse.EpgPayload.EpgEntry[] data;
        private Integer total_items;
        private Integer max_page_items;
        private Integer cur_page;
        private Integer selected_item;

        /**
         * Returns null when no array was stored.
         */
        public final List<EpgResponse.EpgPayload.EpgEntry> getData() {
            return data != null ? Arrays.asList(data) : null;
        }

        public final Integer getTotalItems() { return total_items; }
        public final Integer getMaxPageItems() { return max_page_items; }
    }
}
