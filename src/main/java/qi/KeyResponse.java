/*
 * Wraps a list of records that carry only a key string, read through the response, its list and
 * each item in turn.
 */
package qi;

import java.util.Arrays;
import java.util.List;

public class KeyResponse {

    private KeyItemList MediaContainer;

    public final KeyItemList getMediaContainer() {
        return this.MediaContainer;
    }

    public static class KeyItemList {
        private KeyItem Metadata[];

        public final List<KeyItem> getItems() {
            // Null when no array is set; otherwise a fixed-size view of it.
            return this.Metadata != null ? Arrays.asList(this.Metadata) : null;
        }

        public static class KeyItem {
            private String key;

            public final String getKey() {
                return this.key;
            }
        }
    }
}
