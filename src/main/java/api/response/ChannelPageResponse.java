/*
 * Models one page of a channel listing. The outer object wraps a ChannelPage under js, which holds
 * the channel array plus paging counters. Each Channel exposes its identity, stream command,
 * genre, guide id and archive settings through getters. No code here assigns any field, so every
 * getter returns null until the fields are filled from outside.
 */
package api.response;

import java.util.Arrays;
import java.util.List;

public class ChannelPageResponse {
    private ChannelPage js;

    public final ChannelPage getPayload() { return js; }

    public static class ChannelPage {
        private Channel[] data;
        private Integer total_items;
        private Integer max_page_items;
        private Integer cur_page;
        private Integer selected_item;

        /**
         * Wraps the array without copying, so the list has a fixed size and writes through it
         * change the array; a missing array gives null, not an empty list.
         */
        public final List<Channel> getData() {
            return data != null ? Arrays.asList(data) : null;
        }

        public final Integer getTotalItems() { return total_items; }
        public final Integer getMaxPageItems() { return max_page_items; }

        public static class Channel {
            private Integer archive;
            private String id;
            private String name;
            private String number;
            private String logo;
            private String cmd;
            private String tv_genre_id;
            private Integer fav;
            private String use_http_tmp_link;
            private String xmltv_id;
            private Integer tv_archive_duration;
            private String tv_archive_type;

            public final String getId() { return id; }
            public final String getName() { return name; }
            public final String getNumber() { return number; }
            public final String getLogo() { return logo; }
            public final String getCmd() { return cmd; }
            public final String getTvGenreId() { return tv_genre_id; }
            public final String getXmltvId() { return xmltv_id; }
            public final String getUseHttpTmpLink() { return use_http_tmp_link; }
            public final Integer getTvArchiveDuration() { return tv_archive_duration; }
            public final String getTvArchiveType() { return tv_archive_type; }
        }
    }
}
