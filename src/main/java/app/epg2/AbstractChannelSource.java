/*
 * Base for EPG sources that can also supply channel listings. The constructor passes every
 * connection setting unchanged to EpgSource, and subclasses implement fetchChannels, which turns a
 * list of ids into a ChannelList and may throw IOException.
 */
package app.epg2;

import android.content.Context;

import app.iptv.model.ChannelList;
import app.settings2.Availability;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public abstract class AbstractChannelSource extends EpgSource {
    public AbstractChannelSource(
            Context context,
            Availability availability,
            int providerId,
            String providerName,
            String url,
            int priority,
            String username,
            String password,
            Map headers,
            ClientBase clientBase
    ) {
        super(context, availability, providerId, providerName, url, priority, username, password, headers, clientBase);
    }

    public abstract ChannelList fetchChannels(List<String> ids) throws IOException;
}
