/*
 * Base item that adds a collection type string with its getter.
 */
package app.api.model;

public class CollectionItem extends BaseItem {
    private String CollectionType;

    public final String getCollectionType() {
        return this.CollectionType;
    }
}
