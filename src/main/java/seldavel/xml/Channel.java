/*
 * Maps one channel entry; every element listed is required, so a missing one fails parsing, while
 * strict = false ignores extra children.
 */
package seldavel.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "channel", strict = false)
public class Channel {
    /**
     * A Java field cannot hold the hyphen in this element name, so the name is given explicitly.
     */
    @Element(name = "formatted-number")
    private String formatted_number;
    @Element
    private Integer number;
    @Element
    private Integer minor;
    @Element
    private String name;
    @Element
    private String id;
    @Element
    private String type;

    public final String getFormattedNumber() { return formatted_number; }
    public final String getId() { return id; }
    public final String getName() { return name; }
}
