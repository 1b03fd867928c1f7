/*
 * Keeps tags in a map keyed by id, exposes the live map, and can purge entries whose Tag reports
 * isEmpty.
 */
package app.iptv.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TagRegistry
{

    private final Map<String, Tag> Tags = new HashMap<>();

    public final void removeEmptyTags()
    {
        Iterator<Map.Entry<String, Tag>> it = Tags.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, Tag> pair = it.next();

            if (pair.getValue().isEmpty()) {
                it.remove();
            }
        }
    }

    public final Tag getTag(String id)
    {
        return Tags.get(id);
    }

    /**
     * Returns the live map, so anything put into it is seen by getTag, hasTags and
     * removeEmptyTags.
     */
    public final Map<String, Tag> getTags()
    {
        return Tags;
    }

    public final boolean hasTags()
    {
        return !Tags.isEmpty();
    }

}
