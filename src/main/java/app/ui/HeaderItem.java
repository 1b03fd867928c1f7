/*
 * Immutable list item that pairs a Long id with a title and an optional description, and is
 * compared on all three. The short constructor boxes the id and leaves the description null. The
 * copy constructor takes the source's itemId.
 */
package app.ui;

import java.util.Objects;

import se.elvinix.tvlibrary.core.ui.view.ItemList;

/**
 * A list item with a title and an optional description.
 */
public class HeaderItem extends ItemList.IdentifiedItem {
    public final String title;
    public final CharSequence description;
    public HeaderItem(String title, long id) {
        this(Long.valueOf(id), title, null);
    }
    /**
     * Requires exactly the same class, so a subclass instance never equals a plain HeaderItem even
     * when all fields match.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && this.getClass() == obj.getClass()) {
            HeaderItem other = (HeaderItem) obj;
            // Objects.equals treats two nulls as equal, so two items without descriptions still
            // compare equal.
            return Objects.equals(this.itemId, other.itemId) && Objects.equals(this.title, other.title) && Objects.equals(this.description, other.description);
        } else {
            return false;
        }
    }
    /** The same value as itemId; callers read it under this name. */
    public final Long id;
    public HeaderItem(Long id, String title, CharSequence description) {
        super(id);
        this.id = id;
        this.title = title;
        this.description = description;
    }
    public HeaderItem(HeaderItem item) {
        // Shares the source's title and description references rather than duplicating them.
        this(item.itemId, item.title, item.description);
    }
}
