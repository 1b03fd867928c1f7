/*
 * Pairs a kind code with static helpers for checking a kind, reading the library version and
 * building a URI.
 */
package app.epg;

import android.net.Uri;

import se.elvinix.utils.LibUtils;

public final class MultiAdapter {
    public final int kind;

    public MultiAdapter(int i) {
        this.kind = i;
    }

    /**
     * Kinds 1 to 3 return false and kinds 4 and 5 return true. Any other value reaches throw null,
     * which raises a NullPointerException.
     */
    public static boolean isValidKind(int i) {
        if (i != 1 && i != 2 && i != 3) {
            if (i != 4 && i != 5) {
                throw null;
            }
            return true;
        }
        return false;
    }

    public static int getLibraryVersion() {
        LibUtils.getInstance();
        return LibUtils.getVersion();
    }

    public static Uri buildUri(String str, String str2, String str3) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(str2);
        sb.append(str3);
        return Uri.parse(sb.toString());
    }
}
