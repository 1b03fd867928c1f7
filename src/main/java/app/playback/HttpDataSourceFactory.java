/*
 * Creates a DelegatingHttpDataSource for each request, passing the base factory's default request
 * properties together with the user agent and OkHttp call factory fixed at construction.
 */
package app.playback;

import androidx.media3.datasource.HttpDataSource;

public final class HttpDataSourceFactory extends HttpDataSource.BaseFactory {
	public final okhttp3.Call.Factory listener;
	public final String userAgent;

	public HttpDataSourceFactory(okhttp3.Call.Factory listener, String userAgent) {
		super();
		this.listener = listener;
		this.userAgent = userAgent;
	}

	@Override
	public final HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties properties) {
		return new DelegatingHttpDataSource(properties, this.userAgent, this.listener);
	}
}
