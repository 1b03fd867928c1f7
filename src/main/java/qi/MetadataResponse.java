/*
 * Models a list of media metadata records with titles, numbering, dates, ratings and nested media
 * entries that lead down to a part key. Callers walk from response to list, record, first media
 * and first part to reach that key. Each step can return null and must be checked before going on.
 * Directors, writers and roles are held as tag objects with no getters here.
 */
package qi;

import java.util.Arrays;
import java.util.List;

public class MetadataResponse {

    private MetadataList MediaContainer;

    public final MetadataList getMediaContainer() {
        return this.MediaContainer;
    }

    public static class MetadataList {

        private Metadata Metadata[];

        public final List<Metadata> getItems() {
            return this.Metadata != null ? Arrays.asList(this.Metadata) : null;
        }

        public static class Metadata {

            private Director Director[];
            private MetadataMedia Media[];
            private Role Role[];
            private Writer Writer[];

            private String art;
            private String audienceRating;
            private String key;
            private String originallyAvailableAt;
            private String parentTitle;
            private String summary;
            private String thumb;
            private String title;

            private Long addedAt;

            /**
             * Boxed Integer fields stay null when absent, so auto-unboxing them, for example in
             * arithmetic on duration, throws NullPointerException.
             */
            private Integer duration;
            private Integer index;
            private Integer parentIndex;
            private Integer year;

            public final String getAudienceRating() {
                return this.audienceRating;
            }

            public final Integer getDuration() {
                return this.duration;
            }

            public final Integer getIndex() {
                return this.index;
            }

            public final String getKey() {
                return this.key;
            }

            public final MetadataMedia getMedia() {
                // Only the first media entry is exposed, and any further ones are ignored. A
                // missing array and a zero-length one both give null; the length check is what
                // keeps Media[0] from throwing ArrayIndexOutOfBoundsException.
                if (this.Media != null && this.Media.length > 0) {
                    return this.Media[0];
                }

                return null;
            }

            public final String getOriginallyAvailableAt() {
                return this.originallyAvailableAt;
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

            public static class MetadataMedia {

                private MediaPart Part[];

                public final MediaPart getPart() {
                    // Applies the same first-element rule one level down: with parts [a, b] this
                    // returns a, and with none it returns null.
                    if (this.Part != null && this.Part.length > 0) {
                        return this.Part[0];
                    }

                    return null;
                }

                public static class MediaPart {

                    private String file;
                    private String key;

                    /**
                     * The file field has no getter, so the key is the only part value reachable
                     * from outside.
                     */
                    public final String getKey() {
                        return this.key;
                    }

                }
            }

            public static class Director {

                private String tag;
            }

            public static class Writer {
                private String tag;
            }

            public static class Role {
                private String tag;
            }
        }
    }
}
