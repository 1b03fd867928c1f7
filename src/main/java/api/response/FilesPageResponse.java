/*
 * Models one page of file entries under js, with the usual paging counters. Only a FileEntry's id
 * has a getter, and the page exposes neither counter.
 */
package api.response;

import java.util.Arrays;
import java.util.List;

public class FilesPageResponse {
    private FilePage js;

    public final FilePage getPayload() { return js; }

    public static class FilePage {
        private FileEntry[] data;
        private Integer total_items;
        private Integer max_page_items;
        private Integer cur_page;
        private Integer selected_item;

        /**
         * Returns null rather than an empty list when the array is missing; otherwise returns a
         * fixed-size view over the array.
         */
        public final List<FileEntry> getData() {
            return data != null ? Arrays.asList(data) : null;
        }

        public static class FileEntry {
            private String id;
            private String video_id;
            private String series_id;
            private String name;
            private String cmd;
            private String volume_level;
            private String protocol;
            private String url;
            private String quality;
            private String tmp_link_type;
            private String date_add;
            /**
             * Boxed Boolean, so an absent flag is null rather than false.
             */
            private Boolean is_file;
            private String accessed;
            private String languages;
            private Integer for_rent;
            private String file_name;
            private String file_type;
            private String status;
            private String date_modify;

            public final String getId() { return id; }
        }
    }
}
