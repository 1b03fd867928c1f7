package velrero;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.iptv.model.RequestParams;
import tuner.guide.DeviceInfo;
import se.elvinix.tvlibrary.core.ui.SyncResultCallback;

/**
 * The tuner setup check, kind 0 of the merged velrero.DeviceTask (whose other kinds are
 * analytics library code): target and payload are cast back to the types the constructor took.
 */
public final class DeviceSetupCheckTask implements Runnable {
    private final int kind;
    private final Object target;
    private final Object payload;

    public DeviceSetupCheckTask(VelreRoSource target, SyncResultCallback payload) {
        this.kind = 0;
        this.target = target;
        this.payload = payload;
    }

    public void run() {
        switch (this.kind) {
            case 0: {
                SyncResultCallback target = (SyncResultCallback) this.payload;
                VelreRoSource source = (VelreRoSource) this.target;
                // Cached devices and cache files are cleared before the playlist refresh and
                // discovery.
                source.clearCachedDevices();
                source.deleteCacheFiles();

                String url = source.getPlaylistUrl();
                if (url != null) {
                    try {
                        // Any refresh failure reports 14 and skips discovery.
                        source.refreshPlaylist(url);
                    } catch (Exception e) {
                        target.onResult(14);

                        return;
                    }
                }

                int result = 0;
                List<DeviceInfo> devices = source.discoverDevices();
                for (DeviceInfo device : devices) {
                    // Only the first device with a device or storage ID decides the result; run
                    // returns after it.
                    if (device.getDeviceID() != null || device.getStorageID() != null) {
                        int error = 11;
                        validation:
                        {
                            try {
                                // The check covers every discovered device, not just this one. The
                                // model number travels in RequestParams' url field.
                                Map<DeviceInfo, RequestParams> models = new HashMap<>();
                                for (DeviceInfo item : devices) {
                                    models.put(item, new RequestParams(item.getModelNumber(), null, null, null));
                                }

                                for (RequestParams params : models.values()) {
                                    if (params.url != null) {
                                        // The repeated group captures only the last digit of the
                                        // run after HDHR: "HDHR3-US" yields 3.
                                        Pattern pattern = Pattern.compile("^HDHR(\\d)+.*$");

                                        Matcher matcher = pattern.matcher(params.url);
                                        if (matcher.find() && matcher.groupCount() == 1 && matcher.group(1) != null && Integer.parseInt(matcher.group(1)) < 4) {
                                            /* Models before HDHR4. */
                                            error = 2;
                                            // A matching model keeps error at 2 and checks the
                                            // next one.
                                            continue;
                                        }
                                    }

                                    /* At least one device is not an old model */
                                    break validation;
                                }
                            } catch (Exception e) {
                                Log.e("ei.b", "Error while validating", e);
                            }

                            // This is reached when every model matched (2) or an exception was
                            // thrown (11, or 2 if one had already matched).
                            result = error;
                        }

                        target.onResult(result);
                        return;
                    }
                }

                // No device had a device or storage ID.
                target.onResult(16);
                break;
            }
        }
    }
    }
