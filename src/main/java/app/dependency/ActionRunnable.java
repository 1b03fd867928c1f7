/*
 * Runs one of four actions chosen by kind on the target and argument passed in: completing a
 * deferred provider exactly once, refreshing a channel adapter from loader data, loading handshake
 * and profile responses through file and memory caches and reporting a status to a callback, or
 * swapping a video holder's surface texture. Each branch casts target and argument to the types
 * that branch needs, so a kind paired with the wrong objects fails with a ClassCastException.
 */
package app.dependency;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;

import app.epg.EpgDataLoader;
import app.movielink.StalkerProvider;
import app.movielink.StalkerProvider2;

import api.response.StalkerHandshakeResponse;
import api.response.StalkerProfileResponse;

import callback.ResultCallback;

import inject.Deferred;
import inject.Provider;

import video.VideoSurfaceHolder;

import se.quanotec.sparkle.epg.EpgChannelAdapter;

import json.JsonParser;
import json.ParseException2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;
    
    public ActionRunnable(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }
    
    @Override
    public final void run() {
        // Kinds 0, 1 and 2 are matched explicitly, and every other value, negative ones included,
        // takes the surface-swap branch.
        switch (kind) {
            case 0:
                DeferredProvider self = (DeferredProvider) target;
                Provider provider = (Provider) argument;

                // The check runs before the lock, and a second call throws once a provider other
                // than UNSET has been stored.
                if (self.provider != DeferredProvider.UNSET) {
                    throw new IllegalStateException("provide() can be called only once.");
                }

                Deferred.Completer completer;
                // The completer is taken and cleared in the same locked step that stores the
                // provider, so code locking on the same object sees both changes together; the
                // completer itself is called after the lock is released.
                synchronized (self) {
                    completer = self.completer;

                    self.completer = null;
                    self.provider = provider;
                }

                completer.complete(provider);
                break;
            case 1:
                EpgChannelAdapter adapter1 = (EpgChannelAdapter) target;
                EpgDataLoader data1 = (EpgDataLoader) argument;

                // The adapter is told the channel changed with this loader, and null as the second
                // value.
                adapter1.onChannelUpdated(data1, null);
                break;
            case 2:
                loadFromCache();
                break;
            default:
                VideoSurfaceHolder holder = (VideoSurfaceHolder) target;
                SurfaceTexture texture = (SurfaceTexture) argument;

                final SurfaceTexture oldTexture = holder.texture;
                final Surface oldSurface = holder.surface;

                // The holder's fields point at the new texture and surface before any listener is
                // called, so listeners reading the holder see the new pair.
                final Surface surface = new Surface(texture);
                holder.texture = texture;
                holder.surface = surface;

                for (VideoSurfaceHolder.SurfaceListener l : holder.listeners) {
                    l.onSurfaceChanged(surface);
                }
                // The old texture and surface are released only after every listener has been
                // handed the new surface.
                if (oldTexture != null) {
                    oldTexture.release();
                }
                if (oldSurface != null) {
                    oldSurface.release();
                }
                break;
        }
    }

    /**
     * Loads the handshake response (cache key 0) and then the profile response (cache key 1). Each
     * stage re-downloads its file when it is reported expired and parses the file when memory
     * holds no entry. Status 0 means success, classifyError's value marks a failed download, 10 a
     * file that would not parse, and 11 any other IOException. The callback is called on every
     * path.
     */
    private void loadFromCache() {
        // A nonzero status makes every later stage skip its work.
        final int returnStatus[] = new int[] { 0 };
        StalkerProvider self = (StalkerProvider) this.target;
        ResultCallback<Pair<StalkerHandshakeResponse, StalkerProfileResponse>> callback = (ResultCallback<Pair<StalkerHandshakeResponse, StalkerProfileResponse>>) argument;
        try {
            File handshakeCacheFile = self.getProfileCacheFile();
            synchronized (StalkerProvider.LOCK) { // Only one thread refreshes the cache files at a time
                // The lock keeps two threads from downloading into the same file at once. After a
                // successful download the old entry 0 is dropped so the new file is parsed below.
                if (self.isCacheExpired(null, handshakeCacheFile, false)) {
                    try {
                        self.downloadToFile(self.getContext(), ((StalkerProvider2)self.config).getProfileUri().toString(), handshakeCacheFile); // Refresh cached handshake data
                        self.config.cache.remove(0L); // Remove previous cached handshake data
                    } catch (IOException ex) {
                        returnStatus[0] = self.classifyError(ex); // Map the failure to a status code
                    }
                }
            }

            // The file is read only when no entry is held and the download step did not fail.
            if (self.config.cache.get(0L) == null && returnStatus[0] == 0) { // If value is not cached, try to read it from the cache file
                StalkerHandshakeResponse responseData; InputStreamReader inputReader = null;
                FileInputStream fileInput = null;

                try {
                    fileInput = new FileInputStream(handshakeCacheFile);
                    inputReader = new InputStreamReader(fileInput);

                    responseData = new JsonParser().parse(StalkerHandshakeResponse.class, inputReader); // Store response data in cache
                    self.config.cache.put(0L, responseData);
                } catch (ParseException2 ex) {
                    // The unparsable file is deleted and status 10 ends the load; the profile
                    // stage is skipped.
                    handshakeCacheFile.delete();

                    returnStatus[0] = 10;
                } finally { // When done reading, clean up resources
                    // The reader is closed before the stream it wraps. An IOException thrown while
                    // closing falls through to the outer catch and gives status 11.
                    if (inputReader != null) {
                        inputReader.close();
                    }
                    if (fileInput != null) {
                        fileInput.close();
                    }
                }
            }

            // The profile stage runs only when the handshake stage left the status at 0.
            if (returnStatus[0] == 0) {

                File profileCacheFile = self.getAccountCacheFile();
                synchronized (StalkerProvider.LOCK) { // Only one thread refreshes the cache files at a time
                    // The lock and the removal of entry 1 work as in the handshake stage, here for
                    // the account cache file.
                    if (self.isCacheExpired(null, profileCacheFile, false)) {
                        try {
                            self.downloadToFile(self.getContext(), ((StalkerProvider2)self.config).getAccountInfoUri().toString(), profileCacheFile); // Refresh cached profile data
                            self.config.cache.remove(1L); // Remove previous cached profile data
                        } catch (IOException ex) {
                            returnStatus[0] = self.classifyError(ex); // Map the failure to a status code
                        }
                    }
                }

                if (self.config.cache.get(1L) == null && returnStatus[0] == 0) { // If value is not cached, try to read it from the cache file
                    StalkerProfileResponse responseData; InputStreamReader inputReader = null;
                    FileInputStream fileInput = null;

                    try {
                        fileInput = new FileInputStream(profileCacheFile);
                        inputReader = new InputStreamReader(fileInput);

                        responseData = new JsonParser().parse(StalkerProfileResponse.class, inputReader); // Store response data in cache
                        self.config.cache.put(1L, responseData);
                    } catch (ParseException2 ex) {
                        // As with the handshake file, a parse failure deletes the file and sets
                        // status 10.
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
            // Reaches here on IOExceptions that are not handled inside, such as opening a missing
            // cache file or a failed close.
            Log.e("ri.b", "Unhandled exception when getting server details", ex);

            returnStatus[0] = 11;
        }

        // The instanceof checks turn a missing entry into null. For example, a handshake parse
        // failure gives status 10 with a null first value and whatever profile entry was cached
        // earlier.
        callback.onResult(returnStatus[0], new Pair<>(
                self.config.cache.get(0L) instanceof StalkerHandshakeResponse ? (StalkerHandshakeResponse)self.config.cache.get(0L) : null,
                self.config.cache.get(1L) instanceof StalkerProfileResponse ? (StalkerProfileResponse)self.config.cache.get(1L) : null
        ));
    }
}
