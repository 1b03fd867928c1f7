/*
 * Runs one of three jobs, chosen by the constructor that built it and recorded in kind. The first
 * refreshes a VelreRoSource and reports a result code to a SyncResultCallback. The second makes a
 * chain of calls on the service reached from a v5_2 and hands the AtomicReference onward. The
 * third sends a screen to a service binder; this kind 2 is handled by the default branch.
 */
package velrero;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import g8.a5_2;
import g8.d2_2;
import g8.f6_2;
import g8.k7_2;
import g8.k9_2;
import g8.p1_2;
import g8.v5_2;
import g8.x0_2;
import g8.x2_2;
import g8.z3_2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.iptv.model.RequestParams;
import tuner.guide.DeviceInfo;
import se.elvinix.tvlibrary.core.ui.SyncResultCallback;

public final class DeviceTask implements Runnable {
    /**
     * Holds 0, 1 or 2, set by the constructor; run reads it to choose a branch and casts target
     * and payload back to that constructor's types.
     */
    private final int kind;
    private final Object target;
    private final Object payload;

    public DeviceTask(VelreRoSource target, SyncResultCallback payload) {
        this.kind = 0;
        this.target = target;
        this.payload = payload;
    }

    public DeviceTask(v5_2 payload, AtomicReference reference) {
        this.kind = 1;
        this.target = reference;
        this.payload = payload;
    }

   public DeviceTask(k7_2 target, f6_2 screen) {
      this.kind = 2;
      this.payload = screen;
      // target is null-checked here, so a null fails at construction rather than when run.
      this.target = Objects.requireNonNull(target);
   }

    public void run() {
        switch (this.kind) {
            case 0: {
                SyncResultCallback target = (SyncResultCallback) this.payload;
                VelreRoSource source = (VelreRoSource) this.target;
                // Cached devices and cache files are cleared before any refresh or discovery.
                source.clearCachedDevices();
                source.deleteCacheFiles();

                String url = source.getPlaylistUrl();
                if (url != null) {
                    try {
                        source.refreshPlaylist(url);
                    } catch (Exception e) {
                        // Any exception from the refresh reports 14 and returns, so discovery is
                        // skipped.
                        target.onResult(14);

                        return;
                    }
                }

                int result = 0;
                List<DeviceInfo> devices = source.discoverDevices();
                // Only the first device with a device ID or storage ID starts validation, which
                // then checks every discovered device and reports once. If no device has either
                // ID, 16 is reported.
                for (DeviceInfo device : devices) {
                    if (device.getDeviceID() != null || device.getStorageID() != null) {
                        int error = 11;
                        validation:
                        {
                            try {
                                // Each discovered device is mapped to a RequestParams built from
                                // its model number.
                                Map<DeviceInfo, RequestParams> models = new HashMap<>();
                                for (DeviceInfo item : devices) {
                                    models.put(item, new RequestParams(item.getModelNumber(), null, null, null));
                                }

                                for (RequestParams params : models.values()) {
                                    if (params.url != null) {
                                        Pattern pattern = Pattern.compile("^HDHR(\\d)+.*$");

                                        Matcher matcher = pattern.matcher(params.url);
                                        // Group 1 holds the last digit captured by (\d)+. For
                                        // example, "HDHR3-US" gives 3, which is below 4, so error
                                        // becomes 2 and the loop moves to the next model.
                                        if (matcher.find() && matcher.groupCount() == 1 && matcher.group(1) != null && Integer.parseInt(matcher.group(1)) < 4) {
                                            /* Models before HDHR4. */
                                            error = 2;
                                            continue;
                                        }
                                    }

                                    /* At least one device is not an old model */
                                    break validation;
                                }
                            } catch (Exception e) {
                                // The exception is logged and the code falls through to the
                                // assignment. It reports 2 if an old model was already seen, and
                                // 11 otherwise.
                                Log.e("ei.b", "Error while validating", e);
                            }

                            // Reached only when every model matched the old-model check or an
                            // exception occurred.
                            result = error;
                        }

                        target.onResult(result);
                        return;
                    }
                }

                target.onResult(16);
                break;
            }
            case 1: {
                z3_2 measurement = (v5_2) this.payload;
                d2_2 state = ((x2_2) measurement.s).w;
                x2_2.i(state);
                // The Bundle is read from state.F before the calls on service. A new a5_2, built
                // from service, reference, info and that bundle, is then handed to service.x0.
                Bundle bundle = state.F.a();
                k7_2 service = ((x2_2) measurement.s).n();
                AtomicReference reference = (AtomicReference) this.target;
                service.M();
                se.quanotec.sparkle.R();
                k9_2 info = service.z0(false);
                service.x0(new a5_2(service, reference, info, bundle));
                break;
            }
            default: {
                f6_2 screen = (f6_2) this.payload;
                k7_2 service = (k7_2) this.target;
                x0_2 binder = service.v;
                x2_2 app = (x2_2) service.s;
                // With no binder, a failure is logged and nothing is sent.
                if (binder == null) {
                    p1_2 log = app.x;
                    x2_2.k(log);
                    log.x.a("Failed to send current screen to service");
                } else {
                    try {
                        // A null screen sends 0 and two nulls; otherwise the screen's fields c, a
                        // and b are sent. Both paths add the app's package name.
                        if (screen == null) {
                            binder.I(0L, null, null, app.s.getPackageName());
                        } else {
                            binder.I(screen.c, screen.a, screen.b, app.s.getPackageName());
                        }

                        service.w0();
                    } catch (RemoteException e) {
                        p1_2 log = app.x;
                        x2_2.k(log);
                        log.x.b(e, "Failed to send current screen to the service");
                    }

                }
            }
        }
    }
    }
