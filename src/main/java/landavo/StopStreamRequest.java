/*
 * Request rooted at stop_stream in the shared namespaces. Both elements are optional, so an
 * instance with nothing set serializes with no child elements. Only channel_handle can be set
 * here, so client_id stays null and is omitted.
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
        reference = "http://www.dvblogic.com" )   })
@Root(name = "stop_stream")
public class StopStreamRequest {

    @Element(required = false)
    @
    SuppressWarnings("unused")
    private String client_id;


    @Element(required = false)
    @
    SuppressWarnings("unused")
    private Long channel_handle;


    public StopStreamRequest() { }


    public final void setChannelHandle(Long value) { this.channel_handle = value; }
}
