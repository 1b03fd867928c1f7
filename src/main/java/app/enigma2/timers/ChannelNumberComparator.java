/*
 * Orders Channel objects by their number strings, handing the comparison to
 * VersionComparator.compareVersions; both arguments must be Channel instances or the casts throw.
 */
package app.enigma2.timers;

import app.iptv.model.Channel;
import app.settings2.VersionComparator;

public final class ChannelNumberComparator extends VersionComparator {
    @Override
    public final int compare(Object object, Object object2) {
        Channel channel;
        channel = (Channel) object;
        Channel channel2 = (Channel) object2;
        return VersionComparator.compareVersions(channel.getNumber(), channel2.getNumber());
    }
}
