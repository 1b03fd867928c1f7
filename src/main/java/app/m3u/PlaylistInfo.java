package app.m3u;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Header values of an M3U playlist (#EXTM3U line): the guide URL list and the default time shift
 * and catch-up correction, both in hours, for streams that give none.
 */
public class PlaylistInfo {
    private String epgUrl;
    private Float shift;
    private Float catchupCorrection;

    public final void setEpgUrl(String epgUrl) {
        this.epgUrl = epgUrl;
    }

    /**
     * url-tvg may name several guides separated by commas.
     */
    public final List<String> getEpgUrls() {
        ArrayList<String> urls = new ArrayList<>();
        if (!TextUtils.isEmpty(epgUrl)) {
            for (String url : epgUrl.split(",")) {
                if (!TextUtils.isEmpty(url.trim())) {
                    urls.add(url.trim());
                }
            }
        }
        return urls;
    }

    public final void setShift(Float shift) {
        this.shift = shift;
    }

    public final Float getDefaultTimeshiftOffset() {
        return shift;
    }

    public final void setCatchupCorrection(Float catchupCorrection) {
        this.catchupCorrection = catchupCorrection;
    }

    public final Float getDefaultCatchupHours() {
        return catchupCorrection;
    }
}
