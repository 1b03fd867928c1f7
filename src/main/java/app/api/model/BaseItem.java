/*
 * Shared base for the id, name, people and provider ids of the item types that extend it.
 */
package app.api.model;

import java.util.Arrays;
import java.util.List;

public abstract class BaseItem {
    private String Id;
    private String Name;
    private Person[] People;
    private ProviderIds ProviderIds;

    public final String getId() {
        return this.Id;
    }

    public final String getName() {
        return this.Name;
    }

    /**
     * Returns null, not an empty list, when no people were set; otherwise a fixed-size view backed
     * by the stored array.
     */
    public final List<Person> getPeople() {
        Person[] people = this.People;
        if (people != null) {
            return Arrays.asList(people);
        }
        return null;
    }

    public final ProviderIds getProviderIds() {
        return this.ProviderIds;
    }
}
