/*
 * Maps the recordings reply: a stat attribute on the rsp root and a wrapped recordings element
 * whose entries become Recording objects.
 */
package seldavel.xml;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "rsp", strict = false)
public class RecordingsResponse {
    @Attribute
    private String stat;
    @ElementList
    private List<Recording> recordings;

    public final List<Recording> getRecordings() { return recordings; }
}
