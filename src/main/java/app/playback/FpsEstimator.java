/*
 * Estimates a frame rate from frame timestamps in microseconds. Each gap between sorted neighbours
 * is turned into an instantaneous rate, and a running average of those rates is kept. The
 * running-average value that recurs most often is returned, rounded or not by how dominant it is;
 * any exception is logged and yields null.
 */
package app.playback;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class FpsEstimator {
    /**
     * 250 ms expressed in microseconds, i.e. 250000; ONE_SECOND_US below is 1000000.
     */
    public static final long MIN_GAP_US = TimeUnit.MILLISECONDS.toMicros(250L);
    public static final long ONE_SECOND_US = TimeUnit.SECONDS.toMicros(1L);

    public final LivePlayer listener;
    public final ArrayList<Long> timestamps = new ArrayList<>();
    public Long lastTimestamp;
    public boolean ready;

    public FpsEstimator(LivePlayer listener) {
        this.listener = listener;
    }

    /**
     * Example: timestamps 0, 40000, 80000, 120000 give three gaps of 25 fps, so the running
     * averages are 25, 25, 25, the map is {25.0=3} and 25.0 is returned. With fewer than two
     * timestamps the map stays empty and null comes back.
     */
    public final Float estimateFps() {
        final ArrayList<Long> timeList = timestamps;
        try {
            Map<Float, Integer> hm = new LinkedHashMap<>();

            Float fps;
            // Sorts the shared list in place, so callers see the reordered timestamps afterwards.
            Collections.sort(timeList);
            float tmpfps = 0f;

            for (int i = 1; i < timeList.size(); ++i) {
                tmpfps += 1_000_000f / (timeList.get(i) - timeList.get(i - 1));
                // Rounding the running average to three decimals lets small jitter fall onto the
                // same map key.
                fps = (float) Math.round(tmpfps / i * 1_000f) / 1_000f;
                Integer prv = hm.get(fps);
                hm.put(fps, (prv == null) ? 1 : prv + 1);
            }

            if (hm.size() == 1) return (float)hm.keySet().toArray()[0];

            fps = null;
            Integer largestRepeat = null;
            int sum = 0;
            for (Map.Entry<Float, Integer> e : hm.entrySet()) {
                if (largestRepeat == null || e.getValue() > largestRepeat) {
                    largestRepeat = e.getValue();
                    fps = e.getKey();
                }
                sum += e.getValue();
            }

            if (largestRepeat != null) {
                // When every average is distinct, the last inserted key is the final running
                // average, and it is rounded to a whole number.
                if (largestRepeat == 1) {
                    return (float)Math.round((float)hm.keySet().toArray()[hm.size() - 1]);
                } else if (largestRepeat < (int)(sum * 0.9f)) {
                    return (float)Math.round(fps);
                }
            }

            return fps;
        } catch (Exception e) {
            Log.e("th.i", "Unknown error while getting fps", e);
            return null;
        }
    }
}
