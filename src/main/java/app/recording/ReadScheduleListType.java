/*
 * Gives Gson the full generic type List<TimerSchedule> for reading schedules.
 */
package app.recording;

import com.google.gson.reflect.TypeToken;

import java.util.List;

class ReadScheduleListType extends TypeToken<List<TimerSchedule>> {
    public ReadScheduleListType() {
    }
}
