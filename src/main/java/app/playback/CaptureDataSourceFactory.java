/*
 * Creates a data source for one URI, chosen by its scheme. "htsp" URIs get a
 * CapturingHttpDataSource built from the EpgSource. Any other URI gets a RecordingDataSource,
 * which uses that source's headers, user agent and HTTP client. Both kinds share the session's
 * Hashtable of output streams keyed by Uri. Every createDataSource call builds a new source.
 */
package app.playback;

import android.net.Uri;

import androidx.media3.datasource.HttpDataSource;

import app.epg2.EpgSource;
import app.epg2.WolHttpClient;
import app.settings.TvSettings;

import java.io.OutputStream;
import java.util.Hashtable;

public final class CaptureDataSourceFactory implements androidx.media3.datasource.DataSource.Factory {

    public final PlayerCacheController session;
    public final Uri uri;
    public final EpgSource httpConfig;

    public CaptureDataSourceFactory(
            final PlayerCacheController session,
            final Uri uri,
            final EpgSource httpConfig) {
        this.session = session;
        this.uri = uri;
        this.httpConfig = httpConfig;
    }

    @Override
    public final androidx.media3.datasource.DataSource createDataSource() {
        Hashtable<Uri, OutputStream> streams = this.session.streams;

        Uri uri = this.uri;
        if ("htsp".equals(uri.getScheme())) {
            return new CapturingHttpDataSource(
                    this.httpConfig,
                    streams);
        }

        // The EpgSource headers for this URI become default request properties on every request
        // made by the source.
        HttpDataSource.RequestProperties defaultFactory = new HttpDataSource.RequestProperties();

        EpgSource httpConfig = this.httpConfig;
        defaultFactory.set(httpConfig.getHeadersForUris(uri));

        // The cast requires getDownloader() to return a WolHttpClient; any other type throws
        // ClassCastException here.
        WolHttpClient downloader = (WolHttpClient) httpConfig.getDownloader();

        // Settings are read again on each call, so a change to the alternate-client choice applies
        // to the next data source created.
        TvSettings settingsManager = new TvSettings(this.session.context);

        return new RecordingDataSource(
                downloader.getClient(settingsManager.isAlternateClient()),
                defaultFactory,
                httpConfig.getUserAgent(uri),
                streams);
    }
}
