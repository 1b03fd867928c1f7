/*
 * Maps one e2event element of an EPG listing and orders events by start time. Event id, start,
 * duration, current time, service reference and service name are required, so a missing one fails
 * parsing; title, descriptions and genre may be absent.
 */
package se.elvinix.tvlibrary.core.sources.enigma2.responses;

import androidx.annotation.NonNull;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "e2event", strict = false)
public class EpgEvent implements Comparable
{
    @Element
    private String e2eventid;
    @Element
    private Long e2eventstart;
    @Element
    private Long e2eventduration;
    @Element
    private Long e2eventcurrenttime;
    @Element(required = false)
    private String e2eventtitle;
    @Element(required = false)
    private String e2eventdescription;
    @Element(required = false)
    private EpgGenre e2eventgenre;
    @Element
    private String e2eventservicereference;
    @Element
    private String e2eventservicename;
    @Element(required = false)
    private String e2eventdescriptionextended;

    /**
     * Compares the start times directly instead of subtracting, so large values cannot overflow
     * the int result; starts 100 and 200 give -1. Passing anything but an EpgEvent throws
     * ClassCastException from the cast.
     */
    @Override
    public int compareTo(@NonNull Object otherObj)
    {
        long other = ((EpgEvent)otherObj).e2eventstart;
        if(e2eventstart > other)
            return 1;
        else if(e2eventstart < other)
            return -1;
        else
            return 0;
    }

    public String getE2eventdescription()
    {
        return e2eventdescription;
    }

    public String getE2eventdescriptionextended()
    {
        return e2eventdescriptionextended;
    }

    public Long getE2eventduration()
    {
        return e2eventduration;
    }

    public EpgGenre getE2eventgenre()
    {
        return e2eventgenre;
    }

    public String getE2eventid()
    {
        return e2eventid;
    }

    public Long getE2eventstart()
    {
        return e2eventstart;
    }

    public String getE2eventtitle()
    {
        return e2eventtitle;
    }
}
