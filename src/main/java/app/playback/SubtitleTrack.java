package app.playback;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;
import java.util.Objects;

/**
 * One selectable track of the player: type 1 audio, 2 video, 4 subtitles. An empty id is the
 * "off" entry of the subtitles; external subtitles carry the file in their id.
 */
public final class SubtitleTrack implements Parcelable {

    public final int type;
    public final String id;
    public final boolean adaptive;
    public final String label;
    public final String language;
    public final String mimeType;
    public final int selectionFlags;
    public final int audioBitrate;
    public final int channelCount;
    public final int sampleRate;
    public final int width;
    public final int height;
    public final int videoBitRate;
    public final float frameRate;
    public final float pixelRatio;

    public SubtitleTrack(int type, String id, boolean adaptive, String label, String language, String mimeType, int selectionFlags,
            int audioBitrate, int channelCount, int sampleRate, int width, int height, int videoBitrate, float frameRate, float pixelRatio) {
        this.type = type;
        this.id = id;
        this.adaptive = adaptive;
        this.label = label;
        this.language = language;
        this.mimeType = mimeType;
        this.selectionFlags = selectionFlags;
        this.audioBitrate = audioBitrate;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.width = width;
        this.height = height;
        this.videoBitRate = videoBitrate;
        this.frameRate = frameRate;
        this.pixelRatio = pixelRatio;
    }

    /**
     * Name shown in track lists: the label, else the language's display name, else "Track n"
     * (index + 1; no number for a negative index). With details, video adds its size and audio
     * its channel count.
     */
    /**
     * Same as getDisplayName: the title shown for the track in a selection list.
     */
    public final String formatTitle(int index, Context context, boolean details) {
        return getDisplayName(index, context, details);
    }

    /**
     * The value given in the audio slot of the constructor (audioBitrate).
     */
    public final int getAudioIndex() {
        return audioBitrate;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final float getFrameRate() {
        return frameRate;
    }

    public final float getPixelWidthHeightRatio() {
        return pixelRatio;
    }

    public final String getDisplayName(int index, Context context, boolean details) {
        String name;
        if (!TextUtils.isEmpty(label)) {
            name = label;
        } else if (!TextUtils.isEmpty(language) && !"und".equals(language)) {
            name = new Locale(language).getDisplayLanguage();
        } else {
            name = index >= 0 ? "Track " + (index + 1) : "Track";
        }
        if (details) {
            if (type == 2 && width > 0 && height > 0) {
                name = name + " (" + width + "x" + height + ")";
            } else if (type == 1 && channelCount > 0) {
                name = name + " (" + channelCount + "ch)";
            }
        }
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SubtitleTrack)) {
            return false;
        }
        SubtitleTrack other = (SubtitleTrack) o;
        return type == other.type && Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(id);
        dest.writeInt(adaptive ? 1 : 0);
        dest.writeString(label);
        dest.writeString(language);
        dest.writeString(mimeType);
        dest.writeInt(selectionFlags);
        dest.writeInt(audioBitrate);
        dest.writeInt(channelCount);
        dest.writeInt(sampleRate);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(videoBitRate);
        dest.writeFloat(frameRate);
        dest.writeFloat(pixelRatio);
    }

    public static final Creator<SubtitleTrack> CREATOR = new Creator<SubtitleTrack>() {
        @Override
        public SubtitleTrack createFromParcel(Parcel in) {
            return new SubtitleTrack(in.readInt(), in.readString(), in.readInt() != 0, in.readString(), in.readString(), in.readString(),
                    in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readFloat(), in.readFloat());
        }

        @Override
        public SubtitleTrack[] newArray(int size) {
            return new SubtitleTrack[size];
        }
    };

    /**
     * Collects the values of one track before it is built.
     */
    public static final class Builder {
        public final int type;
        public final String id;
        public final boolean adaptive;
        public String label;
        public String mimeType;
        public String language;
        public int channelCount;
        public int audioBitrate;
        public int sampleRate;
        public int width;
        public int height;
        public int videoBitrate;
        public float frameRate;
        public float pixelRatio;

        public Builder(int type, String id, boolean adaptive) {
            this.type = type;
            this.id = id;
            this.adaptive = adaptive;
        }
    }
}
