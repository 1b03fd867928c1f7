package se.elvinix.tvlibrary.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.leanback.app.GuidedStepSupportFragment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import app.settings.TvSettings;
import app.settings2.DeviceUtils;

@RunWith(RobolectricTestRunner.class)
public class ConnectAccountActivityTest {
    /** Signs in on the account step against a Functions server giving that answer; returns the step it ends on. */
    static GuidedStepSupportFragment signIn(int status, String answer, String email, String password, Class<?> until,
            StringBuilder asked) throws Exception {
        HttpServer functions = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        functions.createContext("/", exchange -> {
            asked.append(exchange.getRequestURI()).append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        functions.start();
        System.setProperty("sparkle.functions.url", "http://127.0.0.1:" + functions.getAddress().getPort() + "/");
        try {
            ConnectAccountActivity activity = Robolectric.buildActivity(ConnectAccountActivity.class).setup().get();
            ConnectAccountActivity.AccountStepFragment step = (ConnectAccountActivity.AccountStepFragment)
                    GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.getSupportFragmentManager());
            step.findActionById(ConnectAccountActivity.ACTION_USERNAME).setEditTitle(email);
            step.findActionById(ConnectAccountActivity.ACTION_PASSWORD).setEditTitle(password);
            step.onGuidedActionClicked(step.findButtonActionById(ConnectAccountActivity.ACTION_NEXT));
            for (int i = 0; i < 500 && !until.isInstance(GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(
                    activity.getSupportFragmentManager())); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.getSupportFragmentManager());
        } finally {
            functions.stop(0);
            System.clearProperty("sparkle.functions.url");
        }
    }

    @Test
    public void signingInStoresTheAccountAndEndsOnSuccess() throws Exception {
        StringBuilder asked = new StringBuilder();
        GuidedStepSupportFragment shown = signIn(200, "{\"result\":{}}", "Me@Example.com", "secret1",
                ConnectAccountActivity.SuccessFragment.class, asked);
        assertTrue(String.valueOf(shown), shown instanceof ConnectAccountActivity.SuccessFragment);
        assertTrue(asked.toString(), asked.toString().startsWith("/connectAccount") && asked.toString().contains("\"username\":\"me@example.com\"")
                && asked.toString().contains("\"password\":\"" + DeviceUtils.md5Hex("secret1") + "\""));
        assertEquals(DeviceUtils.md5Hex("secret1"), new TvSettings(shown.requireActivity()).preferences.getString("connect_account_password", null));
    }

    @Test
    public void aRefusedLoginEndsOnTheErrorStep() throws Exception {
        GuidedStepSupportFragment shown = signIn(403, "{\"error\":{\"status\":\"PERMISSION_DENIED\",\"message\":\"wrong user name or password\"}}",
                "me@example.com", "wrongpw9", ConnectAccountActivity.ErrorFragment.class, new StringBuilder());
        assertTrue(String.valueOf(shown), shown instanceof ConnectAccountActivity.ErrorFragment);
        assertEquals(4, ((ConnectAccountActivity.ErrorFragment) shown).errorCode);
    }
}
