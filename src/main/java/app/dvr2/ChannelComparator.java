/*
 * Orders app.iptv.model.Channel objects by channel number with the inherited compareVersions;
 * other argument types throw ClassCastException.
 */
package app.dvr2;

import app.settings2.VersionComparator;

public final class ChannelComparator extends VersionComparator {

	@Override
	public final int compare(Object lhs, Object rhs) {
		return compareVersions(((app.iptv.model.Channel)lhs).getNumber(), ((app.iptv.model.Channel)rhs).getNumber());
	}

}
