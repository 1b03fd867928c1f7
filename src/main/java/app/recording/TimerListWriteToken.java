package app.recording;

import java.util.List;

/**
 * Captures List<Timer> as the declared type when saveTimers writes the list.
 */
class TimerListWriteToken extends ab.a_2<List<Timer>> {
    public TimerListWriteToken() {
    }
}
