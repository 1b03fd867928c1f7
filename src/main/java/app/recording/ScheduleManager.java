/*
 * Keeps the list of recording schedules in a JSON entry named "schedules" under the provider's
 * storage path, and turns each schedule into timers held by TimerRepository. Adding, updating and
 * deleting each load the whole list, change it, create or remove timers, and save the list back,
 * all under one static lock. Schedules with a start time produce one timer per enabled weekday
 * over a 14-day window. Schedules without one match programs by title from the EPG source and
 * track the last season and episode scheduled. refreshTimers runs that timer creation again for
 * chosen stored schedules.
 */
package app.recording;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import app.epg2.EpgSource;
import app.iptv.model.Program;
import app.settings.TvSettings;
import app.settings2.UriStorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.json.JsonParser;
import app.json.JsonParserBuilder;

import kotlin.Unit;

public final class ScheduleManager
{
    /**
     * The lock is static, so every ScheduleManager instance shares it, and load-change-save cycles
     * from different instances don't interleave. Java monitors are reentrant, so the public
     * methods can call loadSchedules and createTimers, which take the lock again.
     */
    public static final Object lock = new Object();

    public final Context context;
    public final EpgSource dataSource;
    /**
     * Built from the context. It supplies the owner id stamped on new schedules and checked by
     * refreshTimers.
     */
    public final TvSettings settings;

    //Maps each weekday bit to the bit of the following day
    static
    {
        AbstractMap<Integer, Integer> map = new HashMap<Integer, Integer>() {};
        map.put(64, 1);
        map.put(1, 2);
        map.put(2, 4);
        map.put(4, 8);
        map.put(8, 16);
        map.put(16, 32);
        map.put(32, 64);
    }

    public ScheduleManager(Context context, EpgSource dataSource)
    {
        this.context = context;
        this.dataSource = dataSource;

        this.settings = new TvSettings(context);
    }

    /**
     * Stores a copy of the given schedule with a fresh random id and the current owner id, then
     * creates its timers. The caller's object is not stored, so any id it carries is ignored. If
     * createTimers returns a changed schedule (a program-based one whose last season or episode
     * moved forward), that version replaces the appended entry before saving. IO errors are
     * logged, and then the list is not saved.
     */
    public void addSchedule(TimerSchedule schedule)
    {
        synchronized (lock)
        {
            try
            {
                List<TimerSchedule> schedules = loadSchedules();

                TimerSchedule.TimerScheduleBuilder builder = TimerSchedule.toBuilder(schedule);
                builder.scheduleId = UUID.randomUUID().toString();
                builder.owner = settings.getOwnerId();

                schedule = builder.build();
                schedules.add(schedule);

                // previous is null, so no existing timers are matched, and every enabled day in
                // the window gets a new timer.
                TimerSchedule updated = createTimers(schedule, null);
                if (updated != null)
                {
                    schedules.set(schedules.indexOf(schedule), updated);
                }
                saveSchedules(schedules);
            }
            catch (IOException e)
            {
                Log.e("ci.f", "Error while adding schedule data", e);
            }
        }
    }

    /**
     * Removes the schedule with the given id and every timer whose schedule id equals it. Also
     * returns true when no schedule has that id. If deleting the timers fails, the schedule stays
     * stored and the method returns false. Any exception is logged and gives false.
     */
    public boolean deleteSchedule(String scheduleId)
    {
        synchronized (lock)
        {
            try
            {
                List<TimerSchedule> schedules = loadSchedules();
                TimerSchedule schedule = null;
                for (TimerSchedule item : schedules)
                {
                    if (item.getScheduleId().equals(scheduleId))
                    {
                        schedule = item;
                        break;
                    }
                }

                if (schedule != null)
                {
                    //Delete timers attached to this schedule
                    TimerRepository timerRepository = new TimerRepository(context, dataSource);
                    List<Timer> timers = timerRepository.loadTimers();
                    List<Timer> timerDeletes = new ArrayList<>();
                    for (Timer timer : timers)
                    {
                        if (scheduleId.equals(timer.getScheduleId()))
                        {
                            timerDeletes.add(timer);
                        }
                    }
                    // Timers are removed before the schedule, so a failure here leaves both the
                    // schedule and its timers in place.
                    if (timerDeletes.size() > 0 && !timerRepository.applyTimerChanges(null, null, timerDeletes))
                    {
                        return false;
                    }

                    schedules.remove(schedule);
                    saveSchedules(schedules);
                }
                return true;
            }
            catch (Exception e)
            {
                Log.e("ci.f", "Error while deleting schedule data", e);
            }
            return false;
        }
    }

