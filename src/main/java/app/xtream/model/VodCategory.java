/*
 * On-demand category record; getters expose the id and name, while parent_id has no getter.
 */
package app.xtream.model;

public class VodCategory {

    private String category_id;
    private String category_name;
    private Integer parent_id;

    public final String getCategoryId() {
        return category_id;
    }

    public final String getCategoryName() {
        return category_name;
    }

}
