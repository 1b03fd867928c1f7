/*
 * Adapts a source to the async loader contract: fetch hands the series' seriesId and the callback
 * to the source's loadPrograms and returns its result.
 */
package se.elvinix.tvlibrary.core.data;

import app.catalog.provider.Series;
import app.epg2.EpgSource;
import app.epg2.ResultCallback;

public final class SeriesFilter extends EpgSource.AsyncLoader<app.iptv.model.Series> {
    public final EpgSource source;
    public final Series series;

    public SeriesFilter(EpgSource source, Series series) {
        this.source = source;
        this.series = series;
    }

    @Override public boolean fetch(final ResultCallback<app.iptv.model.Series> callback) {
        return source.loadPrograms(series.seriesId, callback);
    }
}
