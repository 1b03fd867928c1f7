/*
 * Models a movie-details record: an info block whose getters narrow fields held as Object, and a
 * movie-data block that exposes the stream id. tmdb_id and backdrop_path are the fields narrowed,
 * and all other fields are returned as held.
 */
package app.xtream.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VodDetails {

    private VodInfo info;
    private VodMovieData movie_data;

    public final VodInfo getInfo() {
        return info;
    }

    public final VodMovieData getMovieData() {
        return movie_data;
    }

    public static class VodInfo {

        private Object tmdb_id; //can be int or string
        private String rating;
        private String releasedate;
        private Object backdrop_path; //can be a string or string[]

        private String actors;
        private String cast;
        private String country;
        private String description;
        private String director;
        /**
         * Held as a String here, while EpisodeMovieInfo keeps its own duration_secs as an Integer.
         */
        private String duration_secs;
        private String genre;
        private String plot;
        private String runtime;
        private String youtube_trailer;
        // not used variables:
        private Integer bitrate;
        private String age;
        private String cover_big;
        private String duration;
        private String movie_image;
        private String name;
        private String o_name;
        private String status;

        public final String getActors() {
            return actors;
        }

        /**
         * Never returns null. Null or an unexpected type gives a new empty ArrayList, and a String
         * gives a fixed-size one-element list from Arrays.asList. An ArrayList is returned as the
         * same instance, so changes a caller makes to it change this object's field. Unlike
         * SeriesMetadata.getBackdropPaths, missing data yields an empty list instead of null.
         */
        public final List<String> getBackdropPath() {
            if (backdrop_path == null) {
                return new ArrayList<>();
            }
            if (backdrop_path instanceof ArrayList) {
                return (ArrayList<String>) backdrop_path;
            }
            if (backdrop_path instanceof String) {
                return Arrays.asList(new String[]{(String) backdrop_path});
            }
            return new ArrayList<>();
        }

        public final String getCast() {
            return cast;
        }

        public final String getCountry() {
            return country;
        }

        public final String getDescription() {
            return description;
        }

        public final String getDirector() {
            return director;
        }

        public final String getDurationSecs() {
            return duration_secs;
        }

        public final String getGenre() {
            return genre;
        }

        public final String getPlot() {
            return plot;
        }

        public final String getRating() {
            return rating;
        }

        public final String getReleaseDate() {
            return releasedate;
        }

        public final String getRuntime() {
            return runtime;
        }

        /**
         * Same rule as the series getters: an Integer is kept, a Double is truncated (550.0 gives
         * 550), a String is parsed strictly so "550x" gives null, and anything else gives null.
         */
        public final Integer getTmdbId() {
            if (tmdb_id instanceof Integer) {
                return (Integer) tmdb_id;
            }
            if (tmdb_id instanceof Double) {
                return ((Double) tmdb_id).intValue();
            }
            if (tmdb_id instanceof String) {
                try {
                    return Integer.parseInt((String) tmdb_id);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return null;
        }

        public final String getYoutubeTrailer() {
            return youtube_trailer;
        }

    }

    /**
     * Of these fields, only stream_id has a getter, and it may return null.
     */
    public static class VodMovieData {

        private String added;
        private String category_id;
        private String container_extension;
        private String custom_sid;
        private String direct_source;
        private String name;
        private Integer stream_id;

        public final Integer getStreamId() {
            return stream_id;
        }

    }

}
