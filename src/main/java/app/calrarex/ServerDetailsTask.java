/*
 * Runnable with three jobs, chosen by kind. Kind 0 points a movie browse fragment at a category
 * and refreshes it, kind 1 cancels a WorkManager job by its id, and any other kind fetches server
 * account details for an XtreamProvider and reports them to an EventListener. The fetch refreshes
 * the provider's cache file when it has expired, parses the file into an AccountInfo held in the
 * downloader's response cache under key 0, and then calls onEvent with an error code and the
 * cached details or null.
 */
package app.calrarex;

import android.util.Log;


import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.UUID;

import app.epg2.EventListener;
import app.registry.XtreamProvider;
import se.elvinix.tvlibrary.core.ui.vod.CategoryItemListener;
import se.elvinix.tvlibrary.core.ui.vod.MovieBrowseFragment;
import app.settings2.DeviceUtils;
import app.xtream.model.AccountInfo;

public final class ServerDetailsTask implements Runnable {

    public final int kind;
    public final Object receiver;
    public final Object argument;

    public ServerDetailsTask(Object receiver, int kind, Object argument) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
    }

    private final void runForWorkId() {
        androidx.work.WorkManager workTarget = (androidx.work.WorkManager) this.receiver;
        // The UUID is turned into a string and parsed back, which gives an equal UUID for
        // cancelWorkById.
        String uuid = ((UUID) this.argument).toString();
        workTarget.cancelWorkById(UUID.fromString(uuid));
    }

    private final void loadServerDetails() {
        XtreamProvider xtreamProvider = (XtreamProvider) this.receiver;
        EventListener eventListener = (EventListener) this.argument;
        // error stays 0 on success; each failure path below sets its own code, and that code is
        // what onEvent receives.
        int error = 0;
        try {
            File serverInfoCacheFile = xtreamProvider.getServerInfoCacheFile();
            // The expiry check and the download run under XtreamProvider.cacheLock, so other code
            // holding that lock cannot check or rewrite the file at the same time.
            synchronized (XtreamProvider.cacheLock) {
                if (xtreamProvider.isCacheExpired(null, serverInfoCacheFile, false)) {
                    try {
                        xtreamProvider.downloadServerInfo(xtreamProvider.getBaseUrl(), xtreamProvider.getPlayerApiUrl(), serverInfoCacheFile);
                        // After a successful download the old parsed entry under key 0 is dropped,
                        // so the fresh file is parsed below. If the download throws, the old entry
                        // stays and is the one reported.
                        xtreamProvider.httpDownloader.responseCache.remove(0L);
                    } catch (SocketTimeoutException e) {
                        error = 1;
                    } catch (UnknownHostException e) {
                        error = 3;
                    } catch (IOException e) {
                        // A wrapped timeout maps to 1, the same as a direct one, while a wrapped
                        // unknown host maps to 11 rather than the 3 used for a direct one.
                        if (e.getCause() instanceof SocketTimeoutException) {
                            error = 1;
                        } else if (e.getCause() instanceof UnknownHostException) {
                            error = 11;
                        } else {
                            // Otherwise a message that is a whole number becomes the code, with
                            // the cause's message tried next and 11 used when neither gives a
                            // positive number.
                            error = DeviceUtils.parseIntOrZero(e.getMessage());
                            // writeStream wraps the downloader's "401" in an IOException of its own
                            if (error <= 0 && e.getCause() != null) error = DeviceUtils.parseIntOrZero(e.getCause().getMessage());
                            if (error <= 0) {
                                error = 11;
                            }
                        }
                    }
                }
            }
            // The file is parsed only when nothing is cached and nothing failed above, so after a
            // failed refresh any cached details are reported unchanged.
            if (xtreamProvider.httpDownloader.responseCache.get(0L) == null && error == 0) {
                FileInputStream fileInputStream = null;
                InputStreamReader inputStreamReader = null;
                try {
                    try {
                        fileInputStream = new FileInputStream(serverInfoCacheFile);
                        inputStreamReader = new InputStreamReader(fileInputStream);
                        // Gson reads the whole JSON file into one AccountInfo, which is stored
                        // under key 0 and reused by later calls until a download removes it.
                        xtreamProvider.httpDownloader.responseCache.put(0L, new com.google.gson.Gson().fromJson(inputStreamReader, AccountInfo.class));
                    } catch (com.google.gson.JsonSyntaxException e) {
                        // the cached server details can't be read: remove them
                        serverInfoCacheFile.delete();
                        error = 10;
                    }
                } catch (Throwable th) {
                    if (inputStreamReader != null) {
                        inputStreamReader.close();
                    }
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                    throw th;
                }
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            }
        } catch (IOException e) {
            // Any IOException that escapes the steps above, such as one from opening or closing
            // the cache file, is reported as 11 together with whatever details are cached.
            Log.e("zi.a", "Unhandled exception when getting server details", e);
            eventListener.onEvent(11, xtreamProvider.httpDownloader.responseCache.get(0L) instanceof AccountInfo ? (AccountInfo) xtreamProvider.httpDownloader.responseCache.get(0L) : null);
            return;
        }
        eventListener.onEvent(error, xtreamProvider.httpDownloader.responseCache.get(0L) instanceof AccountInfo ? (AccountInfo) xtreamProvider.httpDownloader.responseCache.get(0L) : null);
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Kind 0 stores the argument as the fragment's last category id and refreshes the
                // main fragment; the argument must be a Long or null.
                MovieBrowseFragment fragment = ((CategoryItemListener) this.receiver).fragment;
                fragment.lastCategoryId = (Long) this.argument;
                fragment.updateMainFragment(false);
                return;
            case 1:
                runForWorkId();
                return;
            default:
                loadServerDetails();
                return;
        }
    }
}
