/*
 * Immutable rating entry: an id, a display label and a minimum age, null when no age is given.
 */
package app.tvrating;

public final class Rating {
    public final String id;
    public final String label;
    public final Integer minAge;

    public Rating(Integer minAge, String id, String label) {
        this.id = id;
        this.label = label;
        this.minAge = minAge;
    }
}
