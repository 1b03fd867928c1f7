/*
 * Groups small helpers and several interface implementations that share one mode field. Static
 * helpers test a value's low three bits, combine flag ints and append a URI query value. The
 * instance methods rank media decoders by name, classify the device from system features, and
 * parse a JSON object into an ImageEntry. They also handle an error-listener event. onEvent is the
 * only method that reads mode; the two constructors that take an event fix mode at 6 or 7 and
 * ignore their other arguments.
 */
package app.media;

import analytics.ErrorListener;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.JsonReader;

import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import browse.EpgBrowseFragment;

import codec.CodecInfo;

import common.StreamFormat;

import java.io.IOException;

import json.JsonDecoding;

import platform.ContextValues;

import report.Encodings;
import report.ImageEntry;

import util.AdapterHelper;

public final class MediaUtils implements MediaCodecUtil.f_2, ContextValues.Extractor, JsonDecoding.ElementParser, AdapterHelper.ChangeListener {

    public final int mode;

    public MediaUtils(int mode) {
        this.mode = mode;
    }

    public static boolean isHandledFormat(int value, boolean lenient) {
        int lowBits = value & 7;
        // Only the low three bits are tested. For example, 12 and 4 both pass, while 11 passes
        // only when lenient is true.
        return lowBits == 4 || (lenient && lowBits == 3);
    }

    public static void emitResult(StreamFormat.Builder result, EpgBrowseFragment emitter) {
        emitter.setFormat(new StreamFormat(result));
    }

    @Override
    public int c(Object object) {
        CodecInfo decoderInfo = (CodecInfo) object;
        String name = decoderInfo.name;
        // Decoders whose names start with either prefix rank 1. Other decoders rank 0, except the
        // named raw MTK audio decoder below SDK 26, which ranks -1.
        if (!name.startsWith("OMX.google") && !name.startsWith("c2.android")) {
            int sdkInt = Build.VERSION.SDK_INT;
            return (sdkInt >= 26 || !name.equals("OMX.MTK.AUDIO.DECODER.RAW")) ? 0 : -1;
        }
        return 1;
    }

    @Override
    public String extract(Context context) {
        int sdkInt = Build.VERSION.SDK_INT;
        // Features are checked in a fixed order, so a device reporting several features is
        // classified by the first match. The embedded feature is only consulted on SDK 26 and
        // later, and the empty string means no match.
        if (context.getPackageManager().hasSystemFeature("android.hardware.type.television")) {
            return "tv";
        }
        if (context.getPackageManager().hasSystemFeature("android.hardware.type.watch")) {
            return "watch";
        }
        if (context.getPackageManager().hasSystemFeature("android.hardware.type.automotive")) {
            return "auto";
        }
        return (sdkInt < 26 || !context.getPackageManager().hasSystemFeature("android.hardware.type.embedded")) ? "" : "embedded";
    }

    public static int combineFlags(int first, int second, int third, int fourth) {
        // Bit 128 is set in every result, whatever the four inputs are.
        return first | second | third | 128 | fourth;
    }

    public static String appendQueryParam(StringBuilder builder, String first, String second, Uri uri, String key) {
        builder.append(first);
        builder.append(second);
        // getQueryParameter returns null for an absent key, and StringBuilder then appends the
        // text "null".
        builder.append(uri.getQueryParameter(key));
        return builder.toString();
    }

    @Override
    public Object parse(JsonReader jsonReader) throws IOException {
        jsonReader.beginObject();
        String uuid = null;
        // Bit 1: baseAddress read, bit 2: size read.
        byte found = 0;
        long baseAddress = 0;
        long size = 0;
        String name = null;
        while (jsonReader.hasNext()) {
            String nextName = jsonReader.nextName();
            nextName.getClass();
            // Keys may arrive in any order and unknown keys are skipped. A repeated key keeps its
            // last value.
            switch (nextName) {
                case "name":
                    name = jsonReader.nextString();
                    if (name == null) {
                        throw new NullPointerException("Null name");
                    }
                    break;
                case "uuid":
                    // The uuid is optional; when present, it is Base64-decoded and the bytes are
                    // read as text in the report charset.
                    uuid = new String(Base64.decode(jsonReader.nextString(), 2), Encodings.CHARSET);
                    break;
                case "baseAddress":
                    baseAddress = jsonReader.nextLong();
                    found = (byte) (found | 1);
                    break;
                case "size":
                    size = jsonReader.nextLong();
                    found = (byte) (found | 2);
                    break;
                default:
                    jsonReader.skipValue();
                    break;
            }
        }
        jsonReader.endObject();
        // baseAddress and size are tracked by flag bits rather than by value, so 0 is a valid
        // value for either once read. For example, {"name":"a","size":5} leaves found at 2, and
        // the error then lists " baseAddress".
        if (found == 3 && name != null) {
            return new ImageEntry(baseAddress, size, name, uuid);
        }
        StringBuilder missing = new StringBuilder();
        if ((found & 1) == 0) {
            missing.append(" baseAddress");
        }
        if ((found & 2) == 0) {
            missing.append(" size");
        }
        if (name == null) {
            missing.append(" name");
        }
        throw new IllegalStateException(androidx.activity.result.d_2.e("Missing required properties:", missing));
    }

    @Override
    public void onEvent(Object object) {
        int variantType = mode;
        ErrorListener listener = (ErrorListener) object;
        switch (variantType) {
            case 6:
                // Both branches only throw NullPointerException when the listener is null; the
                // mode does not change the outcome.
                listener.getClass();
                return;
            default:
                listener.getClass();
                return;
        }
    }

    public MediaUtils(ErrorListener.Event event, AudioSink.b_2 sinkConfig) {
        // The event and sink configuration are not stored; only the mode is set.
        this.mode = 7;
    }

    public MediaUtils(ErrorListener.Event event, boolean flag) {
        this.mode = 6;
    }
}
