/*
 * Maps e2hddinfo; model, capacity and free are all required strings, and no accessors are
 * declared.
 */
package se.elvinix.tvlibrary.core.sources.enigma2.responses;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "e2hddinfo", strict = false)
public class HddInfo {
    @Element
    private String model;
    @Element
    private String capacity;
    @Element
    private String free;
}
