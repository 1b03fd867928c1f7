/*
 * Immutable holder that pairs an int code with an optional Integer value and a text label.
 */
package app.epg;

public final class ChannelKey {
    public final int code;
    public final String label;
    public final Integer value;

    public ChannelKey(int i, Integer num, String str) {
        this.code = i;
        this.label = str;
        this.value = num;
    }
}
