/*
 * Request body rooted at epg_searcher, declaring the XML Schema instance namespace under prefix i
 * plus a default namespace. start_time is the only required element; every other element is
 * optional and left out of the XML while null.
 */
package landavo;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@
NamespaceList({@Namespace(
        prefix = "i",
        reference = "http://www.w3.org/2001/XMLSchema-instance"), @Namespace(
        reference = "http://www.dvblogic.com")})
@
Root(name = "epg_searcher")
public class EpgSearchRequest {

    @Element(name = "end_time", required = false)
    @
    SuppressWarnings("unused")
    private Long end_time;


    // Boxed, so it may be null, but as the only required element it must be set through
    // setStartTime before serializing.
    @Element(name = "start_time")
    private Long start_time;


    @Element(name = "requested_count", required = false)
    @
    SuppressWarnings("unused")
    private Integer requested_count;


    @Element(name = "keywords", required = false)
    @
    SuppressWarnings("unused")
    private String keywords;


    @Element(name = "epg_short", required = false)
    @
    SuppressWarnings("unused")
    private Boolean epg_short;


    @Element(name = "genre_mask", required = false)
    @
    SuppressWarnings("unused")
    private Integer genre_mask;


    @Element(name = "program_id", required = false)
    @
    SuppressWarnings("unused")
    private String program_id;


    @Element(name = "channels_ids", required = false)
    private ChannelIdList channels_ids;


    // The list is wrapped in ChannelIdList so the ids are written as channel_id entries inside a
    // single channels_ids element.
    public final void
        setChannelsIds( final ArrayList< String > channels_ids ) {
        this.channels_ids = new ChannelIdList(channels_ids);
    }

    public final void
        setStartTime( final long start_time ) {

        this.start_time = start_time;
    }
}
