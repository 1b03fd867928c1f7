/*
 * Collects the content items passed to accept into a caller-supplied list, keeping only those that
 * match an optional category and an optional title substring.
 */
package app.catalog.provider;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Objects;

public final class CategoryFilter implements ContentItem.ContentConsumer {

    public final Integer categoryId;
    public final String query;
    public final ArrayList<ContentItem> results;

    public CategoryFilter(Integer categoryId, String query, ArrayList<ContentItem> results) {
        this.categoryId = categoryId;
        this.query = query;
        this.results = results;
    }

    @Override
    public void accept(ContentItem item) {
        boolean isValid = true;
        final String title = item.title;

        // A null categoryId skips this test; it is widened to Long because Objects.equals of a
        // Long and an Integer is false even for the same number.
        if (categoryId != null && !Objects.equals(item.categoryId, Long.valueOf(categoryId))) {
            isValid = false;
        }
        // An empty query or an empty title passes; the title is lowercased but the query is used
        // as given.
        if (isValid && !TextUtils.isEmpty(query) && !TextUtils.isEmpty(title)
                && !title.toLowerCase().contains(query)) {
            isValid = false;
        }
        if (isValid) {
            results.add(item);
        }
    }
}
