package app.epg;

import android.database.Cursor;
import android.util.Base64;
import android.util.JsonReader;

import androidx.media3.exoplayer.audio.AudioOutputProvider;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The library callbacks split from MultiAdapter (the merged class): native-library info JSON,
 * datatransport backend rows and media3 audio callbacks. Nothing of the program creates them and
 * they use those libraries' internals, so this file stays out of the build.
 */
public final class MultiAdapterCallbacks implements f7.JsonDataParser.JsonReadCallback, m9.CursorQueries.CursorMapper, q1.AdapterHelper.ChangeListener {
    public final int kind;

    public MultiAdapterCallbacks(int i) {
        this.kind = i;
    }

    @Override // f7.JsonDataParser.JsonReadCallback
    public final Object readJson(JsonReader jsonReader) throws IOException {
        // Keys other than arch, libraryName and buildId are skipped. All three are required.
        jsonReader.beginObject();
        String str = null;
        String str2 = null;
        String str3 = null;
        while (jsonReader.hasNext()) {
            String nextName = jsonReader.nextName();
            switch (nextName) {
                case "libraryName":
                    str2 = jsonReader.nextString();
                    if (str2 == null) {
                        throw new NullPointerException("Null libraryName");
                    }
                    break;
                case "arch":
                    str = jsonReader.nextString();
                    if (str == null) {
                        throw new NullPointerException("Null arch");
                    }
                    break;
                case "buildId":
                    str3 = jsonReader.nextString();
                    if (str3 == null) {
                        throw new NullPointerException("Null buildId");
                    }
                    break;
                default:
                    jsonReader.skipValue();
                    break;
            }
        }
        jsonReader.endObject();
        // The message names every missing key, always in the order arch, libraryName, buildId.
        if (str == null || str2 == null || str3 == null) {
            StringBuilder sb = new StringBuilder();
            if (str == null) {
                sb.append(" arch");
            }
            if (str2 == null) {
                sb.append(" libraryName");
            }
            if (str3 == null) {
                sb.append(" buildId");
            }
            throw new IllegalStateException(androidx.activity.result.d_2.e("Missing required properties:", sb));
        }
        return new l9.LibraryInfo(str, str2, str3);
    }

    @Override // m9.CursorQueries.CursorMapper
    public final Object apply(Object obj) {
        y6.BackendEntry backendEntry;
        // Iteration starts after the cursor's current position. Column 1 holds the required
        // backend name and column 2 an int mapped to a backend type. Column 3 is optional Base64
        // with default flags, and null gives null bytes.
        Cursor cursor = (Cursor) obj;
        ArrayList arrayList = new ArrayList();
        while (cursor.moveToNext()) {
            String string = cursor.getString(1);
            if (string == null) {
                throw new NullPointerException("Null backendName");
            }
            v6.BackendType backendType = i7.BackendTypes.fromValue(cursor.getInt(2));
            String string2 = cursor.getString(3);
            if (string2 == null) {
                backendEntry = new y6.BackendEntry(string, null, backendType);
            } else {
                backendEntry = new y6.BackendEntry(string, Base64.decode(string2, 0), backendType);
            }
            arrayList.add(backendEntry);
        }
        return arrayList;
    }

    @Override // q1.AdapterHelper.ChangeListener
    public final void onResult(Object obj) {
        // Kinds 5 and 6 only cast the argument and call getClass on it, so a null or mistyped
        // argument throws. Every other kind calls a() on the audio provider.
        switch (this.kind) {
            case 5:
                ((w1.ErrorListener) obj).getClass();
                return;
            case 6:
                ((w1.ErrorListener) obj).getClass();
                return;
            default:
                ((AudioOutputProvider.c_2) obj).a();
                return;
        }
    }

    /**
     * Both error-callback constructors ignore their arguments and only set kind.
     */
    public MultiAdapterCallbacks(w1.ErrorListener.ErrorCallback errorCallback, int i) {
        this.kind = 6;
    }

    public MultiAdapterCallbacks(w1.ErrorListener.ErrorCallback errorCallback, Exception exc) {
        this.kind = 5;
    }
}