    /**
     * Replaces the stored schedule that has the same id and creates its timers again. The stored
     * schedule is passed as previous, so existing timers can be matched against its old times and
     * weekdays. Returns the saved version, including any season or episode progress from
     * createTimers. Returns null when no stored schedule has that id or an IO error occurs. The id
     * and owner are taken from the argument as they are.
     */
    public TimerSchedule updateSchedule(TimerSchedule schedule)
    {
        synchronized (lock)
        {
            try
            {
                List<TimerSchedule> schedules = loadSchedules();
                TimerSchedule toReplace = null;
                String scheduleId = schedule.getScheduleId();
                for (TimerSchedule item : schedules)
                {
                    if (item.getScheduleId().equals(scheduleId))
                    {
                        toReplace = item;
                        break;
                    }
                }
                if (toReplace == null)
                {
                    return null;
                }

                TimerSchedule updated = createTimers(schedule, toReplace);
                if (updated != null)
                {
                    schedules.set(schedules.indexOf(toReplace), updated);
                }
                else
                {
                    schedules.set(schedules.indexOf(toReplace), schedule);
                }
                saveSchedules(schedules);

                return updated == null ? schedule : updated;
            }
            catch (IOException e)
            {
                Log.e("ci.f", "Error while updating schedule data", e);
                return null;
            }
        }
    }

    /**
     * Reads the list from the "schedules" entry of the storage path kept for this data source's
     * provider. A missing entry, or a parse result of null, gives a new empty list, so callers can
     * add to the result straight away.
     */
    public List<TimerSchedule> loadSchedules() throws IOException
    {
        synchronized (lock)
        {
            String root = new TvSettings(context).getStoragePath(dataSource.providerId);
            UriStorage store = new UriStorage(context, root);
            try
            {
                InputStream inputSteam = store.openInputStream2("schedules");
                if (inputSteam != null)
                {
                    Reader reader = new InputStreamReader(inputSteam);
                    List<TimerSchedule> schedules;
                    try
                    {
                        Type type = new ReadScheduleListType().getType();
                        schedules = new JsonParserBuilder().create()
                                .fromJson(reader, type);
                    }
                    finally
                    {
                        // The reader is closed before its stream. The store itself is released in
                        // the outer finally, even when opening or parsing throws.
                        reader.close();
                        inputSteam.close();
                    }
                    return schedules == null ? new ArrayList<>() : schedules;
                }
                else
                {
                    return new ArrayList<>();
                }
            }
            finally
            {
                store.close2();
            }
        }
    }

    /**
     * Overwrites the "schedules" entry with the whole list. This method takes no lock itself; the
     * callers in this class call it while holding lock. If the store returns no output stream,
     * nothing is written and no error is raised. IO errors pass through unchanged, and any other
     * exception is wrapped in an IOException.
     */
    public void saveSchedules(List<TimerSchedule> schedules) throws IOException
    {
        String root = new TvSettings(context).getStoragePath(dataSource.providerId);
        UriStorage store = new UriStorage(context, root);
        try
        {
            OutputStream fileSteam = store.openOutputStream("schedules");
            if (fileSteam != null)
            {
                Writer writer = new OutputStreamWriter(fileSteam);
                try
                {
                    Type type = new WriteScheduleListType().getType();
                    new JsonParser().toJson(schedules, type, writer);

                    // The writer is flushed first, so its buffered characters reach the stream
                    // before the stream is flushed and closed.
                    writer.flush();
                    fileSteam.flush();
                }
                finally
                {
                    writer.close();
                    fileSteam.close();
                }
            }

        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException("Unknown exception while saving schedules file", e);
        }
        finally
        {
            store.close2();
        }
    }

