/*
 * Maps a status reply in which every element is optional, so any rsp root parses and absent values
 * stay null. Field names must match the element names exactly, including case.
 */
package seldavel.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="rsp", strict = false)
public class StatusResponse {
    @Element(required = false)
    private Long TimeEpoch;
    @Element(required = false)
    private String ServerMAC;
    @Element(required = false)
    private String SeldaVelVersion;
    @Element(required = false)
    private Boolean LiveTimeshift;
    @Element(required = false)
    private Integer SlipSeconds;
    @Element(required = false)
    private Integer PostPadding;
    @Element(required = false)
    private Integer PrePadding;

    public final String getSeldaVelVersion() { return SeldaVelVersion; }
}
