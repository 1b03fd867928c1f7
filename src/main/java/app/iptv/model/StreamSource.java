/*
 * Describes one stream source, made up of a URL, an internal flag, an optional time shift and a
 * mutable enabled flag. It can pass between Android components as a Parcelable. The URL also keys
 * a cache file: DeviceUtils.md5Hex of it becomes the file name inside the app cache directory, and
 * toString shows that same value next to the URL.
 */
package app.iptv.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.settings2.DeviceUtils;

import java.io.File;

public class StreamSource implements Parcelable {

    private final String Url;
    private final boolean Internal;
    private final Long TimeShift;
    private Boolean Enabled;

    public StreamSource(String url, boolean internal, Long timeShift, Boolean enabled)
    {
        Url = url;
        Internal = internal;
        TimeShift = timeShift;
        Enabled = enabled;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, and reordering either side
     * corrupts every later field. Internal travels as 1 or 0, and the Long and Boolean go through
     * serialization so that a null value survives the trip.
     */
    public StreamSource(Parcel in)
    {
        Url = in.readString();
        Internal = in.readInt() == 1;
        TimeShift = (Long) in.readSerializable();
        Enabled = (Boolean) in.readSerializable();
    }

    public static final Parcelable.Creator<StreamSource> CREATOR = new Parcelable.Creator()
    {
        @Override
        public final Object createFromParcel(Parcel source)
        {
            return new StreamSource(source);
        }

        @Override
        public final Object[] newArray(int size)
        {
            // A negative size yields an empty array instead of throwing
            // NegativeArraySizeException.
            return new StreamSource[Math.max(size, 0)];
        }
    };

    public final Boolean getEnabled()
    {
        return Enabled;
    }

    /**
     * The file is only a path and is not created here. Sources with equal URLs resolve to the same
     * file name.
     */
    public final File getCacheFile(Context context)
    {
        String filename = DeviceUtils.md5Hex(Url);
        File directory = context.getCacheDir();

        return new File(directory, filename);
    }

    public final boolean isInternal()
    {
        return Internal;
    }

    public final Long getTimeShift()
    {
        return TimeShift;
    }

    @Override
    public final int describeContents()
    {
        return 0;
    }

    /*
     * URL источника.
     */
    public final String getUrl()
    {
        return Url;
    }

    public final void setEnabled(Boolean value)
    {
        Enabled = value;
    }

    @Override
    public final String toString()
    {
        String file = DeviceUtils.md5Hex(Url);

        return Url + " (" + file + ")";
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(Url);
        dest.writeInt(Internal ? 1 : 0);
        dest.writeSerializable(TimeShift);
        dest.writeSerializable(Enabled);
    }

}
