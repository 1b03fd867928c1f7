package devices;

import androidx.preference.Preference;

import java.util.Map;

import billing.DeviceSharingManager;
import se.elvinix.tvlibrary.core.ui.mobile.ShareAccountSetupActivity;

/**
 * Click on a shared device row: starts the delete action mode, tagged with the device's key.
 */
public final class DeviceClickListener implements Preference.OnPreferenceClickListener {
    public final ShareAccountSetupActivity activity;
    public final String title;
    public final Map.Entry<String, DeviceSharingManager.Device> device;

    public DeviceClickListener(ShareAccountSetupActivity activity, String title, Map.Entry<String, DeviceSharingManager.Device> device) {
        this.activity = activity;
        this.title = title;
        this.device = device;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (activity.actionMode == null) {
            activity.actionMode = activity.startSupportActionMode(activity.actionModeCallback);
        }
        if (activity.actionMode != null) {
            activity.actionMode.setTag(device.getKey());
            activity.actionMode.setTitle(title);
        }
        return true;
    }
}
