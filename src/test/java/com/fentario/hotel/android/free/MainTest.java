/*
 * Launches Main through Robolectric as Android would. It checks that the archive path handed to
 * the engine is the APK's own path, or an installed asset pack found beside it. It also checks
 * that the store connection in NativeInterface.purchaseHandler opens on setup, opens again after a
 * loss, and ends with the handler cleared on destroy.
 */
package com.fentario.hotel.android.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.QueryPurchasesParams;
import com.obnetia.NativeInterface;
import com.obnetia.PurchasesHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The game's start, as Android launches Main, and the store following the activity. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void startHandsTheApkPathToTheEngineAndConnectsTheStore() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        assertEquals(main.getApplicationInfo().sourceDir, main.archivePath);
        assertTrue(NativeInterface.purchaseHandler.connected);
    }

    @Test
    public void startHandsTheAssetPackPathToTheEngineWhenThePackIsInstalled() throws Exception {
        // Built without setup, so onCreate does not run; the activity is only needed here to learn
        // where the APK lies.
        String apk = Robolectric.buildActivity(Main.class).get().getApplicationInfo().sourceDir;
        File pack = new File(new File(apk).getParentFile(), "split_aab_data.apk");
        // The pack needs only to exist in the APK's folder as split_aab_data.apk with one empty
        // assets/aab.cfg entry for the test to expect Main to take its path.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
            zip.putNextEntry(new ZipEntry("assets/aab.cfg"));
        }
        try {
            assertEquals(pack.getPath(), Robolectric.buildActivity(Main.class).setup().get().archivePath);
        } finally {
            // Deleted even when the assertion fails, since a pack left behind would change the
            // path that the other tests expect.
            pack.delete();
        }
    }

    @Test
    public void aLostConnectionReconnects() {
        Robolectric.buildActivity(Main.class).setup();
        PurchasesHandler handler = NativeInterface.purchaseHandler;

        // Calling the listener by hand stands in for the store dropping the connection.
        handler.listener.onBillingServiceDisconnected();

        assertTrue(handler.connected);
    }

    @Test
    public void destroyEndsTheConnectionAndDropsTheHandler() {
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        // Kept before destroy, because destroy leaves purchaseHandler null.
        BillingClient client = NativeInterface.purchaseHandler.billingClient;

        main.destroy();

        assertNull(NativeInterface.purchaseHandler);
        assertFalse(NativeInterface.requestItems(new String[] {"coins"}));
        // The stub calls back before returning, so this check runs before the test ends.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (result, list) -> assertEquals(BillingResponseCode.SERVICE_DISCONNECTED, result.getResponseCode()));
    }
}
