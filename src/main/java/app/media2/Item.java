/*
 * Base for named media entries: toString returns the name, offset starts at -1, and subclasses
 * supply the duration.
 */
package app.media2;

public abstract class Item {
    public final String itemName;

    public final boolean enabled = true;
    public ItemOwner owner;
    public long offset = -1;

    public Item(String name) {
        itemName = name;
    }

    @Override
    public final String toString() {
        return itemName;
    }

    public abstract long getDuration();
}
