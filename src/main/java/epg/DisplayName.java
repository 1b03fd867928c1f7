package epg;

/**
 * XMLTV display-name element.
 */
public class DisplayName extends TextValue {
}
