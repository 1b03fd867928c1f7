/*
 * A retryable task whose call returns the channel lookup from the given EpgSource. It uses the
 * implicit RetryTask constructor rather than a retry count.
 */
package tasks;

import app.epg2.EpgSource;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public final class ListCallable extends EpgSource.RetryTask {
	public final EpgSource repository;

	public ListCallable(EpgSource repository) {
		this.repository = repository;
	}

	@Override
	public final Object call() throws IOException, InterruptedException, TimeoutException {
		return repository.getChannelLookup();
	}
	
}
