package sharing;

import billing.DeviceSharingManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the answer of "listDevices": {"email", "password", "devices": {id: {"name"}}} and hands
 * the credentials (null without an email) and the devices to the manager's listCallback.
 */
public final class DeviceListCallbackAdapter implements OnCompleteListener<HttpsCallableResult> {
    public final DeviceSharingManager manager;

    public DeviceListCallbackAdapter(DeviceSharingManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onComplete(Task<HttpsCallableResult> task) {
        DeviceSharingManager.DeviceListCallback callback = this.manager.listCallback;
        if (callback == null)
            return;
        if (!task.isSuccessful()) {
            Exception e = task.getException();
            boolean denied = e instanceof FirebaseFunctionsException
                    && ((FirebaseFunctionsException) e).getCode() == FirebaseFunctionsException.Code.PERMISSION_DENIED;
            callback.onError(denied ? 4L : 3L);
            return;
        }
        Object data = task.getResult().getData();
        DeviceSharingManager.Credentials credentials = null;
        HashMap<String, DeviceSharingManager.Device> devices = new HashMap<>();
        if (data instanceof Map) {
            Map map = (Map) data;
            if (map.get("email") instanceof String)
                credentials = new DeviceSharingManager.Credentials((String) map.get("email"), (String) map.get("password"));
            if (map.get("devices") instanceof Map) {
                for (Object entry : ((Map) map.get("devices")).entrySet()) {
                    Map.Entry device = (Map.Entry) entry;
                    Object name = device.getValue() instanceof Map ? ((Map) device.getValue()).get("name") : device.getValue();
                    devices.put(String.valueOf(device.getKey()), new DeviceSharingManager.DeviceInfo(name != null ? String.valueOf(name) : null));
                }
            }
        }
        callback.onSuccess(credentials, devices);
    }
}
