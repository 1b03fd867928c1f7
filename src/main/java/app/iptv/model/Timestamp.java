/*
 * Wraps a single nullable Long time value in a public final field.
 */
package app.iptv.model;

public final class Timestamp
{

    public final Long timeMillis;

    public Timestamp(Long timeMillis)
    {
        this.timeMillis = timeMillis;
    }

}
