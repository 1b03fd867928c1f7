/*
 * Models a series-details record made of episode arrays keyed by string, series metadata, and
 * season entries. Getters narrow fields held as Object, which may be numbers, strings, lists or
 * maps, into one Java type or null. EpisodesBySeason and EpisodeMapCopy are the two concrete
 * EpisodeMap forms: one is built from per-season arrays, the other is copied from an existing map.
 */
package app.xtream.model;

import app.settings2.DeviceUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SeriesDetails {

    private EpisodeMap episodes;
    private SeriesMetadata info;
    private Season[] seasons;

    public final EpisodeMap getEpisodes() {
        return episodes;
    }

    public final SeriesMetadata getInfo() {
        return info;
    }

    public static class SeriesMetadata {

        private String category_id;
        private Object backdrop_path; //can be string or string[]
        private String cast;
        private String director;
        private String genre;
        private String plot;
        private String rating;
        private String releaseDate;
        private Object tmdb; //can be int or string
        private String youtube_trailer;
        // not used variables:
        private String cover;
        private String episode_run_time;
        private String last_modified;
        private String name;
        private String rating_5based;

        /**
         * An ArrayList is copied into a String array, and if any element is not a String the
         * ArrayStoreException makes the result null. A lone String becomes a one-element array,
         * and null or any other type, including other List classes, gives null. For example, ["a",
         * "b"] gives {"a", "b"}, ["a", 3] gives null, and an empty list gives an empty array
         * rather than null.
         */
        public final String[] getBackdropPaths() {
            if (backdrop_path instanceof ArrayList) {
                try {
                    return ((ArrayList<?>) backdrop_path).toArray(new String[0]);
                } catch (ArrayStoreException e) {
                    return null;
                }
            }
            if (backdrop_path instanceof String) {
                return new String[]{(String) backdrop_path};
            }
            return null;
        }

        public final String getCast() {
            return cast;
        }

        public final String getDirector() {
            return director;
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
            return releaseDate;
        }

        /**
         * An Integer is returned as is, and a Double is truncated toward zero, so 1399.0 and
         * 1399.9 both give 1399. A String is parsed strictly, so "1399" gives 1399 while " 1399"
         * or "n/a" gives null. Null or any other type, such as Long, gives null.
         */
        public final Integer getTmdb() {
            if (tmdb instanceof Integer) {
                return (Integer) tmdb;
            }
            if (tmdb instanceof Double) {
                return ((Double) tmdb).intValue();
            }
            if (tmdb instanceof String) {
                try {
                    return Integer.parseInt((String) tmdb);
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

    public static class Season { // not used
        private String air_date;
        private String cover;
        private String cover_big;
        private String name;
        private String overview;
        private String poster_path;
        private Integer episode_count;
        private Integer season_number;
        private Long id;
    }

    public static class Episode {

        private String container_extension;
        private Object episode_num;
        private String id;
        private EpisodeInfo info;
        private String title;
        private Integer season;
        // not used variables:
        private String added;
        private String custom_sid;
        private String direct_source;

        /**
         * info is declared as the memberless EpisodeInfo, so only an EpisodeMovieInfo instance is
         * handed back; null or any other subclass gives null.
         */
        public final EpisodeMovieInfo getInfo() {
            return (info instanceof EpisodeMovieInfo) ? (EpisodeMovieInfo) info : null;
        }

        /**
         * Episode details. Of the fields held as Object, only releasedate and tmdb_id have getters
         * that narrow them.
         */
        public static class EpisodeMovieInfo extends EpisodeInfo {

            private Integer bitrate;
            private String movie_image;
            private String duration;
            private Integer duration_secs;
            private String plot;
            private String rating;
            private Object releasedate;
            private Object season;
            private Object tmdb_id; //can be int or string

            public final Integer getDurationSecs() {
                return duration_secs;
            }

            public final String getMovieImage() {
                return movie_image;
            }

            public final String getPlot() {
                return plot;
            }

            public final String getRating() {
                return rating;
            }

            /**
             * Only a Map or a String produces text. A Map without a "date" key, or any other type,
             * leaves the result null.
             */
            public final String getReleaseDate() {
                String releaseDateString = null;
                if (releasedate instanceof Map<?, ?>) {
                    // Handle a map that holds the date under the key "date"
                    final Map<?, ?> releaseDateMap = (Map<?, ?>) releasedate;
                    if (releaseDateMap.containsKey("date")) {
                        try {
                            // A new SimpleDateFormat is built on each call in the default locale
                            // and time zone. Its input is the map value's toString(), and its
                            // epoch milliseconds go to DeviceUtils.formatDateLong, so a successful
                            // parse returns that method's format rather than the input text.
                            final Date parsedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSSS").parse(releaseDateMap.get("date").toString());
                            releaseDateString = DeviceUtils.formatDateLong(parsedDate.getTime());
                        } catch (Exception ignored) {
                            releaseDateString = releaseDateMap.get("date").toString(); // If there is an error parsing the date, use the original string
                        }
                    }
                } else if (releasedate instanceof String) {
                    // Handle the case where release_date is directly a string
                    releaseDateString = (String) releasedate;
                }
                return releaseDateString;
            }
            /**
             * Same rule as SeriesMetadata.getTmdb: an Integer is kept, a Double is truncated, a
             * String is parsed strictly with failures giving null, and anything else gives null.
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

        }

        public static abstract class EpisodeInfo {}

        public final String getContainerExtension() {
            return container_extension;
        }
        /**
         * An Integer is returned as is. A String goes through Integer.parseInt, so "7" gives 7,
         * while a non-numeric string such as "7a" throws NumberFormatException to the caller
         * instead of giving null. Float and Double are truncated, so 7.0 gives 7, and null, Long
         * or any other type gives null.
         */
        public final Integer getEpisodeNum() {
            if (episode_num instanceof Integer) {
                return (Integer) episode_num;
            }
            if (episode_num instanceof String) {
                return Integer.parseInt((String) episode_num);
            }
            if (episode_num instanceof Float) {
                return ((Float) episode_num).intValue();
            }
            if (episode_num instanceof Double) {
                return ((Double) episode_num).intValue();
            }
            return null;
        }
        public final String getId() {
            return id;
        }
        public final Integer getSeason() {
            return season;
        }
        public final String getTitle() {
            return title;
        }

    }

    /**
     * Abstract base, so getEpisodes can return either concrete form.
     */
    public static abstract class EpisodeMap extends HashMap<String, Episode[]> {}
    /**
     * Each array is keyed by its first episode's season as text, so every array must be non-empty
     * and its first episode must have a non-null season. Arrays whose first episodes are in
     * seasons 1 and 2 give keys "1" and "2", and two arrays for the same season leave only the
     * later one.
     */
    public static class EpisodesBySeason extends EpisodeMap {

        public EpisodesBySeason(List<Episode[]> allEpisodes) {
            for (Episode[] epsForAllSeasons : allEpisodes) put(epsForAllSeasons[0].getSeason().toString(), epsForAllSeasons);
        }

    }
    /**
     * putAll copies the entries, not the arrays, so both maps share the same Episode[] instances.
     * Later key changes in the source map do not show here, but writes into a shared array do.
     */
    public static class EpisodeMapCopy extends EpisodeMap {

        public EpisodeMapCopy(Map<String, Episode[]> episodeMap) {
            putAll(episodeMap);
        }

    }

}
