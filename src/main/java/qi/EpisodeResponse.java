/*
 * Models a list of episode records with numbering, titles, artwork path, genre tags and broadcast
 * time slots. Most getters pass stored values straight through. Genres are flattened from tag
 * objects into plain strings, and broadcasts are wrapped as a list view.
 */
package qi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EpisodeResponse {
    private EpisodeList MediaContainer;

    public final EpisodeList getMediaContainer() {
        return this.MediaContainer;
    }

    public static class EpisodeList {

        private Episode Metadata[];

        public final List<Episode> getItems() {
            return this.Metadata != null ? Arrays.asList(this.Metadata) : null;
        }

        public static class Episode {

            private EpisodeGenre Genre[];
            private Broadcast Media[];

            /**
             * These are boxed Integers, so an absent number stays null rather than becoming zero;
             * unboxing one without a check throws NullPointerException.
             */
            private Integer index;
            private Integer parentIndex;

            private String grandparentTitle;
            private String key;
            private String summary;
            private String thumb;
            private String title;

            /**
             * Builds a new list on each call, so changes to it do not reach the stored genres. A
             * genre whose tag is null adds a null entry, and an empty genre array gives an empty
             * list rather than null.
             */
            public final ArrayList<String> getGenres() {
                if (this.Genre != null) {
                    final ArrayList<String> genres = new ArrayList<>();
                    for (final EpisodeGenre genre : this.Genre) {
                        genres.add(genre.getTag());
                    }

                    return genres;
                }

                return null;
            }

            public final String getGrandparentTitle() {
                return this.grandparentTitle;
            }

            public final Integer getIndex() {
                return this.index;
            }

            public final String getKey() {
                return this.key;
            }

            public final List<Broadcast> getBroadcasts() {
                return this.Media != null ? Arrays.asList(this.Media) : null;
            }

            public final Integer getParentIndex() {
                return this.parentIndex;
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

            public static class Broadcast {
                /**
                 * These boxed Long values stay null when absent. endsAt has no getter, so callers
                 * reading a slot work from the start and the duration.
                 */
                private Long beginsAt;
                private Long duration;
                private Long endsAt;

                public final Long getBeginsAt() {
                    return this.beginsAt;
                }

                public final Long getDuration() {
                    return this.duration;
                }
            }

            public static class EpisodeGenre {
                private String tag;

                public final String getTag() {
                    return this.tag;
                }
            }
        }
    }
}
