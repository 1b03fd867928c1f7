package epg;

/**
 * XMLTV desc element.
 */
public class Description extends TextValue {
}
