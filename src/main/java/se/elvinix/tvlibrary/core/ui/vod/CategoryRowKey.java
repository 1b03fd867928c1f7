package se.elvinix.tvlibrary.core.ui.vod;

import app.catalog.provider.MovieRecord;

/**
 * A movie of a category row, with the row adapter that holds it and its position there: the
 * detail refresh of a selected movie carries it to the adapter update.
 */
public final class CategoryRowKey implements se.elvinix.tvlibrary.core.data.MovieSyncTask.Callback {
    public final MovieBrowseFragment.AsyncMovieAdapter adapter;
    public final Integer categoryId;
    public final MovieRecord movie;

    public CategoryRowKey(MovieBrowseFragment.AsyncMovieAdapter adapter, Integer categoryId, MovieRecord movie) {
        this.adapter = adapter;
        this.categoryId = categoryId;
        this.movie = movie;
    }
}