    /**
     * Brings the timer repository in line with one schedule. Returns a changed copy of the
     * schedule when that copy must be saved, otherwise null. Exceptions are logged and also give
     * null. The time-of-day branch always returns null. Only the program branch can return a copy,
     * when new timers moved the last scheduled season or episode forward. previous is the
     * schedule's earlier stored state, or the same object when refreshing, and is used to find the
     * timers already made for it.
     */
    public TimerSchedule createTimers(TimerSchedule schedule, TimerSchedule previous)
    {
        synchronized (lock)
        {
            try
            {
                //Schedules with a start time create timers by time of day
                if (schedule.getStartTime() != null)
                {
                    TimerRepository timerRepository = new TimerRepository(context, dataSource);
                    List<Timer> timers = timerRepository.loadTimers();

                    List<Timer> timersCreate = new ArrayList<>();
                    List<Timer> timersUpdate = new ArrayList<>();
                    List<Timer> timersToDelete = new ArrayList<>();

                    //Next occurrence of the schedule's time of day
                    long nextDayTime = nextOccurrence(schedule);

                    // Null for a new schedule or one without a start time, which turns off matching
                    // of existing timers below.
                    Long pnextDayTime = nextOccurrence(previous);

                    // Covers fourteen consecutive days from the next occurrence; day i is
                    // addDays(nextDayTime, i). Each weekday falls exactly twice in such a window,
                    // so a mask with Monday and Friday gives four timers, and a null mask gives
                    // fourteen.
                    for (int i = 0; i < 14; i++)
                    {
                        if (isDayEnabled(schedule.getWeekdayMask(), addDays(nextDayTime, i)))
                        {
                            String scheduleId = schedule.getScheduleId();
                            String owner = schedule.getOwner();
                            String channelId = schedule.getChannelId();
                            String name = schedule.getName();
                            // Margins widen the window. With the occurrence at 20:00, a preMargin
                            // of 5 minutes, a duration of 60 and a postMargin of 10 (in the same
                            // units as the timestamps), the timer runs from 19:55 to 21:10. A null
                            // margin counts as zero.
                            Long start = addDays(nextDayTime, i) - (schedule.getPreMargin() != null ? schedule.getPreMargin() : 0);
                            Long stop = addDays(nextDayTime, i) + schedule.getDuration() + (schedule.getPostMargin() != null ? schedule.getPostMargin() : 0);
                            String[] genre = schedule.getGenre();
                            String thumbnail = schedule.getThumbnail();
                            String contentRating = schedule.getContentRating();
                            Boolean enabled = Boolean.TRUE;

                            String pscheduleId = null;
                            String pchannelId = null;
                            Long pstart = null;
                            Long pstop = null;

                            Timer timer = null;

                            // The existing timer for day i is looked up by the start and stop that
                            // the previous schedule would have produced for that day. A changed
                            // time, duration or margin therefore still finds the old timer and
                            // updates it, instead of adding a second one.
                            if (previous != null && pnextDayTime != null)
                            {
                                pscheduleId = previous.getScheduleId();
                                pchannelId = previous.getChannelId();
                                pstart = addDays(pnextDayTime, i) - (previous.getPreMargin() != null ? previous.getPreMargin() : 0);
                                pstop = addDays(pnextDayTime, i) + previous.getDuration() + (previous.getPostMargin() != null ? previous.getPostMargin() : 0);

                                timer = findTimerByStartAndStop(timers, pscheduleId, pchannelId, pstart, pstop);
                            }
                            if (timer == null)
                            {
                                timersCreate.add(new Timer(null, scheduleId, owner, null, channelId, name, null, start, stop, genre, thumbnail, contentRating, null, null, null, 1, enabled));
                            }
                            else
                            {
                                // Built with a null id and the existing enabled flag. Timer.equals
                                // ignores the id, so this comparison only detects a change in
                                // content, and a timer the user disabled stays disabled after the
                                // update.
                                Timer newTimer = new Timer(null, scheduleId, owner, null, channelId, name, null, start, stop, genre, thumbnail, contentRating, null, null, null, 1, timer.getEnabled());
                                if (!newTimer.equals(timer))
                                {
                                    newTimer = new Timer(timer.getTimerId(), scheduleId, owner, null, channelId, name, null, start, stop, genre, thumbnail, contentRating, null, null, null, 1, timer.getEnabled());
                                    timersUpdate.add(newTimer);
                                }

                                // Removing the match from the local list keeps it out of the
                                // deletion pass below.
                                timers.remove(timer);
                            }
                        }
                    }

                    // Any timer left with this schedule id was not matched for any day in the
                    // window, such as days that have passed or days now disabled, and is deleted.
                    for (Timer timer : timers)
                    {
                        if (schedule.getScheduleId().equals(timer.getScheduleId()))
                        {
                            timersToDelete.add(timer);
                        }
                    }

                    if (timersCreate.size() > 0 || timersUpdate.size() > 0 || timersToDelete.size() > 0)
                    {
                        timerRepository.applyTimerChanges(timersCreate, timersUpdate, timersToDelete);
                    }
                    return null;
                }
                else
                {
                    //Request programs
                    List<Program> programs = new ArrayList<>();

                    // The local list only sees the programs the callback has added by the time
                    // loadChannelPrograms returns. An empty result ends the call with null and
                    // leaves the timers unchanged.
                    dataSource.loadChannelPrograms(schedule.getChannelId(), loadedPrograms ->
                    {
                        programs.addAll(loadedPrograms);
                        return Unit.INSTANCE;
                    });
                    if (programs.isEmpty())
                    {
                        return null;
                    }

                    TimerRepository timerRepository = new TimerRepository(context, dataSource);
                    List<Timer> timers = timerRepository.loadTimers();

                    List<Timer> createTimers = new ArrayList<>();
                    List<Timer> updateTimers = new ArrayList<>();

                    // Starts from the schedule's stored progress. These values only move forward
                    // as new timers are created below.
                    Long repeatSeasonFrom = schedule.getLastScheduledSeason();
                    Long repeatEpisodeFrom = schedule.getLastScheduledEpisode();

                    for (Program program : programs)
                    {
                        // The check below also skips a program whose id already got a new timer in
                        // this run, so a repeated entry in the program list is not created twice.
                        boolean dayEnabled = false;

                        //Program title has to match
                        if (program.title.equals(schedule.getName()) && findTimer(schedule.getScheduleId(), schedule.getChannelId(), program.programId, createTimers) == null)
                        {
                            //Program has to air on an enabled weekday
                            if (isDayEnabled(schedule.getWeekdayMask(), program.startTime))
                            {
                                //Only programs after the last scheduled season and episode
                                if (schedule.getLastScheduledSeason() == null || schedule.getLastScheduledEpisode() == null || program.season == null || program.episode == null || ((program.season.equals(schedule.getLastScheduledSeason()) && program.episode > schedule.getLastScheduledEpisode()) || program.season > schedule.getLastScheduledSeason()))
                                {
                                    // A matching program still gets a timer when its weekday is
                                    // off or its episode is not newer; dayEnabled only decides
                                    // whether that timer is enabled. Example with last season 2,
                                    // episode 5: S2E6 and S3E1 pass, while S2E5 and S1E9 don't. A
                                    // null value on either side passes.
                                    dayEnabled = true;
                                }
                            }

                            String scheduleId = schedule.getScheduleId();
                            String owner = schedule.getOwner();
                            String programId = program.programId;
                            String channelId = schedule.getChannelId();
                            String name = program.title;
                            String description = program.description;
                            Long start = program.startTime - (schedule.getPreMargin() != null ? schedule.getPreMargin() : 0);
                            // Stop is the program's end plus postMargin. Both margins count as
                            // zero when null.
                            Long stop = (program.startTime + program.duration) + (schedule.getPostMargin() != null ? schedule.getPostMargin() : 0);
                            // Program data takes priority over the schedule's defaults: genres
                            // when non-null, the image when non-empty, and the rating when
                            // non-null.
                            String[] genre = program.genres != null ? program.genres : schedule.getGenre();
                            String thumbnail = !TextUtils.isEmpty(program.imageUrl) ? program.imageUrl : schedule.getThumbnail();
                            String contentRating = program.contentRating != null ? program.contentRating : schedule.getContentRating();
                            // The episode title is kept only when the description doesn't already
                            // begin with it. For example, title "Pilot" with description "Pilot:
                            // the crew meets" gives null, as does a null title or a null
                            // description.
                            String episodeTitle = (program.episodeTitle == null || program.description == null || program.description.startsWith(program.episodeTitle)) ? null : program.episodeTitle;
                            Long season = program.season;
                            Long episode = program.episode;

                            // Existing timers are found by schedule, channel and program id, so a
                            // program keeps one timer across refreshes even when its times move.
                            Timer timer = findTimer(schedule.getScheduleId(), schedule.getChannelId(), program.programId, timers);
                            if (timer == null)
                            {
                                // A new timer is created disabled when its day or episode check
                                // failed, and it still moves the tracked season and episode below.
                                createTimers.add(new Timer(null, scheduleId, owner, programId, channelId, name, description, start, stop, genre, thumbnail, contentRating, episodeTitle, season, episode, 1, dayEnabled));

                                //Remember the latest scheduled season and episode
                                if (program.season != null && program.episode != null && (repeatSeasonFrom == null || repeatEpisodeFrom == null || (program.season.equals(repeatSeasonFrom) && program.episode > repeatEpisodeFrom) || program.season > repeatSeasonFrom))
                                {
                                    //Program with nonempty season and episode
                                    repeatSeasonFrom = program.season;
                                    // Tracks the newest season and episode among the timers
                                    // created in this run, including disabled ones, using the same
                                    // ordering as the episode check above.
                                    repeatEpisodeFrom = program.episode;
                                }
                            }
                            else
                            {
                                Boolean enabled = timer.getEnabled();
                                // For an existing timer, the enabled flag is recomputed only when
                                // the weekday change between previous and this schedule flips
                                // whether the timer's start day is enabled. Otherwise the user's
                                // choice is kept, and null is read as enabled. The episode check
                                // is not applied here.
                                if (previous != null && isDayEnabled(schedule.getWeekdayMask(), timer.getStart()) != isDayEnabled(previous.getWeekdayMask(), timer.getStart()))
                                {
                                    enabled = isDayEnabled(schedule.getWeekdayMask(), program.startTime);
                                }
                                else
                                {
                                    enabled = !Boolean.FALSE.equals(enabled);
                                }

                                // Built with a null id so that equals compares content only. An
                                // update is queued only when something changed, and the queued
                                // timer keeps the stored id.
                                Timer updatedTimer = new Timer(null, scheduleId, owner, programId, channelId, name, description, start, stop, genre, thumbnail, contentRating, episodeTitle, season, episode, 1, enabled);
                                if (!updatedTimer.equals(timer))
                                {
                                    updateTimers.add(new Timer(timer.getTimerId(), scheduleId, owner, programId, channelId, name, description, start, stop, genre, thumbnail, contentRating, episodeTitle, season, episode, 1, enabled));
                                }
                            }
                        }
                    }

                    // This branch passes no deletions. If applying the changes fails, null is
                    // returned, so the schedule's stored season and episode progress stays where
                    // it was.
                    if (createTimers.size() > 0 || updateTimers.size() > 0)
                    {
                        if (!timerRepository.applyTimerChanges(createTimers, updateTimers, null))
                        {
                            return null;
                        }
                    }

                    //Update season and episode
                    if (!Objects.equals(repeatSeasonFrom, schedule.getLastScheduledSeason()) || !Objects.equals(repeatEpisodeFrom, schedule.getLastScheduledEpisode()))
                    {
                        // A copy with the new progress is returned for the caller to save;
                        // createTimers never saves schedules itself.
                        TimerSchedule.TimerScheduleBuilder builder = TimerSchedule.toBuilder(schedule);
                        builder.lastScheduledSeason = repeatSeasonFrom;
                        builder.lastScheduledEpisode = repeatEpisodeFrom;
                        schedule = builder.build();
                        return schedule;
                    }
                    return null;
                }
            }
            catch (Exception e)
            {
                Log.e("ci.f", "Error while creating timers from schedule", e);
            }
            return null;
        }
    }

