package app.playback;

import android.net.Uri;

import androidx.media3.datasource.HttpDataSource;

import java.util.List;
import java.util.Map;

// Forwards every call to a wrapped data source
public class DelegatingHttpDataSource extends androidx.media3.datasource.BaseDataSource implements HttpDataSource {
    /**
     * Every result comes from delegate; this class calls none of its base class's transfer
     * callbacks itself.
     */
    public final t1.a_2 delegate;

    public DelegatingHttpDataSource(HttpDataSource.c_2 headers, String userAgent, okhttp3.Call.Factory callFactory) {
        super(true);

        // The delegate gets its own header object, filled from the given headers.
        HttpDataSource.c_2 newHeaders = new HttpDataSource.c_2();
        newHeaders.a(headers.b());
        delegate = new t1.a_2(newHeaders, userAgent, callFactory);
    }

    @Override
    public long e(androidx.media3.datasource.DataSpec dataSpec) throws HttpDataSourceException {
        return delegate.e(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
        return delegate.read(buffer, offset, length);
    }

    @Override
    public final Uri u() {
        return delegate.u();
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public final Map<String, List<String>> p() {
        return delegate.p();
    }
}
