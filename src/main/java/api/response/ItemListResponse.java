/*
 * Models a bare array of items under js; each item exposes id, title and its censored value, while
 * number is kept without a getter.
 */
package api.response;

import java.util.Arrays;
import java.util.List;

public class ItemListResponse {
    private Item[] js;

    public final List<Item> getItems() {
        return js != null ? Arrays.asList(js) : null;
    }

    public static class Item {
        private String id;
        private String title;
        private Integer number;
        private Integer censored;

        public final String getId() { return id; }
        public final String getTitle() { return title; }
        public final Integer getCensored() { return censored; }
    }
}
