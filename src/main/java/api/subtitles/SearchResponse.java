/*
 * Models a paged search result as a chain of nested objects: a top-level array of items, each
 * wrapping an attributes object that holds feature details and an array of files with ids. Callers
 * walk getData, then getAttributes, then getFeatureDetails or getFiles, and any step can yield
 * null when the matching field was absent. The paging counts are stored but not exposed. The fps
 * and ratings getters also turn non-positive values into null, so callers see zero as no value.
 */
package api.subtitles;

import java.util.Arrays;
import java.util.List;

public class SearchResponse {
    private SearchResultItem[] data;
    private Integer page;
    private Integer per_page;
    private Integer total_count;
    private Integer total_pages;

    public final List<SearchResultItem> getData() {
        // Returns null, not an empty list, when data is absent; the list is fixed size and backed
        // by the array.
        return data != null ? Arrays.asList(data) : null;
    }

    public static class SubtitleAttributes {
        private Integer download_count;

        public final Integer getDownloadCount() {
            return download_count;
        }

        private FeatureDetails feature_details;
        private ResultFile[] files;
        private Float fps;

        public final FeatureDetails getFeatureDetails() {
            return feature_details;
        }

        public final List<ResultFile> getFiles() {
            return files != null ? Arrays.asList(files) : null;
        }

        public final Float getFps() {
            // A missing or non-positive fps becomes null: 0.0 returns null while 25.0 returns
            // 25.0; NaN also fails the > 0 test and yields null.
            return fps != null && fps > 0 ? fps : null;
        }

        private Boolean hearing_impaired;

        public final Boolean getHearingImpaired() {
            return hearing_impaired;
        }

        public final String getLanguage() {
            return language;
        }

        private String language;
        @SuppressWarnings("unused")
        private Boolean hd;
        private Float ratings;
        @SuppressWarnings("unused")
        private String subtitle_id;
        @SuppressWarnings("unused")
        private String url;

        public final Float getRatings() {
            // Same rule as getFps: a null, zero or negative rating returns null.
            return ratings != null && ratings > 0 ? ratings : null;
        }
    }

    public static class SearchResultItem {
        public final SubtitleAttributes getAttributes() {
            return attributes;
        }

        private SubtitleAttributes attributes;
        @SuppressWarnings("unused")
        private String id;
    }

    public static class ResultFile {
        private Integer file_id;

        public final Integer getFileId() {
            return file_id;
        }

        @SuppressWarnings("unused")
        private String file_name;
    }

    public static class FeatureDetails {
        private Integer episode_number;
        private Integer feature_id;
        private String parent_title;

        public final String getParentTitle() {
            return parent_title;
        }

        private Integer season_number;
        private String title;

        public final String getTitle() {
            return title;
        }

        @SuppressWarnings("unused")
        private Integer year;
    }
}
