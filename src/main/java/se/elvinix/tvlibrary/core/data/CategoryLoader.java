package se.elvinix.tvlibrary.core.data;

import java.io.IOException;

import app.epg2.EpgSource;

/**
 * Loads the series categories of a source.
 */
public final class CategoryLoader extends EpgSource.RetryTask {
    public final EpgSource source;

    public CategoryLoader(EpgSource source) {
        super();
        this.source = source;
    }

    /**
     * The caller casts the result to a collection of app.iptv.model.SeriesCategory.
     */
    @Override public Object call() throws IOException {
        return source.getSeriesList();
    }
}
