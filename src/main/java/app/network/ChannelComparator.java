/*
 * Orders channels by their number strings using VersionComparator's version-style comparison; both
 * arguments must be Channel instances.
 */
package app.network;

import app.iptv.model.Channel;
import app.settings2.VersionComparator;

public final class ChannelComparator extends VersionComparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return VersionComparator.compareVersions(((Channel) obj).getNumber(), ((Channel) obj2).getNumber());
    }
}
