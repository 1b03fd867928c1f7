/*
 * Immutable list item pairing an id with an icon resource and a label resource, compared by all
 * three values.
 */
package app.epg;

import java.util.Objects;

import se.elvinix.tvlibrary.core.ui.view.ItemList;

public final class ResourceLabelItem extends ItemList.IdentifiedItem {

    public final int iconRes;

    public final int label;

    public ResourceLabelItem(int id, int iconRes, int label) {

        // The int id widens to the long item id, so 4 becomes 4L.
        super((long) id);
        this.iconRes = iconRes;
        this.label = label;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ResourceLabelItem resourceLabelItem = (ResourceLabelItem) obj;
        // Requiring the exact class keeps a subclass from equalling a base item with the same
        // values.
        return Objects.equals(this.itemId, resourceLabelItem.itemId) && Integer.valueOf(this.iconRes).equals(Integer.valueOf(resourceLabelItem.iconRes)) && Integer.valueOf(this.label).equals(Integer.valueOf(resourceLabelItem.label));
    }
}
