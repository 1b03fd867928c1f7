/*
 * Builds EPG source backends from saved source settings, and also holds a few generic collection
 * and timing helpers. createRecord reads every setting for one source id from the SettingsStore.
 * It returns null when the host is empty for a type that needs a host, and otherwise passes the
 * values to createSource. createSource may first rewrite an Xtream-style get.php address, then
 * picks one backend class by the numeric source type. The helpers share no state with the factory
 * or with each other.
 */
package app.sourcefactory;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import app.landavo.LandaVoBackend;
import app.landavo.LandaVoServerBackend;
import app.welvaza.WelvaZaBackend;
import app.dvr2.ServiceRegistry;
import app.dvr2.TvheadendProvider;
import app.enigma2.timers.Enigma2Source;
import app.epg2.ClientBase;
import app.epg2.EpgSource;
import app.ixvevik.HtspBackend;
import app.iptv.model.StreamSource;
import app.movielink.StalkerProvider;
import app.network.JellyfinLiveTvService;
import app.playlist.PlaylistProvider;
import app.plex.PlexProvider;
import app.registry.XtreamProvider;
import app.settings2.Availability;
import app.settings2.SettingsStore;

import velrero.VelreRoSource;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.TreeMap;

import seldavel.SeldaVelBackend;

import java.util.function.Predicate;

public class ChannelKind {

    /**
     * kind is kept for the callers that create one; no branch depends on it any more.
     */
    public static final ChannelKind ONE = new ChannelKind(1);

    public static final ChannelKind TWO = new ChannelKind(2);

    public static final ChannelKind THREE = new ChannelKind(3);

    /**
     * Accepts 1 and above; 0 or any negative level throws IllegalArgumentException with the
     * rejected value in the message.
     */
    public static final void checkParallelism(int parallelism) {
        if (parallelism >= 1) {
            return;
        }
        throw new IllegalArgumentException("Expected positive parallelism level, but got " + parallelism);
    }

    /**
     * Returns the first element the collection's iterator yields, or the fallback string when the
     * collection is empty; the collection itself is not changed.
     */
    public static Object firstOrDefault(AbstractCollection collection, String fallback) {
        Iterator it = collection.iterator();
        return it.hasNext() ? it.next() : fallback;
    }

    /**
     * A List is answered by index without walking it, and an empty List throws
     * NoSuchElementException; any other iterable is walked to its end, keeping the latest element
     * seen.
     */
    public static Object last(Iterable iterable) {
        if (iterable instanceof List) {
            List list = (List) iterable;
            if (list.isEmpty()) {
                throw new NoSuchElementException();
            }
            return list.get(list.size() - 1);
        }
        // The first next() runs without a hasNext() check, so what happens on an empty iterable is
        // left to that iterator.
        Iterator it = iterable.iterator();
        Object next = it.next();
        while (it.hasNext()) {
            next = it.next();
        }
        return next;
    }

    public final int kind;

    public ChannelKind(int kind) {
        this.kind = kind;
    }

    /**
     * Throws IllegalArgumentException when settingsStore is null; otherwise reads each stored
     * value for sourceId, passing null or 0 as the second argument of the getters, and forwards
     * them all to createSource.
     */
    public static EpgSource createRecord(android.content.Context context, SettingsStore settingsStore, Availability availability, int sourceId) {
        if (settingsStore == null) {
            throw new IllegalArgumentException();
        }
        int sourceType = settingsStore.getSourceType(sourceId, sourceId);
        Boolean isSourceEnabled = settingsStore.isSourceEnabled(sourceId);
        settingsStore.getIdentifierType(sourceId);
        String sourceTitle = settingsStore.getSourceTitle(sourceId, null);
        String host = settingsStore.getHost(sourceId, null);
        List<StreamSource> epgSources = settingsStore.getEpgSources(sourceId);
        Integer port = settingsStore.getPort(sourceId, 0);
        Boolean isAuthenticationEnabled = settingsStore.isAuthenticationEnabled(sourceId);
        Boolean isAllowInsecureConnection = settingsStore.isAllowInsecureConnection(sourceId);
        Boolean isStreamAuthenticationEnabled = settingsStore.isStreamAuthenticationEnabled(sourceId);
        String username = settingsStore.getUsername(sourceId, null);
        String password = settingsStore.getPassword(sourceId, null);
        String xtreamCodesOutput = settingsStore.getXtreamCodesOutput(sourceId, null);
        String userAgent = settingsStore.getUserAgent(sourceId, null);
        Map<String, Object> extras = settingsStore.getExtras(sourceId);
        String wakeOnLanMacAddress = settingsStore.getWakeOnLanMacAddress(sourceId, null);

        // createRecord always passes false here, so backends built through this path are never
        // marked as owned.
        boolean isOwned = false;

        // these source types work without a host
        if (TextUtils.isEmpty(host) && sourceType != 256 && sourceType != 512 && sourceType != 8192) {
            return null;
        }
        return ChannelKind.createSource(context, availability, sourceId, sourceType, isSourceEnabled, sourceTitle, host, epgSources, port, isAuthenticationEnabled, isAllowInsecureConnection, isStreamAuthenticationEnabled, username, password, xtreamCodesOutput, userAgent, extras, wakeOnLanMacAddress, isOwned);
    }

