/*
 * Describes DVR entries as a response wrapping one list of records. Each record carries lookup
 * strings and an array of devices, and each device holds tuner text and channel mapping entries.
 * Getters exist for four of the record's strings; the device tree has none here.
 */
package qi;

import java.util.Arrays;
import java.util.List;

public class DvrListResponse {

    private DvrList MediaContainer;

    public final DvrList getMediaContainer() {
        return this.MediaContainer;
    }

    public static class DvrList {

        private Dvr Dvr[];

        public final List<Dvr> getDvrs() {
            // As with the other list getters, null marks a missing array, while an empty array
            // yields an empty, fixed-size list.
            return this.Dvr != null ? Arrays.asList(this.Dvr) : null;
        }

        public static class Dvr {

            private DvrDevice Device[];

            private String country;
            private String epgIdentifier;
            private String key;
            private String language;
            private String lineupTitle;
            private String postalCode;
            private String uuid;

            public final String getEpgIdentifier() {
                return this.epgIdentifier;
            }

            public final String getKey() {
                return this.key;
            }

            public final String getLineupTitle() {
                return this.lineupTitle;
            }

            public final String getUuid() {
                return this.uuid;
            }

            public static class DvrDevice {

                private ChannelMappingEntry ChannelMapping[];
                private String tuners;

                public static class ChannelMappingEntry {

                    private String channelKey;
                    private String enabled;

                }
            }
        }
    }
}
