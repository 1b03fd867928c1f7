/*
 * Writes the ids as repeated channel_id entries with no wrapping list element; the list may be
 * null, since it is optional.
 */
package landavo;

import java.util.List;

import org.simpleframework.xml.ElementList;

public class ChannelIdList {

    @ElementList(
        entry = "channel_id",
        inline = true,
        required = false )
    private
    List<String> channel_id;


    public ChannelIdList(
        final List<String> channel_id) {
        this.channel_id = channel_id;
    }
}
