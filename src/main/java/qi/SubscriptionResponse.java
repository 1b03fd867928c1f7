/*
 * Models subscriptions, each with a key and a list of grab operations that each point at one
 * metadata record with its own key. Reaching a grabbed item's key goes from subscription to grab
 * operation, metadata and key, and any link may be null.
 */
package qi;

import java.util.Arrays;
import java.util.List;

public class SubscriptionResponse {

    private SubscriptionList MediaContainer;

    public final SubscriptionList getMediaContainer() {
        return this.MediaContainer;
    }

    public static class SubscriptionList {

        private Subscription MediaSubscription[];

        public final List<Subscription> getSubscriptions() {
            // Null when no subscription array was set; an empty array gives an empty fixed-size
            // list.
            return this.MediaSubscription != null ? Arrays.asList(this.MediaSubscription) : null;
        }

        public static class Subscription {
            private GrabOperation MediaGrabOperation[];
            private String key;

            public final String getKey() {
                return this.key;
            }

            public final List<GrabOperation> getGrabOperations() {
                return this.MediaGrabOperation != null ? Arrays.asList(this.MediaGrabOperation) : null;
            }

            public static class GrabOperation {

                private GrabMetadata Metadata;

                public final GrabMetadata getMetadata() {
                    // Returns a single object, not an array, so no list wrapping applies; it is
                    // null when no metadata was set.
                    return this.Metadata;
                }

                public static class GrabMetadata {
                    private String key;

                    public final String getKey() {
                        return key;
                    }
                }
            }
        }
    }
}
