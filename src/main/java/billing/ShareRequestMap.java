/*
 * Builds a sharing payload from the owner's purchaseToken, read once at construction, and the
 * given list of device ids.
 */
package billing;

import java.util.HashMap;
import java.util.List;

public final class ShareRequestMap extends HashMap<String, Object> {
    public final List deviceIds;

    public ShareRequestMap(DeviceSharingManager owner, List deviceIds) {
        super();
        this.deviceIds = deviceIds;
        put("purchaseToken", owner.purchaseToken);
        put("deviceIds", deviceIds);
    }
}
