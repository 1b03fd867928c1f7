/*
 * Request rooted at timeshift_seek whose four elements are all required, so setChannelHandle,
 * setOffset, setType and resetWhence must each be called before it can be serialized.
 */
package landavo;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@
NamespaceList({@Namespace(
        prefix = "i",
        reference = "http://www.w3.org/2001/XMLSchema-instance"),
               @Namespace(
        reference = "http://www.dvblogic.com")})
@
Root(name = "timeshift_seek")
public class TimeshiftSeekRequest {

    @Element
    private Long type;


    @Element
    private Long channel_handle;


    @Element
    private Long offset;


    @Element
    private Long whence;

    public TimeshiftSeekRequest() { }


    public final void setChannelHandle(Long value) { this.channel_handle = value; }

    public final void setOffset(Long value) { this.offset = value; }

    // Through these methods, type can only become 1 and whence only 0.
    public final void setType() { this.type = 1L; }

    public final void resetWhence() { this.whence = 0L; }
}
