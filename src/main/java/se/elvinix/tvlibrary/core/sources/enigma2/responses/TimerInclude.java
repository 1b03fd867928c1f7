/*
 * Maps one include element of an auto timer: its text becomes content and its where attribute is
 * kept as is; both are optional and null when absent.
 */
package se.elvinix.tvlibrary.core.sources.enigma2.responses;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

public class TimerInclude {
    @Text(required = false)
    private String content;
    @Attribute(required = false)
    private String where;

    public String getContent() {
        return content;
    }

    public String getWhere() {
        return where;
    }
}
