package com.renvavo.spark195.MODS.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.renvavo.spark195.mPanelURL;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SplashRTXTest {
    private HttpServer panel;

    private void serve(String json) throws Exception {
        panel = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        panel.createContext("/", exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        panel.start();
        mPanelURL.mApiUrl = "http://127.0.0.1:" + panel.getAddress().getPort() + "/portal/";
    }

    @After
    public void stop() {
        panel.stop(0);
    }

    private SplashRTX startAndLoad() throws Exception {
        ActivityController<SplashRTX> controller = Robolectric.buildActivity(SplashRTX.class).setup();
        for (int i = 0; i < 500 && (SplashRTX.rtxrebrand.isEmpty() || shadowOf(controller.get()).peekNextStartedActivity() == null)
                && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller.get();
    }

    @Test
    public void portalsFromThePanelLeadToMainActivity() throws Exception {
        serve("{\"portals\":[{\"name\":\"Home\",\"url\":\"http://127.0.0.1:1\"},{\"DNSName\":\"Backup\",\"DNSUrl\":\"http://127.0.0.1:2\"}]}");
        SplashRTX splash = startAndLoad();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(mPanelURL.LaunchActivity, next.getComponent().getClassName());
        assertEquals(2, SplashRTX.rtxrebrand.size());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void anEmptyPanelOffersRetryAndExit() throws Exception {
        serve("{\"portals\":[]}");
        SplashRTX splash = startAndLoad();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }
}
