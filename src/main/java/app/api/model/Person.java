/*
 * Person entry with name and type getters; its role field is stored but has no getter.
 */
package app.api.model;

public class Person {
    private String Name;
    private String Role;
    private String Type;

    public final String getName() {
        return this.Name;
    }

    public final String getType() {
        return this.Type;
    }
}
