package epg;

/**
 * XMLTV title element.
 */
public class Title extends TextValue {
}
