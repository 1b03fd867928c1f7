/*
 * Signs the device in to Plex through the PIN link flow and reports a result code to the callback.
 * A stored auth token is checked first against the user endpoint, and a non-null response yields
 * 0. Otherwise an RSA key pair is read from the shared headers map, or generated and saved there.
 * Its public parts are posted to create a PIN, and the link code is shown in the step fragment's
 * status view. The PIN is then polled until it returns a token, which is stored and yields 0.
 * Polling that stops without a token yields 4, and a PIN that cannot be created yields 11.
 */
package app.plex;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import app.ui.BackStackTag;

import app.callbacks.TextAndSeriesRowRunnable;

import qi.PinAuthResponse;
import app.plex.request.PinRequest;

import java.lang.reflect.Type;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.settings2.Availability;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import se.elvinix.tvlibrary.core.ui.SyncResultCallback;
import se.quanotec.sparkle.R;

import com.google.gson.Gson;

public final class PlexPinLoginTask implements Runnable {
    public final PlexProvider session;
    public final SyncResultCallback callback;

    public PlexPinLoginTask(PlexProvider plexSession, SyncResultCallback resultCallback) {
        this.session = plexSession;
        this.callback = resultCallback;
    }

    @Override
    public final void run() {
        Integer success = 0;
        PlexProvider provider = this.session;
        Map<String, Object> map = provider.headers;
        String token = provider.getAuthToken();
        SyncResultCallback resultCallback = callback;
        // When the token check fails, either through a null response or an exception, the code
        // falls through to the PIN flow instead of reporting an error.
        if (token != null) {
            try {
                Request.Builder builder = new Request.Builder();
                builder.get();
                builder.url(Uri.parse(PlexProvider.PLEX_TV_URL + "/api/v2/user").buildUpon().build().toString());
                builder.addHeader("accept", "application/json");
                builder.addHeader("X-Plex-Token", provider.getAuthToken());
                if (provider.executeRequest(builder.build()) != null) {
                    resultCallback.onResult(success);
                    return;
                }
            } catch (Exception e) {
                Log.e("oi.c", "Unknown exception while validating token", e);
            }
        }
        Map<String, String> keyPairMap = null;
        // The key pair is kept as JSON under "plex_keypair". JSON that cannot be parsed leaves the
        // map null, so a new pair is generated and overwrites the entry.
        String str = (String) map.get("plex_keypair");
        Map<String, String> parsed;
        if (str != null) {
            try {
                Type type = new StringMapTypeToken().getType();
                parsed = (Map<String, String>) new Gson().fromJson(str, type);
            } catch (Exception e) {
                parsed = null;
            }
            keyPairMap = parsed;
        }
        if (keyPairMap == null) {
            final KeyPairGenerator keyGen;
            try {
                keyGen = KeyPairGenerator.getInstance("RSA");
                keyGen.initialize(2048, new SecureRandom());
            } catch (NoSuchAlgorithmException e) {
                // The failure is rethrown unchecked, which ends the task without any callback.
                throw new RuntimeException(e);
            }
            final KeyPair keyPair = keyGen.generateKeyPair();
            final KeyPairMap newKeyPair = new KeyPairMap();
            keyPairMap = newKeyPair;
            // Base64 flag 2 is NO_WRAP, so each value is a single line. BigInteger.toByteArray is
            // signed, so a 2048-bit modulus encodes as 257 bytes with a leading zero byte.
            newKeyPair.put("private_key", Base64.encodeToString(keyPair.getPrivate().getEncoded(), 2));
            newKeyPair.put("public_key_modulus", Base64.encodeToString(((RSAPublicKey) keyPair.getPublic()).getModulus().toByteArray(), 2));
            newKeyPair.put("public_key_exponent", Base64.encodeToString(((RSAPublicKey) keyPair.getPublic()).getPublicExponent().toByteArray(), 2));
            newKeyPair.put("key_id", UUID.randomUUID().toString());
            if (!keyPairMap.isEmpty()) {
                // Saving the pair lets later runs reuse the same key id and public key.
                map.put("plex_keypair", new Gson().toJson(keyPairMap, Map.class));
            } else {
                map.put("plex_keypair", null);
            }
        }
        String modulus = keyPairMap.get("public_key_modulus");
        String exponent = keyPairMap.get("public_key_exponent");
        String keyId = keyPairMap.get("key_id");
        PinAuthResponse pinResponse = null;
        try {
            Request.Builder pinBuilder = new Request.Builder();
            // Only the modulus, exponent and key id are sent; the private key stays in the map.
            String body = new Gson().toJson(new PinRequest(new PinRequest.KeyInfo(modulus, exponent, keyId), Boolean.FALSE));
            MediaType mediaType = PlexProvider.JSON_MEDIA_TYPE;
            pinBuilder.method("POST", RequestBody.create(body, mediaType));
            pinBuilder.url(Uri.parse(PlexProvider.PLEX_TV_URL + "/api/v2/pins").buildUpon().appendQueryParameter("strong", "false").build().toString());
            pinBuilder.addHeader("accept", "application/json");
            String response = provider.executeRequest(pinBuilder.build());
            // If building, sending or parsing throws, pinResponse stays null and the else branch
            // reports 11.
            pinResponse = new Gson().fromJson(response, PinAuthResponse.class);
        } catch (Exception e) {
            Log.e("oi.c", "Unknown exception when creating new pin", e);
        }
        if (pinResponse != null && pinResponse.getId() != null && pinResponse.getCode() != null) {
            String format = provider.getContext().getString(R.string.setup_input_plex_link, new Object[]{"https://www.plex.tv/link/", pinResponse.getCode()});
            BackStackTag backStackTag = resultCallback.activity.stepFragment;
            View view = backStackTag.getView();
            // Without a view, the text waits in pendingStatus. If the view exists but has no
            // status TextView, nothing is shown.
            if (view != null) {
                TextView textView = (TextView) view.findViewById(R.id.status);
                if (textView != null) {
                    // View.post queues the text update on the UI thread.
                    textView.post(new TextAndSeriesRowRunnable(textView, 1, format));
                }
            } else {
                backStackTag.pendingStatus = format;
            }
            long currentTime = System.currentTimeMillis();
            CountDownLatch latch = new CountDownLatch(1);
            // Poll the pin every 2 seconds until a token arrives or the latch is released
            try {
                while (true) {
                    // Each pass waits up to 2 seconds before polling. The latch is counted down
                    // only inside this loop, so await returns true on the pass after the
                    // availability or timeout check fires. That check's own pass still polls once
                    // more before the loop ends with result 4.
                    if (latch.await(2, TimeUnit.SECONDS)) {
                        break;
                    }
                    Availability availability = provider.availability;
                    if (availability != null && availability.isAvailable()) {
                        latch.countDown();
                    }
                    // The timeout is measured from just before the loop starts, not from when the
                    // PIN was created.
                    if (System.currentTimeMillis() > currentTime + PlexProvider.CACHE_TIMEOUT_MS) {
                        latch.countDown();
                    }
                    Request.Builder pollBuilder = new Request.Builder();
                    pollBuilder.get();
                    pollBuilder.url(Uri.parse(PlexProvider.PLEX_TV_URL + "/api/v2/pins").buildUpon().appendPath(String.valueOf(pinResponse.getId())).build().toString());
                    pollBuilder.addHeader("accept", "application/json");
                    // An exception from the request or from parsing leaves the loop through the
                    // catch blocks, so polling ends with 4 instead of retrying.
                    String pollResponse = provider.executeRequest(pollBuilder.build());
                    PinAuthResponse pin = new Gson().fromJson(pollResponse, PinAuthResponse.class);
                    if (pin != null && pin.getAuthToken() != null) {
                        // The token is written into the same shared map that holds the key pair.
                        map.put("plex_auth_token", pin.getAuthToken());
                        resultCallback.onResult(success);
                        return;
                    }
                }
            } catch (InterruptedException e) {
                Log.d("oi.c", "Pin validation was interrupted");
            } catch (Exception e) {
                Log.d("oi.c", "Unknown exception when validating pin", e);
            }
            // Code 4 covers interruption, the timeout, an availability stop and any exception
            // thrown while polling.
            resultCallback.onResult(4);
        } else {
            resultCallback.onResult(11);
        }
    }
}
