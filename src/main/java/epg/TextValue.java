package epg;

/**
 * XMLTV element text with its optional lang attribute.
 */
public class TextValue {
    public String lang;
    public String text;
}
