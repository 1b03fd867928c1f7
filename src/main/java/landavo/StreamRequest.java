/*
 * Request rooted at stream. server_address, client_id, stream_type and the channel id element are
 * required and each has a setter. duration, transcoder, streaming_port and client_address are
 * optional, and no member of this class assigns them, so they stay null and are omitted.
 */
package landavo;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@
NamespaceList(
    { @Namespace(
        prefix = "i",
        reference = "http://www.w3.org/2001/XMLSchema-instance" ), @Namespace(
        reference = "http://www.dvblogic.com" )})
@Root(name = "stream")
public class StreamRequest {

    @Element(name = "duration", required = false)
    private
    Long duration;


    // Nested TranscoderInfo element; whenever it is present, its height and width are required.
    @Element(name = "transcoder", required = false)
    @
    SuppressWarnings("unused")
    private TranscoderInfo transcoder;


    @Element(name = "streaming_port", required = false)
    @
    SuppressWarnings("unused")
    private Integer streaming_port;


    @Element(name = "client_address", required = false)
    @
    SuppressWarnings("unused")
    private String client_address;



    // Each of these four required elements must be set before serializing.
    @Element
    private String server_address;

    @Element
    private String channel_landavo_id;

    @Element
    private String client_id;

    @Element
    private String stream_type;



    public final void setChannelLandavoId( String value) { this.channel_landavo_id = value; }

    public final void setClientId(String v) { this.client_id        = v; }
    public final void setServerAddress(String v) { this.server_address = v; }
    public final void setStreamType(String t) { this.stream_type = t; }
}
