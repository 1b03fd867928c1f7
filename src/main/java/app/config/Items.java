/*
 * Collects the inline recorded_tv and video children of an items element; both lists are optional,
 * and only the recorded_tv entries have a getter.
 */
package app.config;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "http://www.dvblogic.com")
@Root(name = "items", strict = false)
public class Items {

    @ElementList(inline = true, required = false)
    private List<RecordedTv> recorded_tv;

    @ElementList(inline = true, required = false)
    private List<Object> video;

    public final List<RecordedTv> getRecordedTv() {
        return this.recorded_tv;
    }
}
