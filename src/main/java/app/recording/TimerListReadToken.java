package app.recording;

import java.util.List;

/**
 * Captures List<Timer> so loadTimers can parse the list with its element type.
 */
class TimerListReadToken extends ab.a_2<List<Timer>> {
    public TimerListReadToken() {
    }
}
