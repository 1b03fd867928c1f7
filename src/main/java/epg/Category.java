package epg;

/**
 * XMLTV category element.
 */
public class Category extends TextValue {
}
