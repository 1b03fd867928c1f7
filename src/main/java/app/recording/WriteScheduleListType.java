/*
 * Gives Gson the full generic type List<TimerSchedule> for writing schedules.
 */
package app.recording;

import com.google.gson.reflect.TypeToken;

import java.util.List;

class WriteScheduleListType extends TypeToken<List<TimerSchedule>>
{
    public WriteScheduleListType()
    {
    }
}
