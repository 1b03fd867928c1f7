package app.epg2;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import org.simpleframework.xml.core.Persister;

import java.io.IOException;
import java.util.Map;
import java.util.function.Supplier;

import app.iptv.model.BackendCapabilities;
import app.iptv.model.RequestParams;
import app.settings2.Availability;
import app.wiring.BillingResultHandler;

import okhttp3.Request;
import okhttp3.Response;

import se.elvinix.tvlibrary.core.ui.SyncResultCallback;

import validation.ValidationListener;

/**
 * What the SeldaVel, WelvaZa and LandaVo backends share: one server at host:port that answers
 * with XML documents, one client per source id, and the setup check that reads the server's version.
 */
public abstract class XmlHttpBackend extends EpgSource {

    public final String baseUrl;

    public XmlHttpBackend(Context context, Availability availability, int id, String name, String url, int port, String username, String password, Map<String, Object> headers, ClientBase client) {
        super(context, availability, id, name, url, port, username, password, headers, client);
        this.baseUrl = String.format(java.util.Locale.ROOT, "%s:%d/", normalizedUrl, flags);
    }

    /** The client of a source id (made once), initialized with the current settings. */
    public static <C extends WolHttpClient> C sharedClient(ArrayMap<Integer, C> instances, Supplier<C> make, Context context, int id, Boolean sync, String url, int port, Boolean ssl, Boolean persistentAuthentication, Boolean authentication, String username, String password, String agent, String macAddress, Map<String, Object> headers, boolean saveFiles) {
        C client;
        synchronized (instances) {
            if (!instances.containsKey(id)) {
                instances.put(id, make.get());
            }
            client = instances.get(id);
        }
        client.initialize(context, sync, url, port, ssl, persistentAuthentication, authentication, username, password, agent, macAddress, headers, saveFiles);
        return client;
    }

    /** The body of a GET of baseUrl + path; an answer other than 2xx throws. */
    public final String get(String path) throws IOException {
        try (Response response = ((WolHttpClient) httpDownloader).client.newCall(new Request.Builder().url(baseUrl + path).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException(String.format("status code: %d", response.code()));
            }
            return response.body().string();
        }
    }

    /** The document read as that type; no document: null. */
    public static <T> T read(Class<T> type, String xml) throws IOException {
        if (xml == null) {
            return null;
        }
        try {
            return new Persister().read(type, xml, false);
        } catch (Exception e) {
            throw new IOException("Unreadable reply", e);
        }
    }

    /** The server's version (the setup check); a server that does not answer throws. */
    public abstract String fetchVersion() throws IOException;

    @Override
    public final boolean loadSchedules(final EventListener<RequestParams> callback) {
        new Thread(() -> {
            try {
                callback.onEvent(0, new RequestParams(fetchVersion(), null, null, null));
            } catch (IOException e) {
                Log.e(getProviderName(), "Unhandled exception when getting server details", e);
                callback.onEvent(getErrorCode(e), null);
            }
        }).start();
        return true;
    }

    @Override
    public final boolean loadSettings(SyncResultCallback callback) {
        if (TextUtils.isEmpty(normalizedUrl)) {
            callback.onResult(12);
            return true;
        } else if (flags == 0) {
            callback.onResult(13);
            return true;
        }
        return loadSchedules(new ValidationListener(callback));
    }

    @Override
    public boolean loadCategories(ResultCallback<BackendCapabilities> callback) {
        callback.onResult(new BackendCapabilities(true, true, false, true, false, false, 10));
        return true;
    }

    @Override
    public boolean loadImages(String url, BillingResultHandler callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean isAuthenticated() {
        return true;
    }

    @Override
    public final ClientBase getDownloader() {
        return httpDownloader;
    }
}
