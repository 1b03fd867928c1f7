package app.iptv.model;

/**
 * What a source backend offers, as its loadCategories reports it; SourceConfigCallback copies it
 * into the source settings.
 */
public class BackendCapabilities {
    public final boolean hasEpg;
    public final boolean supportsRecording;
    public final boolean supportsTimeshift;
    public final boolean multiRoom;
    public final boolean useProxy;
    public final boolean autoDiscover;
    public final int priority;

    public BackendCapabilities(boolean hasEpg, boolean supportsRecording, boolean supportsTimeshift, boolean multiRoom, boolean useProxy, boolean autoDiscover, int priority) {
        this.hasEpg = hasEpg;
        this.supportsRecording = supportsRecording;
        this.supportsTimeshift = supportsTimeshift;
        this.multiRoom = multiRoom;
        this.useProxy = useProxy;
        this.autoDiscover = autoDiscover;
        this.priority = priority;
    }
}
