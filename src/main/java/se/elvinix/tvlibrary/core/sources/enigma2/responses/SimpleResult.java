package se.elvinix.tvlibrary.core.sources.enigma2.responses;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Maps an e2simplexmlresult reply: e2state and e2statetext must be present, e2id is optional and
 * null when missing, and the state text has no getter.
 */
@Root(name = "e2simplexmlresult", strict = false)
public class SimpleResult {
    @Element
    private String e2state;
    @Element
    private String e2statetext;
    @Element(required = false)
    private String e2id;

    public String getE2state() {
        return e2state;
    }

    public String getE2id() {
        return e2id;
    }
}
