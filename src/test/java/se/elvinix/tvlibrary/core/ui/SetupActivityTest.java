package se.elvinix.tvlibrary.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import app.iptv.model.Channel;
import app.iptv.model.GenreIndex;
import app.iptv.model.Tag;
import app.settings.TvSettings;
import com.renvavo.spark195.MODS.activity.SplashRTX;
import com.renvavo.spark195.MODS.itam.RTX;
import com.renvavo.spark195.MODS.itam.RTXModle;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    private HttpServer xtream;
    private SetupActivity activity;

    /** An Xtream server's player_api.php: demo/secret signs in, anything else gets 401. */
    private String serve() throws Exception {
        xtream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int port = xtream.getAddress().getPort();
        xtream.createContext("/player_api.php", exchange -> {
            boolean ok = exchange.getRequestURI().getQuery().equals("username=demo&password=secret");
            byte[] body = ("{\"user_info\":{\"username\":\"demo\",\"auth\":1,\"status\":\"Active\"},"
                    + "\"server_info\":{\"url\":\"127.0.0.1\",\"port\":\"" + port + "\",\"server_protocol\":\"http\"}}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(ok ? 200 : 401, ok ? body.length : -1);
            if (ok) exchange.getResponseBody().write(body);
            exchange.close();
        });
        xtream.start();
        return "http://127.0.0.1:" + port;
    }

    @After
    public void stop() {
        if (xtream != null) xtream.stop(0);
    }

    /** Opens the connection step of the panel's portal at url, with the given password. */
    private GuidedStepSupportFragment connectionStep(String url, String password) {
        // As on a device, the manifest's startup provider initialises WorkManager (the sync broadcasts)
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "se.quanotec.sparkle.androidx-startup");
        RTXModle portal = new RTXModle();
        portal.DNSName = "Home";
        portal.DNSUrl = url;
        SplashRTX.rtxrebrand.clear();
        SplashRTX.rtxrebrand.add(portal);
        RTX.loadSources(SetupActivity.sourceSettingsById);
        activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
        SetupActivity.SourceSettings source = new SetupActivity.SourceSettings(activity, 0, 128, SetupActivity.sourceSettingsById.get(128));
        source.username = "demo";
        source.password = password;
        Bundle args = new Bundle();
        args.putParcelable("arg_source_settings", source);
        SetupActivity.DvrSettingsFragment step = new SetupActivity.DvrSettingsFragment();
        step.setArguments(args);
        GuidedStepSupportFragment.add(activity.getSupportFragmentManager(), step);
        shadowOf(Looper.getMainLooper()).idle();
        return step;
    }

    /** Clicks the step's button and waits until another step or an activity shows. */
    private GuidedStepSupportFragment click(GuidedStepSupportFragment step, long button) throws Exception {
        step.onGuidedActionClicked(step.findButtonActionById(button));
        for (int i = 0; i < 1000 && current() == step && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return current();
    }

    private GuidedStepSupportFragment current() {
        return GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.getSupportFragmentManager());
    }

    @Test
    public void aPortalCheckedAgainstItsServerIsSavedAndSynced() throws Exception {
        String url = serve();
        GuidedStepSupportFragment step = click(connectionStep(url, "secret"), 100);  // Next: validates
        step = click(step, 100);                                                    // guide URLs: Next
        step = click(step, 102);                                                    // options: Done
        assertTrue(step instanceof SetupActivity.SourcesFragment);
        assertTrue(click(step, 102) instanceof SetupActivity.SetupFinishedFragment); // list: Done saves
        TvSettings settings = new TvSettings(activity);
        assertTrue(settings.getSourceIds(false).contains(0));
        assertEquals(url, settings.getHost(0, ""));
        assertEquals("demo", settings.getUsername(0, ""));
    }

    @Test
    public void aWrongPasswordShowsTheServersError() throws Exception {
        click(connectionStep(serve(), "wrong"), 100);
        Intent dialog = shadowOf(activity).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertTrue(dialog.getStringExtra("dialog_description"), dialog.getStringExtra("dialog_description").contains("error 401"));
    }

    @Test
    public void anUnreachableHostIsReportedOnTheScreen() throws Exception {
        click(connectionStep("http://127.0.0.1:1", "secret"), 100);
        Intent dialog = shadowOf(activity).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertTrue(dialog.getStringExtra("dialog_description").contains("could not be reached"));
        Thread.sleep(2000); shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void uncheckingOneChannelOfAMappedGroupKeepsTheOthersMapped() {
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "se.quanotec.sparkle.androidx-startup");
        activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
        SetupActivity.CategoryMapFragment step = new SetupActivity.CategoryMapFragment();
        step.setArguments(new Bundle());
        step.genre = new SetupActivity.SortEntry("news", "News");
        step.groupList = new ArrayList();
        step.groupMap = new TreeMap<>();
        step.groupMap.put(new Tag(true, 0, 0, "g1", "Group", null), Arrays.asList(
                new Channel("c1", null, "One", "1", 0, null, null, null, null, null, null, null, true, null, null),
                new Channel("c2", null, "Two", "2", 0, null, null, null, null, null, null, null, true, null, null)));
        step.categoryStore = new GenreIndex();
        step.categoryStore.addGroup("news", "g1");                 // the whole group is mapped
        GuidedStepSupportFragment.add(activity.getSupportFragmentManager(), step);
        shadowOf(Looper.getMainLooper()).idle();
        step.onGuidedActionClicked(step.findActionById(10000));   // opens the group
        GuidedAction one = step.findActionById(10000).getSubActions().get(1);
        one.setChecked(false);                                     // unchecks channel One
        step.onSubGuidedActionClicked(one);
        GenreIndex.Genre news = step.categoryStore.getGenre("news");
        assertNotNull(news);                                       // channel Two stays mapped alone
        assertNotNull(news.getChannel("c2"));
        assertEquals(null, news.getGroup("g1"));
    }
}
