/*
 * Holds the two optional attributes of the defaults element; no accessors are declared for them.
 */
package se.elvinix.tvlibrary.core.sources.enigma2.responses;

import org.simpleframework.xml.Attribute;

public class AutoTimerDefaults {
    @Attribute(required = false)
    private String encoding;
    @Attribute(required = false)
    private Integer id;
}
