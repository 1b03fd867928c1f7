package requests;

import java.util.Map;

/**
 * conf of dvr/entry/create: times in seconds, title and description keyed by language code.
 */
public class DvrEntryConf {
    private Long start;
    private Long stop;
    private String channel;
    private Map<String, String> title;
    private Map<String, String> description;

    public final void setStart(Long start) {
        this.start = start;
    }

    public final void setStop(Long stop) {
        this.stop = stop;
    }

    public final void setChannel(String channel) {
        this.channel = channel;
    }

    public final void setTitle(Map<String, String> title) {
        this.title = title;
    }

    public final void setDescription(Map<String, String> description) {
        this.description = description;
    }
}