    /**
     * Creates timers again for stored schedules whose ids are in scheduleIds and whose owner
     * equals settings.getOwnerId(). noStart selects schedules without a start time and start
     * selects those with one; both true selects all, and both false selects none. Each schedule is
     * passed as its own previous, so existing timers are matched at unchanged times. The list is
     * saved only when some schedule came back changed.
     */
    public void refreshTimers(ArrayList scheduleIds, boolean noStart, boolean start)
    {
        synchronized (lock)
        {
            try
            {
                List<TimerSchedule> timerSchedules = loadSchedules();
                boolean scheduleUpdated = false;

                for (TimerSchedule schedule : timerSchedules)
                {
                    if (!scheduleIds.contains(schedule.getScheduleId()))
                    {
                        continue;
                    }
                    if (!schedule.getOwner().equals(settings.getOwnerId()))
                    {
                        continue;
                    }
                    // Example: with noStart true and start false, every schedule that has a start
                    // time is skipped.
                    if ((!noStart || schedule.getStartTime() != null) && (!start || schedule.getStartTime() == null))
                    {
                        continue;
                    }

                    TimerSchedule updated = createTimers(schedule, schedule);
                    if (updated != null)
                    {
                        timerSchedules.set(timerSchedules.indexOf(schedule), updated);
                        scheduleUpdated = true;
                    }
                }

                if (scheduleUpdated)
                {
                    saveSchedules(timerSchedules);
                }
            }
            catch (Exception e)
            {
                Log.e("ci.f", "Error while creating timers from schedules", e);
            }
        }
    }

