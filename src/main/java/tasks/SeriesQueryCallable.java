/*
 * A retryable fetch that chooses one of three EpgSource program page queries depending on which
 * constructor arguments are non-null.
 */
package tasks;

import app.epg2.EpgSource;

import java.io.IOException;

import se.elvinix.tvlibrary.core.data.SeriesSyncer;

public final class SeriesQueryCallable extends EpgSource.RetryTask {

	public final SeriesSyncer seriesTask;
	public final String seriesId;
	public final EpgSource repository;
	public final String query;
	public final Integer categoryId;

	public SeriesQueryCallable(SeriesSyncer seriesTask, int retries, String seriesId, EpgSource repository, String query, Integer categoryId) {
        super(retries);
        
        this.seriesTask = seriesTask;
		this.seriesId = seriesId;
		this.repository = repository;
		this.query = query;
		this.categoryId = categoryId;
    }

	@Override
	public final Object call() throws IOException {
        // A non-null seriesId takes priority, and query and categoryId are then ignored.
        if (seriesId != null) {
            return repository.getProgramPageByChannel(seriesId);
        }
        
        // Filtering needs both query and categoryId; with only one set, the call falls back to the
        // plain page. The sort order comes from the series task's database at call time.
        if (query != null && categoryId != null) {
            return repository.getProgramPageFiltered(categoryId, seriesTask.database.getSeriesSorting(), query);
        }
        
        return repository.getProgramPage();
    }
	
}
