/*
 * Maps the e2about element with Simple XML; strict=false lets unknown elements pass without
 * failing. Only e2enigmaversion and e2imageversion are required, so a document missing either
 * fails to deserialize, while the other fields stay null when absent. Every value is kept as a raw
 * string and only the enigma version is readable from outside.
 */
package se.elvinix.tvlibrary.core.sources.enigma2.responses;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "e2about", strict = false)
public class AboutInfo {
    @Element
    private String e2enigmaversion;
    @Element
    private String e2imageversion;
    @Element(required = false)
    private String e2webifversion;
    @Element(required = false)
    private String e2fpversion;
    @Element(required = false)
    private String e2oeversion;
    @Element(required = false)
    private String e2distroversion;
    @Element(required = false)
    private String e2servicename;
    @Element(required = false)
    private String e2servicenamespace;
    @Element(required = false)
    private String e2serviceprovider;
    @Element(required = false)
    private String e2videowidth;
    @Element(required = false)
    private String e2videoheight;
    @Element(required = false)
    private String e2apid;
    @Element(required = false)
    private String e2vpid;
    @Element(required = false)
    private String e2pcrpid;
    @Element(required = false)
    private String e2pmtpid;
    @Element(required = false)
    private String e2txtpid;
    @Element(required = false)
    private String e2tsid;
    @Element(required = false)
    private String e2onid;
    @Element(required = false)
    private String e2sid;
    @Element(required = false)
    private String e2serviceaspect;
    @Element(required = false)
    private String e2driverdate;
    @Element(required = false)
    private String e2servicevideosize;
    @Element(required = false)
    private String e2model;
    @Element(required = false)
    private String e2lanmac;
    @Element(required = false)
    private String e2lanip;
    @Element(required = false)
    private String e2lanmask;
    @Element(required = false)
    private String e2langw;
    @Element(required = false)
    private String e2landhcp;
    /**
     * Tuner entries sit inline, directly under e2about, and are typed only as Object.
     */
    @ElementList(inline = true, required = false)
    private List<Object> e2tunerinfo;
    /**
     * Parsed into HddInfo, whose three elements become required once e2hddinfo is present.
     */
    @Element(required = false)
    private HddInfo e2hddinfo;

    public String getE2enigmaversion() {
        return e2enigmaversion;
    }
}
