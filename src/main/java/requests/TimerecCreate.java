package requests;

/**
 * conf of dvr/timerec/create: a time rule on a channel, start and stop as "HH:mm".
 */
public class TimerecCreate {
    private String name;
    private String title;
    private String channel;
    private String start;
    private String stop;
    private Integer[] weekdays;

    public final void setName(String name) {
        this.name = name;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setChannel(String channel) {
        this.channel = channel;
    }

    public final void setStart(String start) {
        this.start = start;
    }

    public final void setStop(String stop) {
        this.stop = stop;
    }

    public final void setWeekdays(Integer[] weekdays) {
        this.weekdays = weekdays;
    }
}
