/*
 * Orders Channel objects by their number strings using VersionComparator.compareVersions. Any
 * argument that is not a Channel throws ClassCastException.
 */
package app.ixvevik;

import app.iptv.model.Channel;
import app.settings2.VersionComparator;

public final class ChannelNumberComparator extends VersionComparator {
    @Override
    public int compare(Object first, Object second) {
        return VersionComparator.compareVersions(((Channel) first).getNumber(), ((Channel) second).getNumber());
    }
}
