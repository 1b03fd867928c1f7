package se.elvinix.tvlibrary.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import com.android.billingclient.api.StandInStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import app.epg2.InputSource;
import app.iptv.model.StreamSource;
@RunWith(RobolectricTestRunner.class)
public class PlusGateTest {
    @After
    public void forget() {
        StandInStore.clear();
        System.clearProperty("sparkle.billing.products");
    }

    /** The store owns a product, but LibUtils names no Plus product: the flags stay unpaid. */
    @Test
    public void aSecondEpgUrlAsksForPlus() throws Exception {
        File products = File.createTempFile("products", ".json");
        Files.writeString(products.toPath(), "[{\"productId\":\"plus\",\"type\":\"inapp\",\"name\":\"Plus\",\"price\":\"9.99\"}]");
        System.setProperty("sparkle.billing.products", products.getPath());
        StandInStore.setOwned("plus", 1);
        SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
        SetupActivity.SourcesFragment sources = (SetupActivity.SourcesFragment)
                GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.getSupportFragmentManager());
        for (int i = 0; i < 250 && sources.syncInternal < 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, sources.syncInternal);

        SetupActivity.SourceSettings source = new SetupActivity.SourceSettings(activity, 1, 128, new InputSource("Home", null, null, true, false, true, false, false,
                true, false, true, true, true, false, true, true, true, true, true, true, true, true, true, true, true, true, false, "http", "http://127.0.0.1", 80, true, null, false, true));
        source.entries.add(new StreamSource("http://127.0.0.1:1/xmltv.xml", false, 0L, true));
        Bundle args = new Bundle();
        args.putInt("sync_internal", sources.syncInternal);
        args.putParcelable("arg_source_settings", source);
        SetupActivity.EpgListFragment epg = new SetupActivity.EpgListFragment();
        epg.setArguments(args);
        GuidedStepSupportFragment.add(activity.getSupportFragmentManager(), epg);
        shadowOf(Looper.getMainLooper()).idle();

        GuidedAction add = epg.findActionById(0L);
        assertTrue(add.getTitle().toString(), add.getTitle().toString().endsWith(" (Upgrade to Plus (Sparkle))"));
        assertFalse(add.isEnabled());
    }
}
