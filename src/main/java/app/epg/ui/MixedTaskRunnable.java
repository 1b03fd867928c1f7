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
 * Runs one of three unrelated tasks chosen by id. Outer and argument must have the types the
 * chosen case casts to, or run throws ClassCastException.
 */
public final class MixedTaskRunnable implements Runnable {
    public final int id;
    public final Object outer;
    public final Object argument;

    public MixedTaskRunnable(Object outer, int id, Object argument) {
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
            case 0:
                TimelineAdapter timelineAdapter = (TimelineAdapter) outer;
                EpgHolder epgHolder = (EpgHolder) argument;
                long startTime = timelineAdapter.startTime;
                Integer catchupDays = timelineAdapter.source.getCatchupDays();
                long currentTime = System.currentTimeMillis();
                TimeUnit unit = TimeUnit.MINUTES;
                // the range starts on the current half hour, moved back by the catch-up days
                long rangeStart = currentTime - currentTime % unit.toMillis(30L);
                if (catchupDays != null) {
                    // Math.max makes a catch-up value of 0 or less still reach back one day, while
                    // null reaches back none. For example, at 10:47 with 3 days the start is 10:30
                    // three days earlier.
                    rangeStart -= TimeUnit.DAYS.toMillis(Math.max(catchupDays.intValue(), 1));
                }
                long currentTime2 = System.currentTimeMillis();
                // The end is 14 days after the current half hour, so with no catch-up the adapter
                // holds 14 × 48 = 672 slots.
                long rangeEnd = currentTime2 - currentTime2 % unit.toMillis(30L) + TimeUnit.DAYS.toMillis(14L);
                boolean changed = timelineAdapter.startTime != rangeStart || timelineAdapter.endTime != rangeEnd;
                timelineAdapter.startTime = rangeStart;
                timelineAdapter.endTime = rangeEnd;
                if (changed) {
                    if (rangeStart - startTime + epgHolder.epg.timelineAdapter.scrollTime > rangeEnd) {
                        epgHolder.epg.timeline.scrollOffset = 0;
                    }
                    // On any change of start or end, the channel items are cleared so nothing from
                    // the old range remains.
                    epgHolder.epg.channelAdapter.items.clear();
                }
                // The dispatch is posted on every run, whether or not the range changed.
                timelineAdapter.handler.post(new DispatchRunnable(timelineAdapter, 1, epgHolder));
                return;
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
