/*
 * Binds one favorite entry: a required id and name plus an optional list of channel strings.
 */
package app.config;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "favorite", strict = false)
public class Favorite {

    /**
     * Not inline, so the strings sit inside a channels wrapper element; without that element
     * getChannels returns null.
     */
    @ElementList(required = false)
    private List<String> channels;

    @Element
    private String id;

    @Element
    private String name;

    public final List<String> getChannels() {
        return this.channels;
    }

    public final String getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }
}
