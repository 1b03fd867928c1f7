package app.iptv.model;

import java.util.Objects;

/**
 * A channel of a source as the EPG loaders see it: the source's channel id, its EPG id and name.
 * References are equal when their ids are equal.
 */
public class ChannelRef {
    public final String id;
    public final String epgId;
    public final String name;

    public ChannelRef(String id) {
        this(id, null, null);
    }

    public ChannelRef(String id, String epgId, String name) {
        this.id = id;
        this.epgId = epgId;
        this.name = name;
    }

    public final String getId() {
        return id;
    }

    public final String getEpgId() {
        return epgId;
    }

    public final String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ChannelRef && Objects.equals(id, ((ChannelRef) obj).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
