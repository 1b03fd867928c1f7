/*
 * A retryable fetch that picks one of three EpgSource page queries depending on which constructor
 * arguments are non-null.
 */
package tasks;

import app.epg2.EpgSource;

import java.io.IOException;

import se.elvinix.tvlibrary.core.data.MovieSyncTask;

public final class EpgQueryCallable extends EpgSource.RetryTask {

    public final MovieSyncTask epgTask;
	public final String channelId;
	public final EpgSource repository;
	public final String query;
	public final Integer categoryId;
    
	public EpgQueryCallable(MovieSyncTask epgTask, int retries, String channelId, EpgSource repository, String query, Integer categoryId) {
        super(retries);
        
        this.epgTask = epgTask;
		this.channelId = channelId;
		this.repository = repository;
		this.query = query;
		this.categoryId = categoryId;
    }

	@Override
	public final Object call() throws IOException {
        // A non-null channelId takes priority, so query and categoryId are ignored whenever it is
        // set.
        if (channelId != null) {
            return repository.getChannelPageByTag(channelId);
        }
        
        // Both values must be non-null, and setting only one falls through to the unfiltered page.
        // The sort order is read from the movie task's settings at call time.
        if (query != null && categoryId != null) {
            return repository.getChannelPageFiltered(categoryId, epgTask.settings.getMovieSorting(), query);
        }
        
        return repository.getChannelPage();
    }
	
}
