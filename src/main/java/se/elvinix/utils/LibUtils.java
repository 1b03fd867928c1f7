/*
 * Java front for the native libutilsJNI library: the public methods forward to native functions,
 * and within this class the library is loaded only when the singleton is first built. getInstance
 * therefore has to run before any native wrapper is called here, or the call fails with
 * UnsatisfiedLinkError. probe is answered in Java and returns -1.
 */
package se.elvinix.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import se.quanotec.sparkle.MainActivity;

public class LibUtils {

    /**
     * Singleton built lazily by getInstance; null until then.
     */
    public static LibUtils instance = null;

    public LibUtils() {
        // System.loadLibrary adds the platform prefix and suffix, so on Android the file looked up
        // is liblibutilsJNI.so.
        System.loadLibrary("libutilsJNI");
    }

    /**
     * The result comes straight from the native side; no state is kept in Java.
     */
    public static boolean isNativeReady() {
        return tri76991ja();
    }

    public static LibUtils getInstance() {
        // The first call creates the instance and so loads the library; later calls return the
        // same object.
        if (instance == null) {
            synchronized (LibUtils.class) {
                instance = new LibUtils();
            }
        }
        return instance;
    }

    /**
     * Hands the activity to native code, where it is typed as a Context.
     */
    public static void attachActivity(final MainActivity activity) {
        xpoe32871a(activity);
    }

    /**
     * These getters only forward; each value and its meaning come from the native side, and
     * nothing is cached in Java.
     */
    public static int getNativeValueA() {
        return eew784500a();
    }

    public static int getNativeValueB() {
        return lq33qa5aae();
    }

    public static int getNativeValueC() {
        return shj7676aas();
    }

    public static int getNativeValueE() {
        return tj1a998fda();
    }

    public static int getNativeValueF() {
        return kkh544121a();
    }

    public static int getNativeValueG() {
        return vbxx4456sd();
    }

    public static String getNativeStringI() {
        return rqr611yaaq();
    }

    public static String getNativeStringJ() {
        return hhta7aa122();
    }

    public static String getNativeStringK() {
        return gg7865aadf();
    }

    public static String getNativeStringL() {
        return ytr2361aan();
    }

    public static String getNativeStringM() {
        return llq59910fd();
    }

    public static String getNativeStringN() {
        return dfa2313aaz();
    }

    public static String getNativeStringO() {
        return tre2aaa4zx();
    }

    /**
     * P and Q are the only string getters that take a Context, passed through unchanged.
     */
    public static String getNativeStringP(Context context) {
        return lk12aa56bz(context);
    }

    public static String getNativeStringQ(Context context) {
        return aaf21nzq(context);
    }

    public static String getNativeStringR() {
        return uu223aa6ql();
    }

    public static String getNativeStringS() {
        return jzw88hjkl2();
    }

    public static String getNativeStringT() {
        return oo00a21ddg();
    }

    public static int getNativeIntU() {
        return iuio9891aa();
    }

    public static int getNativeIntV() {
        return yyb7769oop();
    }

    public static int probe(Context context, ArrayList paths) {
         return -1;
    }

    /**
     * Passes the database path and token to native code and returns its boolean verdict.
     */
    public static boolean verify(Context context, String dbPath, String token) { return kjj19n1nqq(context, dbPath, token); }

    /** Recordings: the feature that timers check too (value A), and that the home screen's input sessions are given */
    public static int featureRecordings() {
        return getNativeValueA();
    }

    /**
     * Returns the same value as getNativeIntU.
     */
    public static int getNativeValueU() {
        return getNativeIntU();
    }

    // Feature flags, product values and keys that callers read under their own names; each is
    // answered by the native libutilsJNI library.
    public static native int a();
    public static native int b();
    public static native int v();
    public static native int featureResume();
    public static native int featureVod();
    public static native int getArtworkFlag();
    public static native int getLicense();
    public static native int getLicenseKey();
    public static native int getPlusFlag();
    public static native int getProductId();
    public static native int getPurchaseData();
    public static native int getPurchaseInfo();
    public static native int getPurchaseKey();
    public static native int getPurchaseLevel();
    public static native int getPurchaseState();
    public static native int getSettings();
    public static native int getVersion();
    public static native String getBillingKey(Context context);
    public static native String getBillingSecret(Context context);
    /**
     * Takes no arguments; its result is decided entirely in the library.
     */
    public static native boolean validate();

    // Implemented in the native libutilsJNI library
    private static native String aaf21nzq(Context p0);

    private static native String dfa2313aaz();

    private static native int eew784500a();

    private static native String gg7865aadf();

    private static native int ggtz54aa5a(Context p0, List<String> p1);

    private static native String hhta7aa122();

    private static native int iuio9891aa();

    private static native String jzw88hjkl2();

    private static native boolean kjj19n1nqq(Context p0, String p1, String p2);

    private static native int kkh544121a();

    private static native String lk12aa56bz(Context p0);

    private static native String llq59910fd();

    private static native int lq33qa5aae();

    private static native String oo00a21ddg();

    private static native String rqr611yaaq();

    private static native int shj7676aas();

    private static native int tj1a998fda();

    private static native String tre2aaa4zx();

    private static native boolean tri76991ja();

    private static native String uu223aa6ql();

    private static native int vbxx4456sd();

    /**
     * Receives the activity given to attachActivity.
     */
    private static native void xpoe32871a(Context p0);

    private static native String ytr2361aan();

    private static native int yyb7769oop();

}
