package epg;

/**
 * XMLTV episode-num element; system is e.g. "xmltv_ns" or "onscreen".
 */
public class EpisodeNum extends TextValue {
    public String system;
}
