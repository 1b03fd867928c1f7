/*
 * Connects the app to an HTSP server and keeps a local copy of the server's tags, channels,
 * recordings and recording rules. configure() stores the settings and replaces the HtspClient
 * transport, registering this object on it as both listener and middleware. While authentication
 * is enabled and not yet done, intercept() runs a hello and authenticate exchange before letting
 * requests through. onMessage() merges each add or update message into the maps field by field,
 * removes entries on delete, passes subscription traffic to the playback screen and releases the
 * initial-sync latch. onDisconnected() clears all of it and arms a fresh latch.
 */
package app.ixvevik;

import android.content.Context;
import android.net.Uri;

import app.epg2.ClientBase;
import app.settings2.DeviceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * HTSP backend: authenticates the connection and mirrors the server's
 * asynchronous tag, channel and recording messages into local maps.
 */
public final class HtspConnection extends ClientBase
        implements HtspClient.Listener, HtspClient.Middleware {
    public static final HashMap<Integer, HtspConnection> connections = new HashMap<>();
    /**
     * A single lock shared by every instance, so the authentication handshakes of all connections
     * run one at a time.
     */
    public static final Object lock = new Object();
    /**
     * These two are static: the last configure() call on any instance decides the name and version
     * sent in every hello.
     */
    public static String clientName;
    public static String clientVersion;

    // state mirrored from asynchronous server messages
    public final HashMap<Long, Map<String, Object>> tags = new HashMap<>();
    public final HashMap<Long, Map<String, Object>> channels = new HashMap<>();
    /**
     * Keyed by the Long recording id, like tags and channels, whereas autorec and timerec entries
     * use String ids.
     */
    public final HashMap dvrEntries = new HashMap();
    public final HashMap<String, Map<String, Object>> autorecEntries = new HashMap<>();
    public final HashMap<String, Map<String, Object>> timerecEntries = new HashMap<>();

    /**
     * Keyed by recording id; RemoveEntryCallback drops an id from this map once the server has
     * answered its removal request.
     */
    public final HashMap<Long, TimedValue> pendingDeletions = new HashMap<>();
    /** The stream of each subscription, for its data source (app.playback.ItemListFragment). */
    public final HashMap<Long, java.util.concurrent.LinkedBlockingQueue<byte[]>> subscriptions = new HashMap<>();

    /**
     * Together with a non-null username, this makes intercept() run the login handshake.
     */
    public boolean authEnabled;
    public String hostname;
    public int port;
    public HtspClient transport;
    public String username;
    public String password;

    // released once the initial sync has completed
    public CountDownLatch initialSyncLatch = new CountDownLatch(1);
    /**
     * Cleared by reset2() and onDisconnected(), so the next intercepted request repeats the
     * handshake.
     */
    public boolean authenticated;

    public long lastActivity;

    @Override
    public final void onConnected() {
        // Asks the server for the asynchronous metadata stream that onMessage() merges into the
        // maps; the reply itself is not handled.
        HtspClient cli = this.transport;
        if (cli != null)
            cli.sendAsync(new HtspMessage("enableAsyncMetadata"), null);
    }

    @Override
    public final HtspMessage intercept(HtspClient.MessageChain chain) {
        // The shared lock keeps two requests that arrive on an unauthenticated connection from
        // both running the handshake; the second one sees the flag the first has set.
        synchronized (lock) {
            if (authEnabled && !authenticated) {
                String usr = username;
                if (usr != null) {
                    HtspMessage hello = new HelloRequest("hello");
                    hello.put(34, "htspversion");
                    hello.put(clientName, "clientname");
                    hello.put(clientVersion, "clientversion");
                    HtspMessage response = chain.process(hello);
                    if (response != null) {
                        // Without a challenge, no authenticate request is sent and the flag stays
                        // false, so the next request tries again.
                        byte[] challenge = response.getBytes2("challenge");
                        if (challenge != null) {
                            HtspMessage authenticateRequest = new AuthenticateRequest("authenticate");
                            authenticateRequest.put(usr, "username");
                            String pwd = password;
                            if (pwd != null) {
                                // Without a password, the authenticate request carries only the
                                // username.
                                authenticateRequest.put(computeDigest(pwd, challenge), "digest");
                            }
                            HtspMessage authResponse = chain.process(authenticateRequest);
                            if (authResponse != null) {
                                // A non-null reply is all that is checked before the flag is set.
                                authenticated = true;
                            }
                        }
                    }
                }
            }
        }

        // The caller's request then continues down the chain, whatever the outcome of the
        // handshake.
        return chain.process(chain.getResponse());
    }

    /**
     * Returns the 20-byte SHA-1 of the UTF-8 password bytes followed by the raw challenge bytes,
     * the value sent as the authenticate digest. A missing algorithm or charset is rethrown as a
     * RuntimeException.
     */
    public static byte[] computeDigest(String password, byte[] challenge) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-1 is not supported");
        }
        try {
            md.update(password.getBytes("utf8"));
            md.update(challenge);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException("UTF-8 is not supported");
        }
        return md.digest();
    }

    @Override
    public final void reset2() {
        // Only the login state is dropped; the transport stays open, and the next intercepted
        // request logs in again.
        authenticated = false;
    }

    @Override
    public final boolean download(String url, OutputStream outputStream, Integer connectTimeout) {
        Uri uri = Uri.parse(url);
        InputStream inputStream = null;
        try {
            try {
                // Only http and https URLs are opened through java.net.URL, and paths starting
                // with imagecache/ are read from the server over the transport. Any other URL
                // leaves the stream null and the method returns false.
                if ((uri.getScheme() != null) &&
                        (uri.getScheme().equalsIgnoreCase("http") ||
                                uri.getScheme().equalsIgnoreCase("https"))) {
                    inputStream = new URL(url).openStream();
                } else if (url.startsWith("imagecache/")) {
                    inputStream = new HtspFileInputStream(transport, url);
                }
                if (inputStream != null) {
                    byte[] buf = new byte[8192];
                    int nrBytes;
                    while ((nrBytes = inputStream.read(buf)) != -1) {
                        outputStream.write(buf, 0, nrBytes);
                    }
                    // True only after the whole input has been copied up to end of stream.
                    return true;
                }
            } catch (IllegalArgumentException e) {
                // A bad URL is wrapped as an IOException, so that the catch below treats it like a
                // read failure.
                throw new IOException("Failed to open input stream", e);
            }
        }
        catch (IOException e)
        {
            // rethrown unchecked, the overridden method declares no exceptions
            throw sneakyThrow(e);
        }
        finally
        {
            // The output stream is flushed and closed on every path, so callers cannot keep
            // writing to it. An error here replaces any exception already in flight, while errors
            // closing the input are ignored.
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                throw sneakyThrow(e);
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException e) {
                    // closing errors are ignored
                }
            }
        }

        return false;
    }

    @Override
    public final Object getClient(boolean forceCreate) {
        // forceCreate has no effect; the result is null while the connection is disabled or not
        // configured.
        return this.transport;
    }

    /**
     * The last argument is recomputed against the stored settings. For example, the same host,
     * port and auth flag but a changed password make it true even when forcePingCheck is false.
     * Likewise, an existing transport combined with enabled false gives true != false, so that
     * case is forced as well.
     */
    @Override
    public final synchronized void initialize(final Context context,
                                       final Boolean enabled,
                                       final String hostname,
                                       final int port,
                                       final boolean authEnabled,
                                       final boolean timeoutEnabled,
                                       final boolean tcpKeepAlive,
                                       final String username,
                                       final String password,
                                       final String _authPassword,
                                       final String _authToken,
                                       final Map headers,
                                       final boolean forcePingCheck) {
        // forced as well when host, port or the authentication setting changed
        super.initialize(
                context,
                enabled,
                hostname,
                port,
                authEnabled,
                timeoutEnabled,
                tcpKeepAlive,
                username,
                password,
                _authPassword,
                _authToken,
                headers,
                forcePingCheck || !android.text.TextUtils.equals(this.hostname, hostname) || this.port != port || this.authEnabled != authEnabled
                        // or the login or the enabled state: a reset (reset2) keeps the connection
                        || !android.text.TextUtils.equals(this.username, username) || !android.text.TextUtils.equals(this.password, password)
                        || (this.transport != null) != Boolean.TRUE.equals(enabled)
        );
    }

    @Override
    public final void configure(final Context context,
                                final Boolean enabled,
                                final String hostname,
                                final int port,
                                final boolean authEnabled,
                                final boolean timeoutEnabled,
                                final boolean tcpKeepAlive,
                                final String username,
                                final String password,
                                final String /* unused */ _authToken,
                                final Map headers,
                                final boolean forcePingCheck) {
        // The new settings are stored before the old transport is dropped, so intercept() on the
        // new transport already uses the new login.
        this.hostname = hostname;
        this.port = port;
        this.authEnabled = authEnabled;
        this.username = username;
        this.password = password;

        clientName = DeviceUtils.getAppName(context, false);
        clientVersion = DeviceUtils.getAppVersionName(context);

        // The listener and middleware are removed before the transport is discarded, so the old
        // client no longer calls back into this object.
        if (this.transport != null) {
            this.transport.listeners.remove(this);
            this.transport.close();
            this.transport.updateIdleTimer();
            this.transport.middlewares.remove(this);
            this.transport = null;
            // its disconnect no longer reaches this listener: forget its state now, so that a wait
            // for the initial sync waits for the new transport's
            onDisconnected();
        }

        if (Boolean.TRUE.equals(enabled)) {
            this.transport = new HtspClient(hostname.replace("htsp://", ""), port);
            synchronized (this.transport) { // the client connects at once: if it already did, no
                // listener heard of it
                this.transport.middlewares.add(this);
                this.transport.listeners.add(this);
                this.transport.updateIdleTimer();
                if (this.transport.state == 2) onConnected();
            }
        }
    }

    @Override
    public final void onDisconnected() {
        // pendingDeletions and subscriptions are kept, while the login, the mirrored maps and the
        // latch start over, so a reconnect rebuilds them from the next initial sync.
        authenticated = false;
        this.initialSyncLatch = new CountDownLatch(1);
        this.tags.clear();
        this.channels.clear();
        this.dvrEntries.clear();
        this.autorecEntries.clear();
        this.timerecEntries.clear();
    }

    @Override
    public final void onMessage(HtspMessage message) {
        // The raw field map is used for containsKey checks, so a field that is missing from an
        // update leaves the stored value untouched.
        HashMap m = message.fields;

        if (message.getString("method") == null) return;

        // Methods not listed below are ignored.
        switch (message.getString("method")) {
            // Every subscription message goes to the playback screen, which routes it using this
            // connection's subscriptions map.
            case "subscriptionStart":
            case "muxpkt":
            case "subscriptionSkip":
            case "subscriptionStop":
                app.playback.ItemListFragment.deliver(this, message);
                break;

            case "initialSyncCompleted":
                // Releases whoever waits on the current latch; a later disconnect arms a new one.
                this.initialSyncLatch.countDown();
                break;

            case "tagAdd":
            case "tagUpdate":
                // For example, tagAdd with tagId 5 and tagName News stores {tagName=News}. A later
                // tagUpdate with tagId 5 and only tagIndex 2 adds to it, giving {tagName=News,
                // tagIndex=2}. Messages without the id are dropped.
                if(message.getLong("tagId") == null) return;
                Map tag = (Map)this.tags.get(message.getLong("tagId"));
                if (tag == null) {
                    tag = new HashMap();
                    this.tags.put(message.getLong("tagId"), tag);
                }

                if (m.containsKey("tagName"))
                    tag.put("tagName", message.getString("tagName"));
                if (m.containsKey("tagIndex"))
                    tag.put("tagIndex", message.getLong("tagIndex"));

                break;

            case "tagDelete":
                if(message.getLong("tagId") == null) return;
                this.tags.remove(message.getLong("tagId"));
                break;

            case "channelAdd":
            case "channelUpdate":
                if(message.getLong("channelId") == null) return;
                // Channels merge the same way as tags, keyed by the Long channelId.
                Map channel = (Map)this.channels.get(message.getLong("channelId"));
                if (channel == null) {
                    channel = new HashMap();
                    this.channels.put(message.getLong("channelId"), channel);
                }

                if (m.containsKey("channelName"))
                    channel.put("channelName", message.getString("channelName"));
                if (m.containsKey("channelNumber"))
                    channel.put("channelNumber", message.getLong("channelNumber"));
                if (m.containsKey("channelNumberMinor"))
                    channel.put("channelNumberMinor", message.getLong("channelNumberMinor"));
                if (m.containsKey("channelIcon"))
                    channel.put("channelIcon", message.getString("channelIcon"));
                // The tag list is stored as returned by getList, not merged with earlier values.
                if (m.containsKey("tags"))
                    channel.put("tags", message.getList("tags"));

                break;

            case "channelDelete":
                if(message.getLong("channelId") == null) return;
                this.channels.remove(message.getLong("channelId"));
                break;

            case "dvrEntryAdd":
            case "dvrEntryUpdate":
                if(message.getLong("id") == null) return;
                // Recordings merge by their Long id; a dvrEntryUpdate with only state set changes
                // just that one key.
                Map dvrEntry = (Map)this.dvrEntries.get(message.getLong("id"));
                if (dvrEntry == null) {
                    dvrEntry = new HashMap();
                    this.dvrEntries.put(message.getLong("id"), dvrEntry);
                }

                if (m.containsKey("title"))
                    dvrEntry.put("title", message.getString("title"));
                if (m.containsKey("subtitle"))
                    dvrEntry.put("subtitle", message.getString("subtitle"));
                if (m.containsKey("summary"))
                    dvrEntry.put("summary", message.getString("summary"));
                if (m.containsKey("description"))
                    dvrEntry.put("description", message.getString("description"));
                if (m.containsKey("channel"))
                    dvrEntry.put("channel", message.getLong("channel"));
                if (m.containsKey("channelName"))
                    dvrEntry.put("channelName", message.getString("channelName"));
                if (m.containsKey("eventId"))
                    dvrEntry.put("eventId", message.getLong("eventId"));
                if (m.containsKey("start"))
                    dvrEntry.put("start", message.getLong("start"));
                if (m.containsKey("stop"))
                    dvrEntry.put("stop", message.getLong("stop"));
                if (m.containsKey("startExtra"))
                    dvrEntry.put("startExtra", message.getLong("startExtra"));
                if (m.containsKey("stopExtra"))
                    dvrEntry.put("stopExtra", message.getLong("stopExtra"));
                if (m.containsKey("image"))
                    dvrEntry.put("image", message.getString("image"));
                if (m.containsKey("autorecId"))
                    dvrEntry.put("autorecId", message.getString("autorecId"));
                if (m.containsKey("timerecId"))
                    dvrEntry.put("timerecId", message.getString("timerecId"));
                if (m.containsKey("contentType"))
                    dvrEntry.put("contentType", message.getLong("contentType"));
                if (m.containsKey("state"))
                    dvrEntry.put("state", message.getString("state"));
                if (m.containsKey("path"))
                    dvrEntry.put("path", message.getString("path"));
                if (m.containsKey("dataSize"))
                    dvrEntry.put("dataSize", message.getLong("dataSize"));
                // Here enabled is kept as the Long the server sent, not as a Boolean.
                if (m.containsKey("enabled"))
                    dvrEntry.put("enabled", message.getLong("enabled"));

                break;

            case "dvrEntryDelete":
                if(message.getLong("id") == null) return;
                this.dvrEntries.remove(message.getLong("id"));
                break;

            case "autorecEntryAdd":
            case "autorecEntryUpdate":
                if(message.getString("id") == null) return;
                // Autorec rules use String ids, so a message whose id getString cannot read is
                // dropped.
                Map autorecEntry = (Map)this.autorecEntries.get(message.getString("id"));
                if (autorecEntry == null) {
                    autorecEntry = new HashMap();
                    this.autorecEntries.put(message.getString("id"), autorecEntry);
                }

                if (m.containsKey("name"))
                    autorecEntry.put("name", message.getString("name"));
                if (m.containsKey("title"))
                    autorecEntry.put("title", message.getString("title"));
                if (m.containsKey("channel"))
                    autorecEntry.put("channel", message.getLong("channel"));
                if (m.containsKey("daysOfWeek"))
                    autorecEntry.put("daysOfWeek", message.getLong("daysOfWeek"));
                if (m.containsKey("startExtra"))
                    autorecEntry.put("startExtra", message.getLong("startExtra"));
                if (m.containsKey("stopExtra"))
                    autorecEntry.put("stopExtra", message.getLong("stopExtra"));
                if (m.containsKey("enabled"))
                    autorecEntry.put("enabled", message.getLong("enabled"));

                break;

            case "autorecEntryDelete":
                if(message.getString("id") == null) return;
                this.autorecEntries.remove(message.getString("id"));
                break;

            case "timerecEntryAdd":
            case "timerecEntryUpdate":
                if(message.getString("id") == null) return;
                // Time-based rules merge the same way as autorec rules, keyed by String id.
                Map timerecEntry = (Map)this.timerecEntries.get(message.getString("id"));
                if (timerecEntry == null) {
                    timerecEntry = new HashMap();
                    this.timerecEntries.put(message.getString("id"), timerecEntry);
                }

                if (m.containsKey("title"))
                    timerecEntry.put("title", message.getString("title"));
                if (m.containsKey("name"))
                    timerecEntry.put("name", message.getString("name"));
                if (m.containsKey("channel"))
                    timerecEntry.put("channel", message.getLong("channel"));
                if (m.containsKey("daysOfWeek"))
                    timerecEntry.put("daysOfWeek", message.getLong("daysOfWeek"));
                if (m.containsKey("start"))
                    timerecEntry.put("start", message.getLong("start"));
                if (m.containsKey("stop"))
                    timerecEntry.put("stop", message.getLong("stop"));
                if (m.containsKey("enabled"))
                    timerecEntry.put("enabled", message.getLong("enabled"));

                break;

            case "timerecEntryDelete":
                if(message.getString("id") == null) return;
                this.timerecEntries.remove(message.getString("id"));
                break;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * A value paired with its creation time; being an inner class, it needs an HtspConnection
     * instance to be created.
     */
    public final class TimedValue {
        public final long value;
        public final long timestamp;
        public final long expiry;

        public TimedValue(long child, long childTimeout) {
            value = child;
            // The timestamp comes from the wall clock at construction, while expiry is stored
            // exactly as given.
            timestamp = System.currentTimeMillis();
            expiry = childTimeout;
        }
    }
}
