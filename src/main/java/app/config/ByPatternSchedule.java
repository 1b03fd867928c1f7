/*
 * Binds a by_pattern XML element through Simple XML; elements the class does not declare are
 * skipped because strict = false.
 */
package app.config;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "by_pattern", strict = false)
public class ByPatternSchedule {

    @Element(required = false)
    private String channel_id;

    @Element(required = false)
    private Long genre_mask;

    @Element(required = false)
    private String key_phrase;

    @Element(required = false)
    private Integer recordings_to_keep;

    @Element(required = false)
    private Integer start_after;

    @Element(required = false)
    private Integer start_before;

    /**
     * The only required element here: parsing a by_pattern element without day_mask fails, while
     * the other fields simply stay null.
     */
    @Element
    private Integer day_mask;

    public final String getChannelId() {
        return this.channel_id;
    }

    public final Integer getDayMask() {
        return this.day_mask;
    }

    public final String getKeyPhrase() {
        return this.key_phrase;
    }
}
