/*
 * Root of a favorites document, declaring an i-prefixed XML Schema instance namespace and a
 * default namespace; its favorite children are inline and the list is declared required.
 */
package app.config;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@NamespaceList({@Namespace(prefix = "i", reference = "http://www.w3.org/2001/XMLSchema-instance"),
        @Namespace(reference = "http://www.dvblogic.com")})
@Root(name = "favorites", strict = false)
public class Favorites {

    @ElementList(inline = true)
    private List<Favorite> favorite;

    public final List<Favorite> getFavorite() {
        return this.favorite;
    }
}
