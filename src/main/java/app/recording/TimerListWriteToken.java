/*
 * A Gson type token for List<Timer>, used by saveTimers to write the timers file.
 */
package app.recording;

import java.util.List;

class TimerListWriteToken extends com.google.gson.reflect.TypeToken<List<Timer>> {
    public TimerListWriteToken() {
    }
}
