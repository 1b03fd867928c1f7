// Stand-in for the native library libutilsJNI (not in the tree) behind se.elvinix.utils.LibUtils,
// as a Robolectric shadow. It decodes nothing and holds none of the library's values; it fails
// closed: no licence verifies, every string value is absent, and every feature flag is a bit of its
// own that no purchase state carries, so (flags & F) == F never holds for the unpaid state, and
// flags that the program builds from some features (the home-screen input session's) grant no other.
// Register it with the Robolectric configuration (@Config(shadows = ShadowLibUtils.class)).
package se.elvinix.utils;

import android.content.Context;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LibUtils.class)
public class ShadowLibUtils {
    /** The highest of the flag bits (one per feature, downwards) that no purchase state holds */
    public static final int NOT_PURCHASED = 0x80000000;

    @Implementation
    protected void __constructor__() {
        // No native library to load
    }

    @Implementation protected static boolean tri76991ja() { return false; }
    @Implementation protected static boolean kjj19n1nqq(Context context, String dbPath, String token) { return false; }
    @Implementation protected static boolean validate() { return false; }
    @Implementation protected static void xpoe32871a(Context context) { }
    @Implementation protected static int ggtz54aa5a(Context context, List<String> paths) { return -1; }

    @Implementation protected static int eew784500a() { return NOT_PURCHASED >>> 0; }
    @Implementation protected static int lq33qa5aae() { return NOT_PURCHASED >>> 1; }
    @Implementation protected static int shj7676aas() { return NOT_PURCHASED >>> 2; }
    @Implementation protected static int tj1a998fda() { return NOT_PURCHASED >>> 3; }
    @Implementation protected static int kkh544121a() { return NOT_PURCHASED >>> 4; }
    @Implementation protected static int vbxx4456sd() { return NOT_PURCHASED >>> 5; }
    @Implementation protected static int iuio9891aa() { return NOT_PURCHASED >>> 6; }
    @Implementation protected static int yyb7769oop() { return NOT_PURCHASED >>> 7; }
    @Implementation protected static int a() { return NOT_PURCHASED >>> 8; }
    @Implementation protected static int b() { return NOT_PURCHASED >>> 9; }
    @Implementation protected static int v() { return NOT_PURCHASED >>> 10; }
    @Implementation protected static int featureResume() { return NOT_PURCHASED >>> 12; }
    @Implementation protected static int featureVod() { return NOT_PURCHASED >>> 13; }
    @Implementation protected static int getArtworkFlag() { return NOT_PURCHASED >>> 14; }
    @Implementation protected static int getLicense() { return NOT_PURCHASED >>> 15; }
    @Implementation protected static int getLicenseKey() { return NOT_PURCHASED >>> 16; }
    @Implementation protected static int getPlusFlag() { return NOT_PURCHASED >>> 17; }
    @Implementation protected static int getProductId() { return NOT_PURCHASED >>> 18; }
    @Implementation protected static int getPurchaseData() { return NOT_PURCHASED >>> 19; }
    @Implementation protected static int getPurchaseInfo() { return NOT_PURCHASED >>> 20; }
    @Implementation protected static int getPurchaseKey() { return NOT_PURCHASED >>> 21; }
    @Implementation protected static int getPurchaseLevel() { return NOT_PURCHASED >>> 22; }
    @Implementation protected static int getPurchaseState() { return NOT_PURCHASED >>> 23; }
    @Implementation protected static int getSettings() { return NOT_PURCHASED >>> 24; }
    @Implementation protected static int getVersion() { return NOT_PURCHASED >>> 25; }

    @Implementation protected static String aaf21nzq(Context context) { return null; }
    @Implementation protected static String lk12aa56bz(Context context) { return null; }
    @Implementation protected static String dfa2313aaz() { return null; }
    @Implementation protected static String gg7865aadf() { return null; }
    @Implementation protected static String hhta7aa122() { return null; }
    @Implementation protected static String jzw88hjkl2() { return null; }
    @Implementation protected static String llq59910fd() { return null; }
    @Implementation protected static String oo00a21ddg() { return null; }
    @Implementation protected static String rqr611yaaq() { return null; }
    @Implementation protected static String tre2aaa4zx() { return null; }
    @Implementation protected static String uu223aa6ql() { return null; }
    @Implementation protected static String ytr2361aan() { return null; }
    @Implementation protected static String getBillingKey(Context context) { return null; }
    @Implementation protected static String getBillingSecret(Context context) { return null; }
}
