package epg;

import java.util.ArrayList;
import java.util.List;

import icons.Icon;

/**
 * XMLTV channel: id, display names (the first is the name) and icon.
 */
public class Channel {
    public String id;
    public String name;
    public Icon icon;
    public final ArrayList<DisplayName> displayNames = new ArrayList<DisplayName>() {
        @Override
        public boolean add(DisplayName displayName) {
            if (name == null && displayName != null) {
                name = displayName.text;
            }
            return super.add(displayName);
        }
    };

    /**
     * Return the texts of all display names
     */
    public final List<String> getDisplayNames() {
        ArrayList<String> result = new ArrayList<>();
        for (DisplayName displayName : displayNames) {
            if (displayName != null && displayName.text != null) {
                result.add(displayName.text);
            }
        }
        return result;
    }

    /**
     * Return the display names after the first
     */
    public final List<String> alternativeNames() {
        List<String> names = getDisplayNames();
        return names.size() > 1 ? names.subList(1, names.size()) : new ArrayList<String>();
    }
}
