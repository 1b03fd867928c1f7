/*
 * Maps e2eventgenre with an optional numeric id attribute and optional text content; only the id
 * is exposed, and it is null when the attribute is missing.
 */
package se.elvinix.tvlibrary.core.sources.enigma2.responses;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "e2eventgenre", strict = false)
public class EpgGenre {
    @Attribute(required = false)
    private Integer id;
    @Text(required = false)
    private String genre;

    public Integer getId() {
        return id;
    }
}
