package epg;

/**
 * XMLTV sub-title element.
 */
public class SubTitle extends TextValue {
}
