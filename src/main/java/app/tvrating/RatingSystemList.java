/*
 * A plain ArrayList of RatingSystem that holds the cached catalogue.
 */
package app.tvrating;

import java.util.ArrayList;

public final class RatingSystemList extends ArrayList<RatingSystem> {

}
