package app.playback;

import androidx.media3.datasource.HttpDataSource;

public final class HttpDataSourceFactory extends HttpDataSource.a_2 {
	public final lf.e_2.a_2 listener;
	public final String userAgent;

	public HttpDataSourceFactory(lf.e_2.a_2 listener, String userAgent) {
		super();
		this.listener = listener;
		this.userAgent = userAgent;
	}

	/**
	 * Each call builds a new source with the same user agent and listener.
	 */
	@Override
	public final HttpDataSource b(HttpDataSource.c_2 properties) {
		return new DelegatingHttpDataSource(properties, this.userAgent, this.listener);
	}
}
