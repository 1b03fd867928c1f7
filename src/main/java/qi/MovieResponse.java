/*
 * Models a list of movie records with library details, artwork paths, ratings, credits and media
 * entries. Credit lists (countries, directors, genres, roles) come back as fixed-size views over
 * their arrays, or null when absent. Media and part are reduced to their first element. Reaching a
 * part key means following getMedia, then getPart, then getKey, with a null check at each step.
 */
package qi;

import java.util.Arrays;
import java.util.List;

public class MovieResponse {

    private MovieList MediaContainer;

    public final MovieList getMediaContainer() {
        return this.MediaContainer;
    }

    public static class MovieList {
        private Movie Metadata[];

        public final List<Movie> getItems() {
            return this.Metadata != null ? Arrays.asList(this.Metadata) : null;
        }

        public static class Movie {
            private Country Country[];
            private Director Director[];
            private Genre Genre[];
            private MovieMedia Media[];
            private Role Role[];
            private Writer Writer[];

            /**
             * This is a boxed Long, so an absent value reads as null; unboxing it to long without
             * a check throws NullPointerException.
             */
            private Long addedAt;

            private Integer duration;
            private Integer year;

            private String art;
            private String audienceRating;
            private String key;
            /**
             * Stored as a String, so section identifiers compare as text, not numbers.
             */
            private String librarySectionID;
            private String summary;
            private String thumb;
            private String title;

            public final Long getAddedAt() {
                return this.addedAt;
            }

            public final String getArt() {
                return art;
            }

            public final String getAudienceRating() {
                return this.audienceRating;
            }

            /**
             * Arrays.asList gives a view backed by the array, so set calls on the returned list
             * change the stored credits; add and remove throw UnsupportedOperationException.
             */
            public final List<Country> getCountries() {
                return this.Country != null ? Arrays.asList(this.Country) : null;
            }

            public final List<Director> getDirectors() {
                return this.Director != null ? Arrays.asList(this.Director) : null;
            }

            public final Integer getDuration() {
                return this.duration;
            }

            public final List<Genre> getGenres() {
                return this.Genre != null ? Arrays.asList(this.Genre) : null;
            }

            public final String getKey() {
                return this.key;
            }

            public final String getLibrarySectionId() {
                return this.librarySectionID;
            }

            public final MovieMedia getMedia() {
                // Returns only Media[0]. The length check keeps a zero-length array from throwing,
                // so an empty or missing media array both give null.
                if (this.Media != null && this.Media.length > 0) {
                    return this.Media[0];
                }

                return null;
            }

            public final List<Role> getRoles() {
                return this.Role != null ? Arrays.asList(this.Role) : null;
            }

            public final String getSummary() {
                return this.summary;
            }

            public final String getThumb() {
                return this.thumb;
            }

            public final String getTitle() {
                return this.title;
            }

            public final Integer getYear() {
                return year;
            }

            public static class MovieMedia {

                private MoviePart Part[];

                public final MoviePart getPart() {
                    // Picks Part[0] only: with an array of two parts, only the first one's key is
                    // reachable, and with none the result is null.
                    if (this.Part != null && this.Part.length > 0) {
                        return this.Part[0];
                    }

                    return null;
                }

                public static class MoviePart {

                    private String file;
                    private String key;

                    /**
                     * The file field has no getter, so this key is the one way to address the part
                     * from outside the class.
                     */
                    public final String getKey() {
                        return this.key;
                    }

                }
            }

            public static class Genre {
                private String tag;

                public final String getTag() {
                    return this.tag;
                }
            }

            /**
             * Country and Writer have no tag getter; a Country reads as its tag (toString), which
             * the movie and series lists join into their country text.
             */
            public static class Country {
                private String tag;

                @Override
                public String toString() {
                    // A missing tag makes toString return null itself, which string concatenation
                    // then shows as the text null.
                    return tag;
                }
            }

            public static class Director {
                private String tag;

                public final String getTag() {
                    return this.tag;
                }
            }

            public static class Writer {
                private String tag;
            }

            public static class Role {
                private String tag;

                public final String getTag() {
                    return this.tag;
                }
            }
        }
    }
}
