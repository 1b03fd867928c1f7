/*
 * Holds primary and thumb image tags; only the primary tag is readable.
 */
package app.api.model;

public class ImageTags {
    private String Primary;
    private String Thumb;

    public final String getPrimary() {
        return this.Primary;
    }
}
