/*
 * Holds a channel listing as a nested tree: a response wraps one list, which wraps an array of
 * channel records read through getters. No setter or constructor here fills any field, so values
 * come only from code outside these classes.
 */
package qi;

import java.util.Arrays;
import java.util.List;

public class ChannelListResponse {

    private ChannelList MediaContainer;

    public final ChannelList getMediaContainer() {
        return this.MediaContainer;
    }

    public static class ChannelList {

        private Channel Channel[];

        public final List<Channel> getChannels() {
            // Returns null when the array is absent but an empty list when it is present with no
            // entries, so callers must check both. The list is a fixed-size view over the array,
            // so add or remove throws UnsupportedOperationException.
            return this.Channel != null ? Arrays.asList(this.Channel) : null;
        }

        public static class Channel {
            private String callSign;
            private String gridKey;
            private String id;
            private Boolean isHd;
            private String language;
            private String thumb;
            private String title;
            private String vcn;

            public final String getGridKey() {
                return this.gridKey;
            }

            public final String getId() {
                return id;
            }

            public final String getThumb() {
                return this.thumb;
            }

            public final String getTitle() {
                return this.title;
            }

            public final String getVcn() {
                return this.vcn;
            }
        }
    }
}
