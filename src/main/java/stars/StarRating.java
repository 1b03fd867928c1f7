package stars;

import java.util.ArrayList;

import epg.TextValue;

/**
 * XMLTV star-rating element with its value children.
 */
public class StarRating {
    public ArrayList<TextValue> values;
}
