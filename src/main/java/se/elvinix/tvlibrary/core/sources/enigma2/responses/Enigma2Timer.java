/*
 * Maps one e2timer XML element onto fields by element name, using the Simple XML framework.
 * Because the root is not strict, child elements with no matching field are skipped, not treated
 * as errors. Only e2name, e2timebegin, e2timeend, e2duration, e2servicereference and e2eit are
 * required, so a timer missing any of them fails to deserialize. Every other field stays null when
 * its element is absent. The getters expose only a subset of the parsed fields and return them
 * unchanged.
 */
package se.elvinix.tvlibrary.core.sources.enigma2.responses;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "e2timer", strict = false)
public class Enigma2Timer {

    /**
     * Required: a timer element with no e2name is rejected during deserialization.
     */
    @Element
    private String e2name;

    @Element(required = false)
    private String e2description;

    @Element(required = false)
    private String e2descriptionextended;

    @Element(required = false)
    private String e2servicename;

    @Element(required = false)
    private Long e2state;

    @Element(required = false)
    private String e2cancled;

    @Element(required = false)
    private String e2startprepare;

    /**
     * Required along with e2timeend and e2duration; the values are kept exactly as parsed, with no
     * unit conversion.
     */
    @Element
    private Long e2timebegin;

    @Element
    private Long e2timeend;

    @Element(required = false)
    private Long e2nextactivation;

    @Element(required = false)
    private Long e2disabled;

    @Element
    private Long e2duration;

    @Element(required = false)
    private String e2filename;

    @Element(required = false)
    private Long e2justplay;

    @Element
    private String e2servicereference;

    @Element
    private String e2eit;

    @Element(required = false)
    private String e2logentries;

    @Element(required = false)
    private String e2location;

    @Element(required = false)
    private String e2firsttryprepare;

    /**
     * Boxed Integer, so getRepeated returns null when the element is absent rather than 0.
     */
    @Element(required = false)
    private Integer e2repeated;

    @Element(required = false)
    private String e2tags;

    @Element(required = false)
    private Long e2alwayszap;

    @Element(required = false)
    private Long e2backoff;

    @Element(required = false)
    private Long e2toggledisabled;

    @Element(required = false)
    private String e2toggledisabledimg;

    @Element(required = false)
    private Long e2dontsave;

    @Element(required = false)
    private Long e2afterevent;

    /**
     * Simple XML needs this no-argument constructor to create the object before it fills the
     * fields by reflection.
     */
    public Enigma2Timer() {
    }

    public final String getDescription() {
        return e2description;
    }

    public final String getDescriptionExtended() {
        return e2descriptionextended;
    }

    public final Long getDisabled() {
        return e2disabled;
    }

    public final String getEit() {
        return e2eit;
    }

    public final Long getJustPlay() {
        return e2justplay;
    }

    public final String getName() {
        return e2name;
    }

    public final Integer getRepeated() {
        return e2repeated;
    }

    public final String getServiceReference() {
        return e2servicereference;
    }

    /**
     * Returns null when the timer element carried no e2state.
     */
    public final Long getState() {
        return e2state;
    }

    public final Long getTimeBegin() {
        return e2timebegin;
    }

    public final Long getDuration() {
        return e2duration;
    }
}
