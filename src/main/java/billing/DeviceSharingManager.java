package billing;

import android.text.TextUtils;
import android.util.Patterns;

import com.google.firebase.functions.FirebaseFunctions;

import java.util.HashMap;
import java.util.List;

/**
 * Shares Plus with the user's other devices through the Firebase functions "listDevices",
 * "removeDevices" and "shareAccount". A BillingManager with a DeviceListListener finds the owned
 * Plus purchase (accountId, purchaseToken) and loads the devices into listCallback.
 */
public final class DeviceSharingManager {

    public final FirebaseFunctions api = FirebaseFunctions.getInstance();
    public String accountId;
    public String purchaseToken;
    /** Devices and credentials of the account, or an error code. */
    public DeviceListCallback listCallback;
    /** Outcome of submit/createAccount. */
    public ShareStatusCallback shareCallback;

    public static final class Credentials {
        public final String email;
        public final String password;

        public Credentials(String email, String password) {
            this.email = email;
            this.password = password;
        }

        public String getEmail() {
            return email;
        }

        public String getPassword() {
            return password;
        }
    }

    public static class Device {
        public String name;

        public Device(String name) {
            this.name = name;
        }
    }

    public static final class DeviceInfo extends Device {
        public DeviceInfo(String name) {
            super(name);
        }
    }

    /** Error codes: 1 no purchase answer, 2 no Plus purchase, 3 request failed, 4 permission denied. */
    public interface DeviceListCallback {
        default void onSuccess(Credentials credentials, HashMap<String, Device> devices) { onLoaded(credentials, devices); }

        default void onLoaded(Credentials credentials, HashMap<String, Device> devices) { }

        void onError(long error);
    }

    public interface DeviceSharingListener extends DeviceListCallback {
    }

    public interface LoadListener extends DeviceListCallback {
    }

    /** Validation codes: 1 missing details, 2 invalid email, 3 password too short. */
    public interface ShareStatusCallback {
        void onSuccess();

        void onError(long error);

        default void onValidationError(long error) { onError(error); }
    }

    public interface SetupListener extends ShareStatusCallback {
    }

    public interface AccountSetupListener extends ShareStatusCallback {
    }

    public void createAccount(String email, String storedEmail, String password, String storedPassword, List removedDevices, ShareStatusCallback callback) {
        submit(email, storedEmail, password, storedPassword, removedDevices, callback);
    }

    /**
     * A typed value (non-null) replaces the stored one. Removes the devices the user deleted, then
     * shares the account with the email and password.
     */
    public void submit(String email, String storedEmail, String password, String storedPassword, List removedDevices, ShareStatusCallback callback) {
        this.shareCallback = callback;
        String mail = email != null ? email : storedEmail;
        String pass = password != null ? password : storedPassword;
        if (TextUtils.isEmpty(mail) || TextUtils.isEmpty(pass)) {
            callback.onValidationError(1L);
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            callback.onValidationError(2L);
            return;
        }
        if (password != null && password.length() < 6) {
            callback.onValidationError(3L);
            return;
        }
        HashMap<String, Object> request = new HashMap<>();
        request.put("purchaseToken", purchaseToken);
        request.put("email", mail);
        request.put("password", pass);
        api.getHttpsCallable("removeDevices").call(new ShareRequestMap(this, removedDevices))
                .addOnCompleteListener(new ShareAccountCallback(this, request));
    }
}
