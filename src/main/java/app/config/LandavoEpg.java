package app.config;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "landavo_epg", strict = false)
public class LandavoEpg {

    /**
     * Inline and required: program elements sit directly under landavo_epg.
     */
    @ElementList(inline = true)
    private List<Program> program;

    public final List<Program> getProgram() {
        return this.program;
    }
}
