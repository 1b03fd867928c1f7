/*
 * Root for e2movielist, holding its e2movie children inline as MovieInfo entries, which can be
 * null when none are present.
 */
package se.elvinix.tvlibrary.core.sources.enigma2.responses;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "e2movielist", strict = false)
public class MovieList {
    @ElementList(inline = true, required = false)
    private List<MovieInfo> e2movies;

    public List<MovieInfo> getE2movies() {
        return e2movies;
    }
}
