/*
 * Models one page of a movie listing: a MoviePage under js holds the Movie array and paging
 * counters, and each Movie exposes its descriptive fields through plain getters. Fields whose type
 * can be a number or a string are stored as Object and converted on read. The tmdb id becomes an
 * Integer, and the series and movie flags become Boolean values from either numeric or string
 * forms.
 */
package api.response;

import java.util.Arrays;
import java.util.List;

public class MovieListResponse {
    private MoviePage js;

    public final MoviePage getPayload() { return js; }

    public static class MoviePage {
        private Movie[] data;
        private Integer total_items;
        private Integer max_page_items;
        private Integer cur_page;
        private Integer selected_item;

        public final List<Movie> getData() {
            return data != null ? Arrays.asList(data) : null;
        }

        public final Integer getTotalItems() { return total_items; }
        public final Integer getMaxPageItems() { return max_page_items; }

        public static class Movie {
            private String id;
            private String name;
            private Integer[] series;
            private String time;
            /**
             * Declared Object because the value may hold a number or a string; getIsSeries turns
             * it into a Boolean.
             */
            private Object is_series;
            private Object is_movie;
            private String year;
            private String screenshot_uri;
            private String cmd;
            private String description;
            private Integer has_files;
            private Integer fav;
            private String genres_str;
            private String actors;
            private String director;
            private Object tmdb_id;
            private String rating_imdb;
            private String category_id;
            private String added;
            private Integer censored;

            public final String getId() { return id; }
            public final String getName() { return name; }
            public final String getScreenshotUri() { return screenshot_uri; }
            public final String getCmd() { return cmd; }
            public final String getDescription() { return description; }
            public final String getActors() { return actors; }
            public final String getDirector() { return director; }
            public final String getCategoryId() { return category_id; }
            public final String getTime() { return time; }
            public final String getYear() { return year; }
            public final Integer getHasFiles() { return has_files; }
            public final Integer getFav() { return fav; }
            public final String getGenresStr() { return genres_str; }
            public final String getAdded() { return added; }
            public final Integer getCensored() { return censored; }
            public final String getRatingImdb() { return rating_imdb; }

            // The id may arrive as a number or as a string.
            public final Integer getTmdbId() {
                // intValue truncates a Double, so 550.0 gives 550 and 12.9 gives 12.
                if (tmdb_id instanceof Integer) return (Integer) tmdb_id;
                if (tmdb_id instanceof Double) return ((Double) tmdb_id).intValue();
                if (tmdb_id instanceof String) {
                    // Text such as "550" parses to 550; text that is not a whole number, such as
                    // "abc" or "5.5", yields null instead of throwing.
                    try { return Integer.parseInt((String) tmdb_id); }
                    catch (NumberFormatException e) { return null; }
                }
                // Returns null for a missing value or for any other type, such as Boolean or Long.
                return null;
            }

            public final Boolean getIsSeries() {
                // Only 1 counts as true, and any other Integer or Double is false; Boolean or a
                // missing value give null.
                if (is_series instanceof Integer) return ((Integer) is_series) == 1;
                if (is_series instanceof Double) return ((Double) is_series) == 1;
                // A string counts as true only when it is exactly "1"; "true" or " 1" give false.
                if (is_series instanceof String) return "1".equals(is_series);
                return null;
            }

            /**
             * Applies the same rules as getIsSeries to is_movie: 1 or "1" is true, other numbers
             * and strings are false, and anything else is null.
             */
            public final Boolean getIsMovie() {
                if (is_movie instanceof Integer) return ((Integer) is_movie) == 1;
                if (is_movie instanceof Double) return ((Double) is_movie) == 1;
                if (is_movie instanceof String) return "1".equals(is_movie);
                return null;
            }

            /**
             * Returns null when no series array was stored; otherwise returns a fixed-size view
             * that shares the array.
             */
            public final List<Integer> getSeries() {
                return series != null ? Arrays.asList(series) : null;
            }
        }
    }
}