    /**
     * Each branch hands most arguments straight to the chosen class's constructor; only the
     * playlist, Xtream, VelreRo, Stalker and Plex backends also receive epgSources, and
     * XtreamProvider gets no auth flags. Values with no branch throw IllegalArgumentException, so
     * a returned source is never null.
     */
    public static EpgSource createSource(Context context, Availability availability, int sourceId, int sourceType, Boolean enabled, String title, String host, List epgSources, int port, Boolean authEnabled, Boolean allowInsecure, Boolean streamAuthEnabled, String username, String password, String output, String userAgent, Map extras, String wakeOnLanMac, boolean isOwned) {
        EpgSource source;
        // host can be null here, since createRecord lets an empty host through for types 256, 512
        // and 8192; then no URI is parsed and the get.php check is skipped.
        Uri uri = host != null ? Uri.parse(host) : null;
        // an Xtream Codes "get.php" link carries its credentials and output format in the query
        if (uri != null && !uri.getPathSegments().isEmpty() && Objects.equals(uri.getPathSegments().get(0), "get.php") && uri.getQueryParameter("username") != null && uri.getQueryParameter("password") != null && uri.getQueryParameter("type") != null) {
            host = uri.getScheme() + "://" + (uri.getPort() != -1 ? uri.getHost() + ":" + uri.getPort() : uri.getHost());
            String queryParameter = uri.getQueryParameter("username");
            String queryParameter2 = uri.getQueryParameter("password");
            // output comes from its own query parameter and stays null when that parameter is
            // absent; the type parameter only has to be present, its value is never read.
            String queryParameter3 = uri.getQueryParameter("output");
            username = queryParameter;
            password = queryParameter2;
            output = queryParameter3;
            // Forcing type 128 sends such a link to XtreamProvider below, whatever type was
            // stored.
            sourceType = 128;
        }
        if (sourceType == 1) {
            source = new LandaVoBackend(context, availability, sourceId, enabled, title, host, port, authEnabled, allowInsecure, streamAuthEnabled, username, password, userAgent, extras, wakeOnLanMac, isOwned);
        } else if (sourceType == 2) {
            source = new LandaVoServerBackend(context, availability, sourceId, enabled, title, host, port, authEnabled, allowInsecure, streamAuthEnabled, username, password, userAgent, extras, wakeOnLanMac, isOwned);
        } else if (sourceType == 4) {
            source = new WelvaZaBackend(context, availability, sourceId, enabled, title, host, port, authEnabled, allowInsecure, streamAuthEnabled, username, password, userAgent, extras, wakeOnLanMac, isOwned);
        } else if (sourceType == 8) {
            // Type 8 keeps one ServiceRegistry per sourceId in the shared
            // ServiceRegistry.instances map; the second containsKey check inside the lock on
            // ServiceRegistry.class keeps a registry another thread put in between instead of
            // replacing it.
            ArrayMap<Integer, ServiceRegistry> arrayMap = ServiceRegistry.instances;
            if (!arrayMap.containsKey(sourceId)) {
                synchronized (ServiceRegistry.class) {
                    if (!arrayMap.containsKey(sourceId)) {
                        arrayMap.put(sourceId, new ServiceRegistry());
                    }
                }
            }
            ClientBase client = arrayMap.get(sourceId);
            // The cached client is initialized again on every call, so repeated calls for one id
            // reuse one object carrying the newest settings.
            client.initialize(context, enabled, host, port, authEnabled, allowInsecure, streamAuthEnabled, username, password, userAgent, wakeOnLanMac, extras, isOwned);
            TvheadendProvider provider = new TvheadendProvider(context, availability, sourceId, title, host, port, username, password, extras, client);
            String baseUrl = provider.baseUrl;
            String portSuffix;
            // When baseUrl already names a port nothing is appended; otherwise the provider's
            // defaultPort is added, so a base without a port and a defaultPort of 8080 gives base
            // + ":8080" as serverUrl.
            if (Uri.parse(baseUrl).getPort() != -1) {
                portSuffix = "";
            } else {
                Uri baseUri = Uri.parse(provider.baseUrl);
                portSuffix = String.format(":%d", Integer.valueOf(baseUri.getPort() != -1 ? baseUri.getPort() : provider.defaultPort));
            }
            provider.serverUrl = baseUrl + portSuffix;
            source = provider;
        } else if (sourceType == 2048) {
            source = new HtspBackend(context, availability, sourceId, enabled, title, host, port, authEnabled, allowInsecure, streamAuthEnabled, username, password, userAgent, extras, wakeOnLanMac, isOwned);
        } else if (sourceType == 16) {
            source = new Enigma2Source(context, availability, sourceId, enabled, title, host, port, authEnabled, allowInsecure, streamAuthEnabled, username, password, userAgent, extras, wakeOnLanMac, isOwned);
        } else if (sourceType == 32) {
            source = new SeldaVelBackend(context, availability, sourceId, enabled, title, host, port, authEnabled, allowInsecure, streamAuthEnabled, username, password, userAgent, extras, wakeOnLanMac, isOwned);
        } else if (sourceType == 64) {
            source = new PlaylistProvider(context, availability, sourceId, enabled, title, host, epgSources, port, authEnabled, allowInsecure, streamAuthEnabled, username, password, userAgent, extras, wakeOnLanMac, isOwned);
        } else if (sourceType >= 128 && sourceType < 136) {
            source = new XtreamProvider(context, availability, sourceId, enabled, title, host, epgSources, port, allowInsecure, username, password, output, userAgent, extras, wakeOnLanMac, isOwned);
        } else if (sourceType == 256) {
            source = new VelreRoSource(context, availability, sourceId, enabled, title, host, epgSources, port, authEnabled, allowInsecure, streamAuthEnabled, username, password, userAgent, extras, wakeOnLanMac, isOwned);
        } else if (sourceType == 512) {
            throw new IllegalArgumentException();
        } else if (sourceType == 1024) {
            source = new JellyfinLiveTvService(context, availability, sourceId, enabled, title, host, port, authEnabled, allowInsecure, streamAuthEnabled, username, password, userAgent, extras, wakeOnLanMac, isOwned);
        } else if (sourceType == 4096) {
            source = new StalkerProvider(context, availability, sourceId, enabled, title, host, epgSources, port, authEnabled, allowInsecure, streamAuthEnabled, username, password, userAgent, extras, wakeOnLanMac, isOwned);
        } else if (sourceType == 8192) {
            source = new PlexProvider(context, availability, sourceId, enabled, title, host, epgSources, port, authEnabled, allowInsecure, streamAuthEnabled, username, password, userAgent, extras, wakeOnLanMac, isOwned);
        } else {
            throw new IllegalArgumentException();
        }
        return source;
    }

