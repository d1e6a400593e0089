/*
 * Checks the rules under the purchase jobs by going past the SDK's public calls into its
 * BillingManager and DataManager. The manager is read by reflection from the singleton's private
 * purchaseController field. Verify requests are counted from the harness server's call log. Open
 * order records come from DataManager's callback query, waited on through an AtomicReference.
 */
package com.mellador.inappsdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mellador.inappsdk.GameHarness;
import com.mellador.inappsdk.GoogleInAppSdk;
import com.mellador.inappsdk.data.DataManager;
import com.mellador.inappsdk.data.bean.GameProduct;
import com.mellador.inappsdk.db.Order;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The rules the purchase jobs rest on: product types, the drain's retry budget, and which stored
 * records a restore takes up.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest {
    private GameHarness game;

    @Before
    public void setUp() throws Exception {
        game = new GameHarness();
    }

    @After
    public void tearDown() {
        game.server.stop();
    }

    /**
     * The field is looked up by name, so renaming it breaks these tests when they run, not when
     * they compile.
     */
    private BillingManager manager() throws ReflectiveOperationException {
        Field controller = GoogleInAppSdk.class.getDeclaredField("purchaseController");
        controller.setAccessible(true);
        return (BillingManager) controller.get(GoogleInAppSdk.getInstance());
    }

    private long verifyCalls() {
        return game.server.calls.stream().filter("verify"::equals).count();
    }

    /**
     * Tokens passed in are left out of the result; with none, every open record comes back. The
     * list arrives through the callback, and await waits until the reference holds it.
     */
    private List<Order> openRecords(String... queuedTokens) {
        AtomicReference<List<Order>> records = new AtomicReference<>();
        DataManager.getInstance().queryRecords(queuedTokens, records::set);
        game.await(() -> records.get() != null);
        return records.get();
    }

    @Test
    public void onlyConsumeProductsAreConsumable() throws Exception {
        game.start();
        BillingManager manager = manager();
        // An unlisted sku counts as consumable, while any listed type other than CONSUME, even one
        // DataManager has no name for, counts as non-consumable.
        assertFalse(manager.isNonConsumable("gems_100"));
        assertTrue(manager.isNonConsumable("no_ads"));
        assertFalse(manager.isNonConsumable("not_listed"));
        // getSkuProducts returns the live list, so the manager sees this product at once.
        DataManager.getInstance().getSkuProducts().add(new Gson().fromJson("{\"sku\":\"season\",\"type\":\"SUBSCRIPTION\"}", GameProduct.class));
        assertTrue(manager.isNonConsumable("season"));
        assertEquals("", DataManager.getInstance().getProductTypeName("season"));
        assertEquals("NON_CONSUME", DataManager.getInstance().getProductTypeName("no_ads"));
    }

    @Test
    public void threeRefusedVerificationsStopTheDrain() throws Exception {
        // retired_item is not in the catalog; its verification is refused and reported as
        // unknown_product.
        PlayStore.HELD.add(GameHarness.purchase("retired_item", "refused", false));
        game.start();
        game.await(() -> verifyCalls() == 3 && game.events("purchase_verify_fail").size() == 3);
        BillingManager manager = manager();
        // Once the drain gives up, the main looper runs twenty times, 10 ms apart, so a fourth
        // verify would have its chance to appear.
        game.await(() -> !manager.busy);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(3, verifyCalls());
        for (JsonObject event : game.events("purchase_verify_fail")) {
            assertEquals("unknown_product", event.get("tab1").getAsString());
        }
        assertFalse(game.answers.toString().contains("purchaseSuccess"));
    }

    @Test
    public void restoreTakesUpOnlyOpenRecordsTheStoreNoLongerLists() {
        game.start();
        DataManager data = DataManager.getInstance();
        for (String token : new String[]{"lost", "listed", "finished"}) {
            Purchase purchase = GameHarness.purchase("gems_100", token, false);
            data.insertRecord("order-" + token, token, "gems_100", purchase.getOriginalJson(), purchase.getSignature());
        }
        game.await(() -> openRecords().size() == 3);
        // Acknowledging finished closes its record, leaving lost and listed open.
        data.markAcknowledged("finished");
        game.await(() -> openRecords().size() == 2);
        // The null entry is tolerated and listed is skipped as queued, so only lost is returned.
        List<Order> notQueued = openRecords(null, "listed");
        assertEquals(1, notQueued.size());
        assertTrue(notQueued.get(0).originPurchaseJson.contains("\"purchaseToken\":\"lost\""));

        // After a restart the store lists "listed" only: both open purchases are verified once.
        PlayStore.HELD.add(GameHarness.purchase("gems_100", "listed", false));
        GoogleInAppSdk.getInstance().restorePurchases();
        game.await(() -> openRecords().isEmpty());
        // One verify for the store's listed purchase and one for the lost record, after which
        // nothing stays open.
        assertEquals(2, verifyCalls());
        assertEquals(1, game.answers.stream().filter("purchaseSuccess(gems_100, true)"::equals).count());
    }
}