    /**
     * Returns the first timer with the given schedule id, channel and program id. programId is
     * compared null-safely, so a null id matches timers that have no program. scheduleId must not
     * be null, and each timer must have a channel id.
     */
    public static Timer findTimer(String scheduleId, String channelId, String programId, List<Timer> timers)
    {
        for (Timer timer : timers)
        {
            if (scheduleId.equals(timer.getScheduleId()) && timer.getChannelId().equals(channelId) && Objects.equals(timer.getProgramId(), programId))
            {
                return timer;
            }
        }
        return null;
    }

    /**
     * Matches only timers without a program id, which are the ones made by time of day. Start and
     * stop must be exactly equal, so any difference misses.
     */
    public static Timer findTimerByStartAndStop(List<Timer> timers, String scheduleId, String channelId, Long start, Long stop)
    {
        for (Timer timer : timers)
        {
            if (scheduleId.equals(timer.getScheduleId()) && timer.getProgramId() == null && timer.getChannelId().equals(channelId) && timer.getStart().equals(start) && timer.getStop().equals(stop))
            {
                return timer;
            }
        }
        return null;
    }

    //Weekday bits: Monday = 1, Tuesday = 2, ... Saturday = 32, Sunday = 64
    public static boolean isDayEnabled(Integer weekdayMask, Long time)
    {
        // A null mask or a null time places no restriction. The weekday is taken in the default
        // time zone, so the same instant can fall on different days on devices in different zones.
        // Example: mask 65 (1 + 64) enables only Monday and Sunday; mask 0 enables none.
        if (weekdayMask == null || time == null)
        {
            return true;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        boolean dayEnabled = false;
        switch (calendar.get(Calendar.DAY_OF_WEEK))
        {
            case Calendar.MONDAY:
                if ((weekdayMask & 1) != 0)
                {
                    dayEnabled = true;
                }
                break;
            case Calendar.TUESDAY:
                if ((weekdayMask & 2) != 0)
                {
                    dayEnabled = true;
                }
                break;
            case Calendar.WEDNESDAY:
                if ((weekdayMask & 4) != 0)
                {
                    dayEnabled = true;
                }
                break;
            case Calendar.THURSDAY:
                if ((weekdayMask & 8) != 0)
                {
                    dayEnabled = true;
                }
                break;
            case Calendar.FRIDAY:
                if ((weekdayMask & 0x10) != 0)
                {
                    dayEnabled = true;
                }
                break;
            case Calendar.SATURDAY:
                if ((weekdayMask & 0x20) != 0)
                {
                    dayEnabled = true;
                }
                break;
            case Calendar.SUNDAY:
                if ((weekdayMask & 0x40) != 0)
                {
                    dayEnabled = true;
                }
                break;
        }

        return dayEnabled;
    }

    /**
     * Gives today at the schedule's time of day in the default time zone, or tomorrow once today's
     * occurrence has already ended. Example: 20:00 with a two-hour duration gives today at 20:00
     * when checked at 21:00, and tomorrow when checked at 22:30. A null schedule, or one without a
     * start time, gives null.
     */
    public static Long nextOccurrence(TimerSchedule schedule)
    {
        if (schedule == null || schedule.getStartTime() == null)
        {
            return null;
        }

        Calendar scheduleTime = Calendar.getInstance();
        scheduleTime.setTimeInMillis(schedule.getStartTime());

        Calendar calendar = Calendar.getInstance();
        // Only the time-of-day fields of the stored start time are used; its date is dropped and
        // today's date is kept.
        calendar.set(Calendar.HOUR_OF_DAY, scheduleTime.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, scheduleTime.get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, scheduleTime.get(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, scheduleTime.get(Calendar.MILLISECOND));

        if (calendar.getTimeInMillis() + schedule.getDuration() < System.currentTimeMillis())
        {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Adds calendar days rather than fixed 24-hour spans, so the local time of day stays the same
     * across a daylight-saving change.
     */
    private static long addDays(long time, int days)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTimeInMillis();
    }
}
