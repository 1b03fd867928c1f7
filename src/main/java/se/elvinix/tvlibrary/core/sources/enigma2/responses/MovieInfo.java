/*
 * Maps one e2movie recording entry. Service reference, time, title and length are required and the
 * rest may be absent; length stays a raw string while time and file size are Long, and the file
 * size has no getter.
 */
package se.elvinix.tvlibrary.core.sources.enigma2.responses;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "e2movie", strict = false)
public class MovieInfo
{
    @Element
    private String e2servicereference;
    /**
     * Parsed as a number, so text that is not a valid long fails deserialization.
     */
    @Element
    private Long e2time;
    @Element
    private String e2title;
    @Element(required = false)
    private String e2descriptionextended;
    @Element(required = false)
    private String e2description;
    @Element
    private String e2length;
    @Element(required = false)
    private String e2tags;
    @Element(required = false)
    private String e2servicename;
    @Element(required = false)
    private Long e2filesize;
    @Element(required = false)
    private String e2filename;

    public String getE2description()
    {
        return e2description;
    }

    public String getE2descriptionextended()
    {
        return e2descriptionextended;
    }

    public String getE2filename()
    {
        return e2filename;
    }

    public String getE2length()
    {
        return e2length;
    }

    public String getE2servicename()
    {
        return e2servicename;
    }

    public String getE2servicereference()
    {
        return e2servicereference;
    }

    public String getE2tags()
    {
        return e2tags;
    }

    public Long getE2time()
    {
        return e2time;
    }

    public String getE2title()
    {
        return e2title;
    }
}
