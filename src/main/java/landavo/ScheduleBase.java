/*
 * Base for schedule roots: it declares the namespaces and the optional margine_before,
 * margine_after and force_add elements. Subclasses write these next to their own required child
 * element.
 */
package landavo;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@
NamespaceList(
{   @Namespace( prefix = "i",
        reference = "http://www.w3.org/2001/XMLSchema-instance" ),
    @Namespace( reference = "http://www.dvblogic.com" )})
@Root(name = "schedule")
public abstract class ScheduleBase {

    @Element(required = false)
    @
    SuppressWarnings("unused")
    private Integer margine_before;


    @Element(required = false)
    @
    SuppressWarnings("unused")
    private Integer margine_after;


    @Element(required = false)
    @
    SuppressWarnings("unused")
    private Boolean force_add;

    // Sets force_add to true; while it stays null, the element is omitted from the output.
    public
    final void setForceAdd() { this.force_add = true; }


    public final void setMargineAfter(Integer value) { this.margine_after = value; }

    public final void setMargineBefore(Integer value) { this.margine_before = value; }
}
