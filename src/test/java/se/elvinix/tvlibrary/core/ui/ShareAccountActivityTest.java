package se.elvinix.tvlibrary.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import billing.DeviceSharingManager;
import se.elvinix.tvlibrary.core.ui.mobile.ShareAccountErrorActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareAccountActivityTest {
    @Test
    public void nextRemovesTheDroppedDeviceThenSharesTheAccount() throws Exception {
        List<String> asked = new Vector<>();
        HttpServer functions = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        functions.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI() + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"result\":{}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        functions.start();
        System.setProperty("sparkle.functions.url", "http://127.0.0.1:" + functions.getAddress().getPort() + "/");
        // What the intro step keeps from an owned Plus purchase and its listDevices answer
        ShareAccountActivity.SHARING_MANAGER.purchaseToken = "token-1";
        try {
            FragmentManager fragments = Robolectric.buildActivity(ShareAccountActivity.class).setup().get().getSupportFragmentManager();
            ShareAccountActivity.ShareAccountSetupFragment setup = new ShareAccountActivity.ShareAccountSetupFragment();
            setup.devices = new HashMap<>(Collections.singletonMap("tv-1", new DeviceSharingManager.DeviceInfo("Bedroom TV")));
            GuidedStepSupportFragment.add(fragments, setup);
            shadowOf(Looper.getMainLooper()).idle();
            setup.onGuidedActionClicked(setup.findActionById(1000));
            setup.onSubGuidedActionClicked(setup.findActionById(1000).getSubActions().get(0));
            setup.findActionById(0).setEditTitle("me@example.com");
            setup.findActionById(1).setEditTitle("secret1");
            setup.onGuidedActionClicked(setup.findButtonActionById(0x64));
            for (int i = 0; i < 500 && !(GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fragments)
                    instanceof ShareAccountActivity.ShareAccountFinishedFragment); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fragments) instanceof ShareAccountActivity.ShareAccountFinishedFragment);
            assertEquals(2, asked.size());
            assertTrue(asked.get(0), asked.get(0).startsWith("/removeDevices") && asked.get(0).contains("[\"tv-1\"]") && asked.get(0).contains("token-1"));
            assertTrue(asked.get(1), asked.get(1).startsWith("/shareAccount") && asked.get(1).contains("me@example.com") && asked.get(1).contains("token-1"));
        } finally {
            ShareAccountActivity.SHARING_MANAGER.purchaseToken = null;
            functions.stop(0);
            System.clearProperty("sparkle.functions.url");
        }
    }

    /** The error screen keeps its code when it is recreated, as after a rotation. */
    @Test
    public void theErrorScreenShowsItsCodeAgainAfterARotation() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareAccountErrorActivity.class).putExtra("error_key", 42L);
        ShareAccountErrorActivity activity = Robolectric.buildActivity(ShareAccountErrorActivity.class, intent).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShareAccountErrorActivity.ShareAccountErrorFragment fragment = (ShareAccountErrorActivity.ShareAccountErrorFragment)
                activity.getSupportFragmentManager().findFragmentById(se.quanotec.sparkle.R.id.mobile_activity_share_account_container);
        assertTrue(String.valueOf(fragment.findPreference("share_error").getTitle()), fragment.findPreference("share_error").getTitle().toString().endsWith("(42)"));
    }
}
