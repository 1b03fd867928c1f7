/*
 * Models a list of series records with library section, artwork, rating, year and credit lists. It
 * follows the movie model but has no duration, added time or media entries, so a series record
 * carries no part key. Each credit getter wraps its array as a fixed-size view, or returns null
 * when the array is absent.
 */
package qi;

import java.util.Arrays;
import java.util.List;

public class ShowResponse {
    private ShowList MediaContainer;

    public final ShowList getMediaContainer() {
        return this.MediaContainer;
    }

    public static class ShowList {
        private Show Metadata[];

        public final List<Show> getItems() {
            return this.Metadata != null ? Arrays.asList(this.Metadata) : null;
        }

        public static class Show {
            private ShowCountry Country[];
            private ShowDirector Director[];
            private ShowGenre Genre[];
            private ShowRole Role[];
            private ShowWriter Writer[];

            private String art;
            private String audienceRating;
            private String key;
            /**
             * Kept as a String, so section ids compare as text.
             */
            private String librarySectionID;
            private String summary;
            private String thumb;
            private String title;

            /**
             * This is a boxed Integer: a series with no year reads as null, and unboxing it throws
             * NullPointerException.
             */
            private Integer year;

            public final String getArt() {
                return this.art;
            }

            public final String getAudienceRating() {
                return this.audienceRating;
            }

            /**
             * The list is backed by the array, so set calls through it change the stored
             * countries, while add and remove throw UnsupportedOperationException.
             */
            public final List<ShowCountry> getCountries() {
                return this.Country != null ? Arrays.asList(this.Country) : null;
            }

            public final List<ShowDirector> getDirectors() {
                return this.Director != null ? Arrays.asList(this.Director) : null;
            }

            public final List<ShowGenre> getGenres() {
                // Returns tag objects, not strings, so callers map each one through getTag. An
                // empty genre array gives an empty list rather than null.
                return this.Genre != null ? Arrays.asList(this.Genre) : null;
            }

            public final String getKey() {
                return this.key;
            }

            public final String getLibrarySectionId() {
                return this.librarySectionID;
            }

            public final List<ShowRole> getRoles() {
                // Follows the same null-or-view rule: with roles [x, y] this returns a two-element
                // list, and with no Role array it returns null.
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

            public static class ShowGenre {
                private String tag;

                public final String getTag() {
                    return this.tag;
                }
            }

            /**
             * ShowCountry and ShowWriter expose no tag getter; a ShowCountry reads as its tag (toString).
             */
            public static class ShowCountry {
                private String tag;

                @Override
                public String toString() {
                    // Returns the raw tag, so a country without one yields null from toString,
                    // which string concatenation shows as the text null.
                    return tag;
                }
            }

            public static class ShowDirector {
                private String tag;

                public final String getTag() {
                    return this.tag;
                }
            }

            public static class ShowWriter {
                private String tag;
            }

            public static class ShowRole {
                private String tag;

                public final String getTag() {
                    return this.tag;
                }
            }
        }
    }
}