    /**
     * Combines the characters at index and index + 1 as first * 128 + second; char values 1 and 2
     * give 130. index + 1 must be inside the string, else charAt throws
     * StringIndexOutOfBoundsException.
     */
    public static final int decodeCharPair(int index, String encoded) {
        return (encoded.charAt(index) << 7) + encoded.charAt(index + 1);
    }

    /**
     * Each call returns a new, empty TreeMap, whose keys are kept in natural order.
     */
    public Object createMap() {
        return new TreeMap();
    }

    // drops matching items after index "to", then removes the range [from, to)
    public static void removeInRange(List list, Predicate predicate, int from, int to) {
        // Walking down from the end keeps the indices of elements not yet visited stable while
        // items are removed; the element at index to is never tested. With six items, from 1 and
        // to 3, indices 5 and 4 are tested, then 2 and 1 are removed.
        for (int size = list.size() - 1; size > to; size--) {
            if (predicate.test(list.get(size))) {
                list.remove(size);
            }
        }
        // Going downward means each removal only shifts elements already handled, so every index
        // from from to to - 1 is removed exactly once.
        for (int i3 = to - 1; from <= i3; i3--) {
            list.remove(i3);
        }
    }

    /**
     * elapsedRealtime counts milliseconds since boot, including deep sleep, and ignores wall-clock
     * changes, so differences between calls measure real intervals.
     */
    public long now() {
        return SystemClock.elapsedRealtime();
    }
}
