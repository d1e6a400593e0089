/*
 * Drives in-app purchases through the Play Billing client. At construction it connects, logs in
 * through a server request, loads product details, and from then on it launches purchases and
 * settles every purchase that comes back. Settling is a single-file chain run on the main-looper
 * handler: purchases wait in consumeQueue, unverifiedPurchases or restoredPurchases, and
 * processNextPurchase sends one as a message. verifyPurchase checks that purchase with the server,
 * then acknowledgePurchase or consumePurchase finishes it and sends a message that calls
 * processNextPurchase again. The busy flag marks a running chain so callers start only one, and
 * retryCount caps failures across the chain at three. Results reach the game through GameContext
 * callbacks, analytics go through EventReporter, and purchase records go to the shared DataManager
 * store.
 */
package com.mellador.inappsdk.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;
import com.mellador.inappsdk.GoogleInAppSdk;
import com.mellador.inappsdk.data.ConfigRequest;
import com.mellador.inappsdk.data.CreateOrderRequest;
import com.mellador.inappsdk.data.DataManager;
import com.mellador.inappsdk.data.LoginRequest;
import com.mellador.inappsdk.data.LoginTracker;
import com.mellador.inappsdk.data.PurchaseVerifier;
import com.mellador.inappsdk.data.bean.GameProduct;
import com.mellador.inappsdk.data.bean.RemoteOrder;
import com.mellador.inappsdk.data.bean.SkuDetail;
import com.mellador.inappsdk.util.EventNames;
import com.mellador.inappsdk.util.EventReporter;
import com.mellador.inappsdk.util.GameContext;
import com.mellador.inappsdk.util.IabCallbackNames;
import com.mellador.inappsdk.util.Log;
import com.mellador.inappsdk.util.LoadingDialog;
import com.mellador.paysdk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the billing client's purchase listener, as the controller the game calls, and as the
 * callback for order creation and login requests. The package-private queues, handler, busy flag
 * and purchaseStore are used directly by RestorePurchasesListener, RestorePurchasesCallback and
 * the sku details classes, so renaming or guarding them affects those files too.
 */
public class BillingManager implements PurchasesUpdatedListener,PurchaseController, PurchaseController.SkuOrderCallback, PurchaseController.LoginCallback {
    private static final String TAG = "BillingManager";

    /**
     * The message codes come in pairs. The three CONSUME codes carry a Purchase in obj and lead to
     * verifyPurchase. The three NEXT codes carry nothing and lead to processNextPurchase.
     */
    private static final int MSG_CONSUME_PURCHASE = 101;
    private static final int MSG_NEXT_PURCHASE = 102;
    private static final int MSG_CONSUME_PENDING = 103;
    private static final int MSG_NEXT_PENDING = 104;
    private static final int MSG_CONSUME_RESTORED = 105;
    private static final int MSG_NEXT_RESTORED = 106;

    private Context context;

    /**
     * Holds purchases just returned by the billing flow, plus any purchase whose verification,
     * consume or acknowledge failed with an error. processNextPurchase drains this list first. All
     * three queues are synchronized lists because several callbacks add to them while the handler
     * removes from them.
     */
    private List<Purchase> consumeQueue = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds unacknowledged purchases found on the startup path (restore=false), either from the
     * owned-purchases query or rebuilt from stored records. It is drained second, with queued=true
     * and restored=false, so a verification failure shows no toast.
     */
    List<Purchase> unverifiedPurchases = Collections.synchronizedList(new ArrayList<>());
    /**
     * Filled like unverifiedPurchases, but when the game asked for a restore. It is drained last,
     * with queued=true and restored=true, which makes a verification failure show the network
     * error toast.
     */
    List<Purchase> restoredPurchases = Collections.synchronizedList(new ArrayList<>());
    /**
     * Caches Play product details and is replaced wholesale by SkuDetailsRunnable after each
     * successful query. findSkuDetails searches it, so titles and prices in events read as empty
     * until the first query completes.
     */
    List<SkuDetails> skuDetailsList = new ArrayList<>();

