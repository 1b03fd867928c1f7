/*
 * Checks that a provider's EPG stream can be opened and reports the outcome to a SetupListener as
 * a numeric code. run opens the stream through the ScheduleBackend, using the resource's cache
 * file for the backend's context, and closes it at once. Success passes 0, while an empty URL or a
 * caught exception leaves 15.
 */
package app.epg2;

import android.text.TextUtils;
import android.util.Log;

import app.iptv.model.StreamSource;
import se.elvinix.tvlibrary.core.ui.SetupListener;

import java.io.InputStream;

public final class EpgValidationTask implements Runnable {
    public final ScheduleBackend service;
    public final StreamSource epgResource;
    public final SetupListener callback;

    public EpgValidationTask(
            ScheduleBackend service,
            StreamSource epgResource,
            SetupListener callback
    ) {
        this.service = service;
        this.epgResource = epgResource;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Stays 15 unless the EPG stream could be opened
        int setupCode = 15;

        try {
            if (!TextUtils.isEmpty(epgResource.getUrl())) {
                try {
                    String url = epgResource.getUrl();
                    InputStream inputStream = service.openEpgStream(
                            epgResource.getCacheFile(service.getContext()),
                            url
                    );
                    inputStream.close();
                }
                catch (Throwable e) {
                    throw e;
                }
                // Reached only when openEpgStream returned without throwing; a null stream would
                // fail at close and keep 15.
                setupCode = 0;
            }
        }
        catch (Exception e) {
            Log.e("wh.e", "Unhandled exception when validating epg", e);
        }

        // Runs after success and after any logged Exception; an Error thrown while opening is
        // rethrown and propagates past it.
        callback.onResult(setupCode);
    }
}
