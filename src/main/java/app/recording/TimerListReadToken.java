/*
 * A Gson type token for List<Timer>, used by loadTimers to parse the timers file.
 */
package app.recording;

import java.util.List;

class TimerListReadToken extends com.google.gson.reflect.TypeToken<List<Timer>> {
    public TimerListReadToken() {
    }
}
