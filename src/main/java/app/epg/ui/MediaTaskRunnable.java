package app.epg.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import app.media.DispatchRunnable;
import common.DeferredProvider;
import common.NetworkTypeCallback;
import common.SubtitleAuthInterceptor;
import events.AudioEventData;

/**
 * The media3 tasks split from MixedTaskRunnable (the merged class): they use media3 internals, so this file stays out of the build.
 */
public final class MediaTaskRunnable implements Runnable {
    public final int id;
    public final Object outer;
    public final Object argument;

    public MediaTaskRunnable(Object outer, int id, Object argument) {
        this.id = id;
        this.outer = outer;
        this.argument = argument;
    }

    @Override
    public final void run() {
        int id = this.id;
        Object outer = this.outer;
        Object argument = this.argument;
        switch (id) {
            case 1:
                DeferredProvider.ConnectionProbe connectionProbe = (DeferredProvider.ConnectionProbe) outer;
                Context context = (Context) argument;
                DeferredProvider deferredProvider = connectionProbe.outer;
                // This stays 0 when there is no connectivity service or reading the network throws
                // SecurityException.
                int i12 = 0;
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
                if (connectivityManager != null) {
                    try {
                        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                            int type = activeNetworkInfo.getType();
                            // Types 0, 4 and 5 are the mobile network types, and the subtype then
                            // picks the code.
                            if (type == 0 || type == 4 || type == 5) {
                                switch (activeNetworkInfo.getSubtype()) {
                                    case 1:
                                    case 2:
                                        i12 = 3;
                                        break;
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 10:
                                    case 11:
                                    case 12:
                                    case 14:
                                    case 15:
                                    case 17:
                                        i12 = 4;
                                        break;
                                    case 13:
                                        i12 = 5;
                                        break;
                                    case 18:
                                        i12 = 2;
                                        break;
                                    case 20:
                                        // Subtype 20 (NR) gives 9 only from API 29 and leaves 0 on
                                        // older levels.
                                        if (Build.VERSION.SDK_INT >= 29) {
                                            i12 = 9;
                                            break;
                                        }
                                        break;
                                    default:
                                        i12 = 6;
                                        break;
                                }
                            } else if (type == 1) {
                                i12 = 2;
                            } else if (type == 6) {
                                i12 = 5;
                            } else if (type == 9) {
                                i12 = 7;
                            } else {
                                i12 = 8;
                            }
                        } else {
                            // A missing or disconnected active network gives 1.
                            i12 = 1;
                        }
                    } catch (SecurityException unused) {
                    }
                }
                // Below API 31, or for any code other than 5 (LTE subtype or WiMAX type), the code
                // is reported straight away.
                if (Build.VERSION.SDK_INT < 31 || i12 != 5) {
                    deferredProvider.updateNetworkType(i12);
                    return;
                }
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
                    Objects.requireNonNull(telephonyManager);
                    NetworkTypeCallback networkTypeCallback = new NetworkTypeCallback(deferredProvider);
                    telephonyManager.registerTelephonyCallback(deferredProvider.executor, networkTypeCallback);
                    // The callback is unregistered right after it is registered on the provider's
                    // executor.
                    telephonyManager.unregisterTelephonyCallback(networkTypeCallback);
                    return;
                } catch (RuntimeException unused2) {
                    deferredProvider.updateNetworkType(5);
                    return;
                }
            default:
                androidx.media3.exoplayer.audio.b_2.a_2 dispatcher = (androidx.media3.exoplayer.audio.b_2.a_2) outer;
                String str = SubtitleAuthInterceptor.AUTH_HEADER;
                dispatcher.b.k((AudioEventData) argument);
                return;
        }
    }
}
