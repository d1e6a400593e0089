/*
 * Drives the SDK through one game session and prints each answer the game hears. The session runs
 * from startup and the product query through a purchase, a restore, an ownership check, a sale,
 * reset and destroy. Each step waits in GameHarness.await until its effect shows up as an answer,
 * a toast or an event at the server. The run ends by printing the server's events and checking
 * that setup finished.
 */
package com.mellador.inappsdk;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A game's part, run under Robolectric against the stand-ins (README, "Example"):
 * mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    @Test
    public void play() throws Exception {
        final GameHarness game = new GameHarness() {
            @Override
            protected void answer(String call) {
                // Keeps the recording in super.answer and only adds a print, so await conditions
                // still see every answer.
                super.answer(call);
                System.out.println("game heard: " + call);
            }
        };
        GoogleInAppSdk sdk = GoogleInAppSdk.getInstance();
        System.out.println("server stand-in at " + game.server.getBaseUrl());
        game.start();

        sdk.querySkuDetails();
        // start has already recorded the setup answer, so a second answer is the reply to this
        // query.
        game.await(() -> game.answers.size() > 1);
        sdk.showProduct("gems_100");
        // The billing stand-in answers unpaid, so the purchase ends cancelled.
        sdk.launchPurchase("gems_100");
        game.await(() -> game.eventActs().contains("purchase_cancel"));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        sdk.restorePurchases();
        game.await(() -> "No purchases to restore".equals(ShadowToast.getTextOfLatestToast()));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        sdk.checkSkuPurchased("no_ads");
        game.await(() -> game.answers.stream().anyMatch(a -> a.startsWith("queryPurchaseResult")));
        sdk.notifySold("gems_100", false);
        // Counted before reset, so the wait below ends on the first answer that reset produces.
        int heard = game.answers.size();
        sdk.reset();
        game.await(() -> game.answers.size() > heard);
        sdk.destroy();
        // Waits for a purchase_item_sold event to reach the server, so the printout below includes
        // it.
        game.await(() -> game.eventActs().contains("purchase_item_sold"));

        System.out.println("events the server received:");
        for (JsonObject event : game.server.events) {
            System.out.println("  " + event);
        }
        game.server.stop();
        // The only assertion; the other steps fail only through await's timeout.
        assertTrue(game.answers.contains("onBillingSetupFinished()"));
    }

    public static void main(String[] args) {
        // Runs the test without a separate test runner, since exec:java needs a main method.
        Result result = JUnitCore.runClasses(ExampleGame.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED " + failure.getTrace());
        }
        // Robolectric leaves non-daemon threads behind; exec:java would wait for them forever.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
