package app.welvaza;

/**
 * XMLTV rating element; value holds the TextValue of its value child.
 */
public class Rating {
    public Object value;
}
