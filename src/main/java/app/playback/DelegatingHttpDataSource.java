/*
 * Wraps an OkHttp-backed HttpDataSource that is built once in the constructor, and passes every
 * open, read, close, header and response query straight to it. open, read and close stay
 * overridable, so subclasses can observe data as it flows. The header and response methods are
 * final, so those calls always reach the delegate unchanged.
 */
package app.playback;

import android.net.Uri;

import androidx.media3.datasource.HttpDataSource;

import java.util.List;
import java.util.Map;

// Forwards every call to a wrapped data source
public class DelegatingHttpDataSource extends androidx.media3.datasource.BaseDataSource implements HttpDataSource {
    public final HttpDataSource delegate;

    public DelegatingHttpDataSource(HttpDataSource.RequestProperties headers, String userAgent, okhttp3.Call.Factory callFactory) {
        // Marks this source as network-backed for BaseDataSource.
        super(true);

        // The delegate's default request properties are built from a snapshot of the given
        // headers, together with the user agent and the shared call factory.
        HttpDataSource.RequestProperties newHeaders = new HttpDataSource.RequestProperties();
        newHeaders.set(headers.getSnapshot());
        delegate = new androidx.media3.datasource.okhttp.OkHttpDataSource.Factory(callFactory).setUserAgent(userAgent).setDefaultRequestProperties(newHeaders.getSnapshot()).createDataSource();
    }

    @Override
    public long open(androidx.media3.datasource.DataSpec dataSpec) throws HttpDataSourceException {
        return delegate.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
        return delegate.read(buffer, offset, length);
    }

    @Override
    public final Uri getUri() {
        return delegate.getUri();
    }

    /**
     * The delegate holds all connection state, so closing it is the only cleanup needed.
     */
    @Override
    public void close() throws HttpDataSourceException {
        delegate.close();
    }

    @Override
    public final void setRequestProperty(String name, String value) {
        delegate.setRequestProperty(name, value);
    }

    @Override
    public final void clearRequestProperty(String name) {
        delegate.clearRequestProperty(name);
    }

    @Override
    public final void clearAllRequestProperties() {
        delegate.clearAllRequestProperties();
    }

    @Override
    public final int getResponseCode() {
        return delegate.getResponseCode();
    }

    @Override
    public final Map<String, List<String>> getResponseHeaders() {
        return delegate.getResponseHeaders();
    }
}
