/*
 * Maps the e2timerlist root onto a list of Enigma2Timer entries, ignoring any unknown elements.
 */
package se.elvinix.tvlibrary.core.sources.enigma2.responses;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "e2timerlist", strict = false)
public class Enigma2TimerList {

    /**
     * Inline, so each repeated e2timer child element becomes one list entry; a list with none
     * leaves the field null.
     */
    @ElementList(inline = true, required = false)
    private List<Enigma2Timer> e2timer;

    public Enigma2TimerList() {
    }

    public final List<Enigma2Timer> getTimers() {
        return e2timer;
    }
}
