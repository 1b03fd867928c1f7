package app.dependency;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;

import app.epg.ProgramGuideManager;
import app.movielink.StalkerProvider;
import app.movielink.StalkerClient;

import api.response.AccountResponse;
import api.response.SettingsResponse;

import callback.ResultCallback;



import se.quanotec.sparkle.epg.EpgChannelAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The Stalker portal cache load, kind 2 of the merged app.dependency.ActionRunnable (whose kind 1,
 * the guide channel update, is ChannelUpdateRunnable, and whose other kinds are library code): reads
 * the handshake and profile responses from their cache files, downloading them when expired.
 */
public final class StalkerCacheLoadRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;
    
    public StalkerCacheLoadRunnable(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }
    
    @Override
    public final void run() {
        switch (kind) {
            case 2:
                loadFromCache();
                break;
            default:
                break;
        }
    }

    private void loadFromCache() {
        // Status is held in a one-element array: 0 means success, 10 a cache file that failed to
        // parse, 11 an IOException not caught inside, and other values come from classifyError.
        final int returnStatus[] = new int[] { 0 };
        StalkerProvider self = (StalkerProvider) this.target;
        ResultCallback<Pair<SettingsResponse, AccountResponse>> callback = (ResultCallback<Pair<SettingsResponse, AccountResponse>>) argument;
        try {
            File handshakeCacheFile = self.getProfileCacheFile();
            synchronized (StalkerProvider.LOCK) { // Only one thread refreshes the cache files at a time
                // Cache key 0L holds the SettingsResponse read from getProfileCacheFile;
                // key 1L holds the AccountResponse read from getAccountCacheFile.
                if (self.isCacheExpired(null, handshakeCacheFile, false)) {
                    try {
                        self.downloadToFile(self.getContext(), ((StalkerClient)self.httpDownloader).getProfileUri().toString(), handshakeCacheFile); // Refresh cached handshake data
                        // Dropping the in-memory entry after a new download makes the read below
                        // parse the new file instead of returning the old value.
                        self.httpDownloader.responseCache.remove(0L); // Remove previous cached handshake data
                    } catch (IOException ex) {
                        returnStatus[0] = self.getErrorCode(ex); // Map the failure to a status code
                    }
                }
            }

            // A failed download leaves status nonzero, so the file is not read and any older
            // cached value stays.
            if (self.httpDownloader.responseCache.get(0L) == null && returnStatus[0] == 0) { // If value is not cached, try to read it from the cache file
                SettingsResponse responseData; InputStreamReader inputReader = null;
                FileInputStream fileInput = null;

                try {
                    fileInput = new FileInputStream(handshakeCacheFile);
                    inputReader = new InputStreamReader(fileInput);

                    responseData = new Gson().fromJson(inputReader, SettingsResponse.class); // Store response data in cache
                    self.httpDownloader.responseCache.put(0L, responseData);
                } catch (JsonParseException ex) {
                    // A file that does not parse is deleted and status becomes 10, which also
                    // skips the profile step below.
                    handshakeCacheFile.delete();

                    returnStatus[0] = 10;
                } finally { // When done reading, clean up resources
                    if (inputReader != null) {
                        inputReader.close();
                    }
                    if (fileInput != null) {
                        fileInput.close();
                    }
                }
            }

            // The profile step runs only when the handshake step left status at 0.
            if (returnStatus[0] == 0) {

                File profileCacheFile = self.getAccountCacheFile();
                synchronized (StalkerProvider.LOCK) { // Only one thread refreshes the cache files at a time
                    if (self.isCacheExpired(null, profileCacheFile, false)) {
                        try {
                            self.downloadToFile(self.getContext(), ((StalkerClient)self.httpDownloader).getAccountInfoUri().toString(), profileCacheFile); // Refresh cached profile data
                            self.httpDownloader.responseCache.remove(1L); // Remove previous cached profile data
                        } catch (IOException ex) {
                            returnStatus[0] = self.getErrorCode(ex); // Map the failure to a status code
                        }
                    }
                }

                if (self.httpDownloader.responseCache.get(1L) == null && returnStatus[0] == 0) { // If value is not cached, try to read it from the cache file
                    AccountResponse responseData; InputStreamReader inputReader = null;
                    FileInputStream fileInput = null;

                    try {
                        fileInput = new FileInputStream(profileCacheFile);
                        inputReader = new InputStreamReader(fileInput);

                        responseData = new Gson().fromJson(inputReader, AccountResponse.class); // Store response data in cache
                        self.httpDownloader.responseCache.put(1L, responseData);
                    } catch (JsonParseException ex) {
                        profileCacheFile.delete();

                        returnStatus[0] = 10;
                    } finally { // When done reading, clean up resources
                        if (inputReader != null) {
                            inputReader.close();
                        }
                        if (fileInput != null) {
                            fileInput.close();
                        }
                    }
                }
            }
        } catch (IOException ex) {
            // Reaching here, from opening or closing a cache file, sets status 11 and skips any
            // step not yet done.
            Log.e("ri.b", "Unhandled exception when getting server details", ex);

            returnStatus[0] = 11;
        }

        // The callback always runs exactly once; each half of the pair is null when its key is
        // absent or holds another type, so a nonzero status can still come with older cached
        // values.
        callback.onResult(returnStatus[0], new Pair<>(
                self.httpDownloader.responseCache.get(0L) instanceof SettingsResponse ? (SettingsResponse)self.httpDownloader.responseCache.get(0L) : null,
                self.httpDownloader.responseCache.get(1L) instanceof AccountResponse ? (AccountResponse)self.httpDownloader.responseCache.get(1L) : null
        ));
    }
}