    /**
     * True while a chain is running. processNextPurchase sets it when it dispatches a purchase and
     * clears it when the queues are empty or retryCount hits the cap. Callers check it before
     * calling continueQueue so that a second chain is not started.
     */
    volatile boolean busy = false;
    /**
     * Counts failures across the whole chain, not per purchase, and only processNextPurchase
     * resets it, on reaching three. Example: one purchase failing verification three times drives
     * it 1, 2, 3; the next processNextPurchase call then stops the chain with that purchase still
     * sitting in consumeQueue.
     */
    private int retryCount = 0;

    /**
     * Bound to the main looper, so every message and posted Runnable (toasts, loading dialog,
     * queue steps, game callbacks) runs on the main thread.
     */
    Handler handler;
    private BillingClient billingClient;

    /**
     * Holds the server order number from the most recent successful launchBillingFlow in this
     * instance, and stays empty until then. It tags analytics events, is passed to
     * PurchaseVerifier, and decides whether insertRecord runs.
     */
    private String orderNo = "";

    DataManager purchaseStore;

    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message message) {
            switch (message.what) {
                case MSG_CONSUME_PURCHASE:
                case MSG_CONSUME_PENDING:
                case MSG_CONSUME_RESTORED: {
                    // MSG_CONSUME_PURCHASE gives queued=false and restored=false.
                    // MSG_CONSUME_PENDING gives true and false. MSG_CONSUME_RESTORED gives true
                    // and true.
                    verifyPurchase((Purchase) message.obj, message.what == MSG_CONSUME_PENDING || message.what == MSG_CONSUME_RESTORED, message.what == MSG_CONSUME_RESTORED);
                    break;
                }
                case MSG_NEXT_PENDING:
                case MSG_NEXT_PURCHASE:
                case MSG_NEXT_RESTORED: {
                    // All three NEXT codes behave the same here; the code the sender picks only
                    // records which queue the previous purchase came from.
                    processNextPurchase();
                    break;
                }
            }
            // Returning false lets Handler's own handleMessage run as well, which for a plain
            // Handler does nothing.
            return false;
        }
    };

    /**
     * Holds the SKU of the last billing flow launched. It is used only to name the product in the
     * purchase-cancel event and is cleared once that event is sent.
     */
    private String pendingSku = "";

    public BillingManager(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper(), messageCallback);
        purchaseStore = DataManager.getInstance();
        // start() sends the login request before billingClient is assigned on the next line. The
        // onLoggedIn path ends in querySkuDetails, which calls billingClient, so that callback has
        // to arrive after the build.
        start();
        // The Billing Library requires enablePendingPurchases before build. Every purchase update
        // from launched flows arrives in onPurchasesUpdated on this object.
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            // Only logs. While disconnected, the isReady guards elsewhere make most entry points
            // return early.
            @Override
            public void onBillingServiceDisconnected() {
                Log.e(TAG, "onBillingServiceDisconnected");
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode()== BillingClient.BillingResponseCode.OK){
                    // The clear button is added only in SDK test mode, and addClearButton also
                    // requires a ready client and a current activity.
                    if (GoogleInAppSdk.getInstance().isEnableTest()) {
                        addClearButton();
                    }

                    // Game callbacks are posted to the main thread instead of being run inside
                    // this listener.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            GameContext.callGoogleIabCallback(IabCallbackNames.onBillingSetupFinished);
                        }
                    });
                }else {
                    Log.e(TAG,"onBillingSetupFinished, result = "+billingResult.getResponseCode()+",msg = "+billingResult.getDebugMessage());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            GameContext.callGoogleIabCallback(IabCallbackNames.unSupportGoogleIab);
                        }
                    });
                }
            }
        });
    }

    /**
     * Receives the results of launchBillingFlow. On OK, every returned purchase is reported and
     * appended to consumeQueue, and a chain starts if none is running; the loading dialog shown
     * here is dismissed by finishQueue when that chain ends. On any other code it reports a cancel
     * or failure and dismisses the dialog itself.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        Log.e(TAG, billingResult.getResponseCode()+"===onPurchasesUpdated");
        showLoading();
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase:list){
                String sku = purchase.getSkus().get(0);
                SkuDetails skuDetails = findSkuDetails(sku);
                new EventReporter.EventBuilder(EventNames.purchaseSuccess)
                        .putParam("pdi", sku)
                        .putParam("pdt", DataManager.getInstance().getProductTypeName(sku))
                        .putParam("pdn", skuDetails == null ? "" : skuDetails.getTitle())
                        .putParam("tab1", list.get(0).getOrderId())
                        .putParam("odn", orderNo)
                        .build()
                        .report();
            }
            // Purchases are queued after being reported. continueQueue(false, true) shows loading
            // again and runs processNextPurchase on the handler.
            consumeQueue.addAll(list);
            if (!busy) {
                continueQueue(false, true);
            }
        } else {
            // USER_CANCELED shows a toast and, if a flow was launched, reports the cancel once by
            // clearing pendingSku. The failure loop below still runs for any purchases the result
            // carries.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                showToast(R.string.purchase_cancel);
                if (!TextUtils.isEmpty(pendingSku)){
                    SkuDetails skuDetails = findSkuDetails(pendingSku);
                    new EventReporter.EventBuilder(EventNames.purchaseCancel)
                            .putParam("pdi", pendingSku)
                            .putParam("pdt", DataManager.getInstance().getProductTypeName(pendingSku))
                            .putParam("pdn", skuDetails == null ? "" : skuDetails.getTitle())
                            .putParam("odn", orderNo)
                            .build()
                            .report();
                    pendingSku = "";
                }
            }

            if (list!=null){
                for (Purchase purchase:list){
                    String sku = purchase.getSkus().get(0);
                    SkuDetails skuDetails = findSkuDetails(sku);
                    // The failure toast is shown once per purchase in the list, so nothing appears
                    // when the list is null or empty.
                    showToast(R.string.purchase_fail);
                    new EventReporter.EventBuilder(EventNames.purchaseFail)
                            .putParam("pdi", sku)
                            .putParam("pdt", DataManager.getInstance().getProductTypeName(sku))
                            .putParam("pdn", skuDetails == null ? "" : skuDetails.getTitle())
                            .putParam("tab1", "" + billingResult.getResponseCode())
                            .putParam("odn", orderNo)
                            .build()
                            .report();
                }
            }

            // No chain starts on this path, so the dialog from showLoading above is dismissed
            // here.
            hideLoading();
        }
    }

    /**
     * Decides using the server product list in purchaseStore. A known SKU whose type is null or
     * anything other than CONSUME counts as non-consumable. An SKU missing from that list counts
     * as consumable, so it takes the consume path rather than the acknowledge path.
     */
    final boolean isNonConsumable(String sku) {
        for (GameProduct product : purchaseStore.getSkuProducts()) {
            if (sku.equals(product.getSku())) {
                return product.getType() == null || product.getType() != GoogleInAppSdk.ProductType.CONSUME;
            }
        }

        return false;
    }

    // Takes the next purchase from the queues in priority order; gives up after three failures.
    private void processNextPurchase() {
        // The cap is checked first, so after three failures whatever is left in the queues stays
        // there until the next continueQueue call.
        if (retryCount >= 3) {
            retryCount = 0;
            busy = false;
            finishQueue();
        } else if (consumeQueue.size() > 0) {
            busy = true;
            Message message = handler.obtainMessage();
            message.what = MSG_CONSUME_PURCHASE;
            message.obj = consumeQueue.remove(0);
            // The purchase is sent as a message rather than passed in a direct call, so each
            // purchase step starts in its own main-thread message.
            handler.sendMessage(message);
        } else if (unverifiedPurchases.size() > 0) {
            busy = true;
            Message message = handler.obtainMessage();
            message.what = MSG_CONSUME_PENDING;
            message.obj = unverifiedPurchases.remove(0);
            handler.sendMessage(message);
        } else if (restoredPurchases.size() > 0) {
            busy = true;
            Message message = handler.obtainMessage();
            message.what = MSG_CONSUME_RESTORED;
            message.obj = restoredPurchases.remove(0);
            handler.sendMessage(message);
        } else {
            busy = false;
            finishQueue();
        }
    }

    /**
     * Ending a chain only dismisses the loading dialog; the caller has already cleared busy.
     */
    private void finishQueue() {
        hideLoading();
    }

    /**
     * Both dialog helpers post to the main handler, so any callback can call them.
     */
    private void showLoading() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                LoadingDialog.getInstance().showDialog(false);
            }
        });
    }

    private void hideLoading() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                LoadingDialog.getInstance().dismiss();
            }
        });
    }

    /**
     * Test-mode helper that pins a small button to the top-right of the current activity's content
     * view; confirming its dialog calls consumeNonConsumables. The Runnable and the click listener
     * each look up the current activity again, so an activity must still be current when they run.
     */
    private void addClearButton(){
        if (billingClient!=null&&billingClient.isReady()&& GameContext.getCurrentActivity()!=null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    FrameLayout frameLayout = GameContext.getCurrentActivity().findViewById(android.R.id.content);
                    Button button = new Button(GameContext.getCurrentActivity());
                    button.setText("清除");
                    button.setPadding(0,0,0,0);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialog dialog = new AlertDialog.Builder(GameContext.getCurrentActivity())
                                    .setMessage("点击确定将会清除非消耗型的购买记录").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            consumeNonConsumables();
                                            dialogInterface.dismiss();
                                        }
                                    }).setCancelable(true).create();
                            dialog.show();
                        }
                    });
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
                    button.setLayoutParams(layoutParams);

                    frameLayout.addView(button);
                }
            });
        }
    }

    /**
     * Queries owned in-app purchases and consumes every acknowledged one, whatever its product
     * type, which makes non-consumables purchasable again. Each consume result is shown as a long
     * toast. Nothing happens if the client is missing or not ready, or if the query fails.
     */
    private void consumeNonConsumables(){
        if (billingClient!=null&&billingClient.isReady()){
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(@NonNull BillingResult result, @NonNull List<Purchase> purchases) {
                    if (result.getResponseCode()==BillingClient.BillingResponseCode.OK){
                        if (purchases.size()>0){
                            for (final Purchase purchase : purchases){
                                if (purchase.isAcknowledged()){
                                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                                    ConsumeResponseListener listener = new ConsumeResponseListener() {
                                        @Override
                                        public void onConsumeResponse(BillingResult billingResult, String outToken) {
                                            if (context!=null){
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        String msg = "consume "+purchase.getSkus().get(0)+", result:"+billingResult.getResponseCode()+", msg:"+billingResult.getDebugMessage();
                                                        Toast.makeText(context,msg, Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        }
                                    };
                                    billingClient.consumeAsync(consumeParams,listener);
                                }
                            }
                        }

                    }
                }
            });
        }
    }

    /**
     * Shows a short toast on the main thread, and does nothing when no context was given.
     */
    void showToast(final int resId) {
        if (context != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Final step for consumables after server verification. Any response other than ERROR marks
     * the token consumed in the store. OK also tells the game; ERROR counts a retry and puts the
     * purchase back in consumeQueue; other codes simply move on. Every outcome sends a NEXT
     * message, which keeps the chain going.
     */
    private void consumePurchase(final Purchase purchase, final boolean queued, final boolean restored) {
        Log.e(TAG, "start consume,"+purchase.getSkus().get(0));
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String token) {
                Log.e(TAG, "onConsumeResponse, code="+result.getResponseCode()+",token = "+token+",ack = "+purchase.isAcknowledged());

                // Example: ITEM_NOT_OWNED is not ERROR, so the token is marked consumed without a
                // retry and without a success callback.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.ERROR) {
                    purchaseStore.markConsumed(token);
                }

                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    GameContext.callGoogleIabCallback(IabCallbackNames.purchaseSuccessCallback, purchase.getSkus().get(0), queued);
                } else if (result.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                    retryCount++;
                    consumeQueue.add(purchase);
                }

                Message message = handler.obtainMessage();
                // The NEXT code mirrors how the purchase entered: queued and restored give
                // MSG_NEXT_RESTORED, queued alone gives MSG_NEXT_PENDING, and otherwise it is
                // MSG_NEXT_PURCHASE.
                message.what = queued ? (restored ? MSG_NEXT_RESTORED : MSG_NEXT_PENDING) : MSG_NEXT_PURCHASE;
                handler.sendMessage(message);
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Does a linear search of the cached details. It returns null when the SKU was not in the last
     * successful query or when no query has finished yet.
     */
    private SkuDetails findSkuDetails(String sku) {
        for (SkuDetails skuDetails : skuDetailsList) {
            if (skuDetails.getSku().equals(sku)) {
                return skuDetails;
            }
        }
        return null;
    }

    /**
     * Queries owned in-app purchases. RestorePurchasesListener queues the unacknowledged ones and,
     * when restore is true, reports acknowledged non-consumables to the game. Returns early when
     * the client exists but is not ready. restore=false is the startup path coming from
     * SkuDetailsRunnable.
     */
    @Override
    public void restorePurchases(final boolean restore) {
        if (billingClient!=null&&billingClient.isReady()==false){
            return;
        }
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new RestorePurchasesListener(this,restore));
    }

    /**
     * Final step for non-consumables after server verification. The token recorded below is taken
     * from the purchase, because this listener gets no token back.
     */
    private void acknowledgePurchase(final Purchase purchase, final boolean queued, final boolean restored) {
        Log.e(TAG, "start ack,"+purchase.getSkus().get(0));
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult result) {
                int responseCode = result.getResponseCode();
                String debugMessage = result.getDebugMessage();
                Log.e(TAG, "acknowledgePurchase: " + responseCode + " " + debugMessage);
                // Same pattern as consumePurchase, but the token is recorded with markAcknowledged
                // instead of markConsumed.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.ERROR) {
                    purchaseStore.markAcknowledged(purchase.getPurchaseToken());
                }

                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    GameContext.callGoogleIabCallback(IabCallbackNames.purchaseSuccessCallback, purchase.getSkus().get(0), queued);
                } else if (result.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                    retryCount++;
                    // A failed acknowledgement re-enters consumeQueue, so its retry is dispatched
                    // as MSG_CONSUME_PURCHASE with queued=false. Because the purchase is still
                    // unacknowledged, verifyPurchase verifies it again and sends it back down the
                    // acknowledge path.
                    consumeQueue.add(purchase);
                }

                Message message = handler.obtainMessage();
                message.what = queued ? (restored ? MSG_NEXT_RESTORED : MSG_NEXT_PENDING) : MSG_NEXT_PURCHASE;
                handler.sendMessage(message);
            }
        };

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
    }

    /**
     * Login callback. It reports and tracks the login, then loads product details with
     * showResult=false, which moves on to restorePurchases(false) once the details arrive.
     */
    @Override
    public void onLoggedIn() {
        new EventReporter.EventBuilder(EventNames.userLogin)
                .build()
                .report();
        new LoginTracker().track();
        querySkuDetails(false);
    }

    /**
     * Starts a chain on the main thread. The loading dialog is skipped only when restoring is true
     * and showLoading is false. Example: the startup call (true, false) runs silently, while
     * (false, true) from onPurchasesUpdated and (true, true) from a user restore both show it.
     */
    void continueQueue(final boolean restoring, final boolean showLoading) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!restoring || (restoring && showLoading)) {
                    showLoading();
                }
                processNextPurchase();
            }
        });
    }

    /**
     * Asks the server to create an order; the answer comes back in onSkuOrderResult with the same
     * SkuDetails.
     */
    private void requestOrder(SkuDetails skuDetails) {
        new CreateOrderRequest(skuDetails,this).sendRequest();
    }

    /**
     * Reads the app id from the manifest meta-data key shown. The id stays empty when the app
     * context is null, the key is absent or the lookup throws. It then sends a config request with
     * this manager as its callback.
     */
    @Override
    public void reset() {
        String appId = "";
        if (GameContext.getAppContext()!=null){
            try {
                ApplicationInfo ai = GameContext.getAppContext().getPackageManager().getApplicationInfo(GameContext.getAppContext().getPackageName(), PackageManager.GET_META_DATA);
                if (ai != null &&ai.metaData!=null){
                    if (ai.metaData.containsKey("WONDER_SID")) {
                        appId = ai.metaData.getString("WONDER_SID");
                    }
                }
            } catch (Exception e) {
            }
        }
        new ConfigRequest(appId,this).sendRequest();
    }

    /**
     * Second half of launchPurchase. A null order means the server request failed, which gives a
     * toast and dismisses loading. Otherwise it picks an activity and launches the Play purchase
     * sheet; on OK it remembers the SKU and order number for the events and verification that
     * follow.
     */
    @Override
    public void onSkuOrderResult(RemoteOrder order, SkuDetails skuDetails) {
        if (order == null) {
            showToast(R.string.network_error);
            hideLoading();
            return;
        }

        Activity currentActivity = null;
        if (context!=null&&(context instanceof Activity)){
            currentActivity = (Activity)context;
        }else if (GameContext.resolveActivity()!=null||GameContext.getCurrentActivity()!=null){
            currentActivity = GameContext.getCurrentActivity();
        }

        if (currentActivity==null){
            // Without an activity, no flow is launched.
            return;
        }

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        BillingResult result = billingClient.launchBillingFlow(currentActivity,flowParams);
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            new EventReporter.EventBuilder(EventNames.purchaseShow)
                    .putParam("pdi", skuDetails.getSku())
                    .putParam("pdt", DataManager.getInstance().getProductTypeName(skuDetails.getSku()))
                    .putParam("pdn", skuDetails.getTitle())
                    .build()
                    .report();
            // These are set only on OK, so a failed launch keeps the previous orderNo and
            // pendingSku.
            pendingSku = skuDetails.getSku();
            orderNo = order.order_no;
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // ITEM_ALREADY_OWNED gets its own toast; other launch failures are only logged below.
            showToast(R.string.already_owned);
        }
        hideLoading();
        Log.e(TAG, "launching billing,code=" + result.getResponseCode());
    }

    /**
     * First half of a purchase. It shows loading, fetches Play details for this one SKU, reports
     * the click and requests a server order, and onSkuOrderResult carries on from there. Returns
     * early when the client exists but is not ready.
     */
    @Override
    public void launchPurchase(final String sku) {
        if (this.billingClient!=null&&this.billingClient.isReady()==false){
            return;
        }
        showLoading();
        List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> list) {
                if (list != null && list.size() > 0) {
                    SkuDetails skuDetails = list.get(0);
                    new EventReporter.EventBuilder(EventNames.purchaseItemClick)
                            .putParam("pdi", skuDetails.getSku())
                            .putParam("pdt", DataManager.getInstance().getProductTypeName(sku))
                            .putParam("pdn", skuDetails.getTitle())
                            .putParam("tab1", skuDetails.getPrice())
                            .build()
                            .report();
                    requestOrder(list.get(0));
                }
            }
        });
    }

    /**
     * Reports a product impression. Title and price come from the cache and are empty when the SKU
     * is not cached.
     */
    @Override
    public void showProduct(String itemId) {
        SkuDetails skuDetails = findSkuDetails(itemId);
        new EventReporter.EventBuilder(EventNames.purchaseItemShow)
                .putParam("pdi", itemId)
                .putParam("pdt", DataManager.getInstance().getProductTypeName(itemId))
                .putParam("pdn", skuDetails == null ? "" : skuDetails.getTitle())
                .putParam("tab1", skuDetails == null ? "" : skuDetails.getPrice())
                .build()
                .report();
    }

    /**
     * Sends the login request; onLoggedIn is its callback.
     */
    @Override
    public void start() {
        new LoginRequest(this).sendRequest();
    }

    // Verifies the purchase with the server, then acknowledges (non-consumable) or consumes it.
    private void verifyPurchase(final Purchase purchase, final boolean queued, final boolean restored) {
        // Requires a ready client. Otherwise it returns without verifying and without sending a
        // NEXT message.
        if (billingClient!=null&&billingClient.isReady()==false){
            return;
        }
        final String sku = purchase.getSkus().get(0);
        final SkuDetails skuDetails = findSkuDetails(sku);
        final boolean nonConsumable = isNonConsumable(sku);
        // There are three cases. An unacknowledged non-consumable is verified and then
        // acknowledged. Any consumable, acknowledged or not, is verified and then consumed. An
        // already acknowledged non-consumable needs nothing and moves straight to the next
        // purchase.
        if (nonConsumable&&!purchase.isAcknowledged()){
            // The local record is stored only when an order number is known, keyed by that number
            // together with this purchase's token and SKU.
            if (!TextUtils.isEmpty(orderNo)){
                purchaseStore.insertRecord(orderNo, purchase.getPurchaseToken(), purchase.getSkus().get(0), purchase.getOriginalJson(), purchase.getSignature());
            }
            PurchaseVerifier purchaseVerifier = new PurchaseVerifier(orderNo,
                    purchase.getOriginalJson(),
                    purchase.getSignature(),
                    new PurchaseController.OrderCallback() {
                        @Override
                        public void onOrderResult(RemoteOrder remoteOrder, String errorCode) {
                            if (remoteOrder != null) {
                                showToast(R.string.purchase_success);
                                acknowledgePurchase(purchase, queued, restored);
                                new EventReporter.EventBuilder(EventNames.purchaseVerifySuccess)
                                        .putParam("pdi", sku)
                                        .putParam("pdt", DataManager.getInstance().getProductTypeName(sku))
                                        .putParam("pdn", skuDetails == null ? "" : skuDetails.getTitle())
                                        .putParam("odn", orderNo)
                                        .build()
                                        .report();

                            } else {
                                new EventReporter.EventBuilder(EventNames.purchaseVerifyFail)
                                        .putParam("pdi", sku)
                                        .putParam("pdt", DataManager.getInstance().getProductTypeName(sku))
                                        .putParam("pdn", skuDetails == null ? "" : skuDetails.getTitle())
                                        .putParam("tab1", errorCode)
                                        .putParam("odn", orderNo)
                                        .build()
                                        .report();

                                // Purchases from the billing flow or a user restore show a toast
                                // on failure; startup items (queued but not restored) fail
                                // quietly.
                                if (restored || !queued) {
                                    showToast(R.string.network_error);
                                }
                                retryCount++;
                                // The failed purchase goes back to consumeQueue whichever queue it
                                // came from, and counts toward the three-failure cap.
                                consumeQueue.add(purchase);
                                Message message = handler.obtainMessage();
                                message.what = queued ? (restored ? MSG_NEXT_RESTORED : MSG_NEXT_PENDING) : MSG_NEXT_PURCHASE;
                                handler.sendMessage(message);
                            }
                        }
                    });
            purchaseVerifier.sendRequest();
        } else  if (!nonConsumable){
            if (!TextUtils.isEmpty(orderNo)){
                purchaseStore.insertRecord(orderNo, purchase.getPurchaseToken(), purchase.getSkus().get(0), purchase.getOriginalJson(), purchase.getSignature());
            }
            PurchaseVerifier purchaseVerifier = new PurchaseVerifier(orderNo,
                    purchase.getOriginalJson(),
                    purchase.getSignature(),
                    new PurchaseController.OrderCallback() {
                        @Override
                        public void onOrderResult(RemoteOrder remoteOrder, String errorCode) {
                            if (remoteOrder != null) {
                                showToast(R.string.purchase_success);
                                consumePurchase(purchase, queued, restored);
                                new EventReporter.EventBuilder(EventNames.purchaseVerifySuccess)
                                        .putParam("pdi", sku)
                                        .putParam("pdt", DataManager.getInstance().getProductTypeName(sku))
                                        .putParam("pdn", skuDetails == null ? "" : skuDetails.getTitle())
                                        .putParam("odn", orderNo)
                                        .build()
                                        .report();
                            } else {
                                new EventReporter.EventBuilder(EventNames.purchaseVerifyFail)
                                        .putParam("pdi", sku)
                                        .putParam("pdt", DataManager.getInstance().getProductTypeName(sku))
                                        .putParam("pdn", skuDetails == null ? "" : skuDetails.getTitle())
                                        .putParam("tab1", errorCode)
                                        .putParam("odn", orderNo)
                                        .build()
                                        .report();
                                if (restored || !queued) {
                                    showToast(R.string.network_error);
                                }
                                retryCount++;
                                consumeQueue.add(purchase);
                                Message message = handler.obtainMessage();
                                message.what = queued ? (restored ? MSG_NEXT_RESTORED : MSG_NEXT_PENDING) : MSG_NEXT_PURCHASE;
                                handler.sendMessage(message);
                            }
                        }
                    });
            purchaseVerifier.sendRequest();
        }else {
            // An already acknowledged non-consumable skips the server and goes straight to the
            // next queued purchase.
            Message message = handler.obtainMessage();
            message.what = queued ? (restored ? MSG_NEXT_RESTORED : MSG_NEXT_PENDING) : MSG_NEXT_PURCHASE;
            handler.sendMessage(message);
        }
    }

    /**
     * Queries Play for every SKU id the store knows. SkuDetailsListener moves the answer to the
     * main thread, where SkuDetailsRunnable caches it and then either reports it (showResult) or
     * starts restorePurchases(false).
     */
    @Override
    public void querySkuDetails(boolean showResult) {
        List<String> skuList = purchaseStore.getSkuIds();
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsListener(this,showResult));
    }

    /**
     * Joins Play details with store products into a Gson JSON array for the game, dropping details
     * whose SKU is not a known product. Example: details for two SKUs, only one of which is in the
     * store, give a one-element array holding that SKU's price, title, description and type id.
     */
    String buildSkuJson(List<SkuDetails> skuDetailsList) {
        List<SkuDetail> details = new ArrayList<>();
        for (SkuDetails skuDetails : skuDetailsList) {
            GameProduct product = purchaseStore.getProduct(skuDetails.getSku());
            if (product != null) {
                details.add(new SkuDetail(skuDetails.getSku(), skuDetails.getPrice(), skuDetails.getTitle(), skuDetails.getDescription(), product.getType().getTypeId()));
            }
        }
        return new Gson().toJson(details);
    }

    /**
     * Ends the Play connection, and returns early when the client exists but is not ready.
     */
    @Override
    public void destroy() {
        if (billingClient!=null&&billingClient.isReady()==false){
            return;
        }
        billingClient.endConnection();
    }

    /**
     * Answers the game through queryPurchaseResult. The answer is true only when the query
     * succeeds and some acknowledged purchase's first SKU equals sku; an empty list, no match or a
     * failed query all give false.
     */
    @Override
    public void checkSkuPurchased(final String sku) {
        if (billingClient!=null&&billingClient.isReady()==false){
            return;
        }
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                if (billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK){
                    boolean isPurchased = false;
                    if (list!=null){
                        for (Purchase purchase:list){
                            if (purchase.isAcknowledged()&&purchase.getSkus().size()>0){
                                if (purchase.getSkus().get(0).equals(sku)){
                                    isPurchased = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (isPurchased){
                        GameContext.callGoogleIabCallback(IabCallbackNames.queryPurchaseResult,sku, true);
                    }else {
                        GameContext.callGoogleIabCallback(IabCallbackNames.queryPurchaseResult,sku, false);
                    }
                }else {
                    GameContext.callGoogleIabCallback(IabCallbackNames.queryPurchaseResult,sku, false);
                }
            }
        });
    }

    /**
     * Reports delivery of an item; tab1 carries one of two fixed labels, chosen by restore.
     */
    @Override
    public void notifySold(String sku, boolean restore) {
        SkuDetails skuDetails = findSkuDetails(sku);
        new EventReporter.EventBuilder(EventNames.purchaseItemSold)
                .putParam("pdi", sku)
                .putParam("pdt", DataManager.getInstance().getProductTypeName(sku))
                .putParam("pdn", skuDetails == null ? "" : skuDetails.getTitle())
                .putParam("tab1", restore ? "恢复购买发货" : "购买发货")
                .build()
                .report();
    }
}
