package requests;

/**
 * Changed fields of an autorec rule for idnode/save; Gson leaves out the fields that stay null.
 * Paddings are in minutes, start and stop are "HH:mm".
 */
public class AutorecUpdate {
    private String uuid;
    private Integer[] weekdays;
    private Integer start_extra;
    private Integer stop_extra;
    private String start;
    private String stop;

    public final void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public final void setWeekdays(Integer[] weekdays) {
        this.weekdays = weekdays;
    }

    public final void setStartExtra(Integer startExtra) {
        this.start_extra = startExtra;
    }

    public final void setStopExtra(Integer stopExtra) {
        this.stop_extra = stopExtra;
    }

    public final void setStart(String start) {
        this.start = start;
    }

    public final void setStop(String stop) {
        this.stop = stop;
    }
}
