package icons;

/**
 * XMLTV icon element.
 */
public class Icon {
    public String src;
}
