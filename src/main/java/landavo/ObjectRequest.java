/*
 * Request body rooted at object_requester, declaring the same two namespaces as the other
 * requests. object_id and server_address are required; every other element is optional and left
 * out of the XML while null.
 */
package landavo;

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
Root(name = "object_requester")
public
class ObjectRequest {

    @Element(name = "children_request", required = false)
    @
    SuppressWarnings("unused")
    private Boolean children_request;


    @Element(name = "start_position", required = false)
    @
    SuppressWarnings("unused")
    private Integer start_position;


    @Element(name = "requested_count", required = false)
    @
    SuppressWarnings("unused")
    private Integer requested_count;


    // Both this element and server_address are required, so setObjectId and setServerAddress must
    // run before serialization.
    @Element(name = "object_id")
    private String object_id;

    @Element(name = "server_address")
    private String server_address;


    @Element(name = "item_type", required = false)
    @
    SuppressWarnings("unused")
    private Integer item_type;


    @Element(name = "object_type", required = false)
    @
    SuppressWarnings("unused")
    private Integer object_type;


    public ObjectRequest() { }


    // Once set to true it stays true, since no member of this class assigns it again.
    public final void requestChildren() { children_request = Boolean.TRUE; }


    public final void setObjectId(String value) { this.object_id = value; }

    public final void setServerAddress(String value) { this.server_address = value; }
}
