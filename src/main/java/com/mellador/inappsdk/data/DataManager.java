/*
 * Acts as the process-wide store shared by the requests and the controller. LoginRequest and
 * ConfigRequest fill the uid and the product list, and lookups scan that list in server order.
 * Order records are written, marked and queried on DbThreadPool, and each call returns before its
 * work is done. queryRecords hands its answer back on the main looper. The database helper opens
 * on first use from GameContext's app context, so init must have run first.
 */
package com.mellador.inappsdk.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.mellador.inappsdk.data.bean.GameProduct;
import com.mellador.inappsdk.db.Order;
import com.mellador.inappsdk.db.OrderDatabase;
import com.mellador.inappsdk.util.DbThreadPool;
import com.mellador.inappsdk.util.GameContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The game's products and uid from the server, and the local order records. Database calls run
 * on DbThreadPool; query answers come back on the main looper.
 */
public class DataManager {

    /**
     * Created on the first getInstance call; the synchronized accessor keeps two threads from
     * building two instances.
     */
    private static DataManager instance;

    /**
     * Never null: it starts empty and the setter ignores null.
     */
    private List<GameProduct> skuProducts = new ArrayList<>();

    private String uid = "";

    private OrderDatabase database;

    private DataManager() {
    }

    public static synchronized DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    public List<GameProduct> getSkuProducts() {
        return skuProducts;
    }

    /**
     * ServerApi.products gives null when an answer has no products key. Such an answer therefore
     * keeps the previous list instead of clearing it.
     */
    void setSkuProducts(List<GameProduct> skuProducts) {
        if (skuProducts != null) {
            this.skuProducts = skuProducts;
        }
    }

    /**
     * Builds a new list on each call, in the server's order, so changing it does not touch the
     * products.
     */
    public List<String> getSkuIds() {
        List<String> skuIds = new ArrayList<>();
        for (GameProduct product : skuProducts) {
            skuIds.add(product.getSku());
        }
        return skuIds;
    }

    /**
     * Returns null for an sku the server did not list.
     */
    public GameProduct getProduct(String sku) {
        for (GameProduct product : skuProducts) {
            // Compared with equals, so matching is case-sensitive and a null sku matches nothing.
            if (product.getSku().equals(sku)) {
                return product;
            }
        }
        return null;
    }

    /**
     * The product type's name for events; empty for an unknown sku or type.
     */
    public String getProductTypeName(String sku) {
        GameProduct product = getProduct(sku);
        // For a product listed as CONSUME this gives "CONSUME". A null type, which comes from an
        // unknown server value, gives the empty string.
        return product == null || product.getType() == null ? "" : product.getType().name();
    }

    String getUid() {
        return uid;
    }

    void setUid(String uid) {
        this.uid = uid;
    }

    public void insertRecord(final String orderNo, final String purchaseToken, final String sku, final String originPurchaseJson, final String signature) {
        // Returns at once; the row is written later on the pool, and its state column takes the
        // table default, open.
        DbThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put(OrderDatabase.ORDER_NO, orderNo);
                values.put(OrderDatabase.PURCHASE_TOKEN, purchaseToken);
                values.put(OrderDatabase.SKU, sku);
                values.put(OrderDatabase.ORIGIN_PURCHASE_JSON, originPurchaseJson);
                values.put(OrderDatabase.SIGNATURE, signature);
                // A retried verification inserts the same token again; the first record stays.
                database().insertWithOnConflict(OrderDatabase.TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        });
    }

    /**
     * Finishes the record of a consumed purchase.
     */
    public void markConsumed(String purchaseToken) {
        markState(purchaseToken, OrderDatabase.STATE_CONSUMED);
    }

    /**
     * Finishes the record of an acknowledged purchase.
     */
    public void markAcknowledged(String purchaseToken) {
        markState(purchaseToken, OrderDatabase.STATE_ACKNOWLEDGED);
    }

    /**
     * Updates by purchase token only. A token with no record updates zero rows and creates none.
     */
    private void markState(final String purchaseToken, final int state) {
        DbThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put(OrderDatabase.STATE, state);
                database().update(OrderDatabase.TABLE, values, OrderDatabase.PURCHASE_TOKEN + " = ?", new String[]{purchaseToken});
            }
        });
    }

    /**
     * Answers the records not yet finished whose token is not among tokens (null array and null
     * slots allowed).
     */
    public void queryRecords(final String[] tokens, final RecordsCallback callback) {
        DbThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final List<Order> orders = new ArrayList<>();
                // Arrays.asList accepts null slots, and contains compares with equals, so a null
                // slot matches only a row whose token is null.
                List<String> queued = tokens == null ? new ArrayList<String>() : Arrays.asList(tokens);
                // Reads only rows whose state is open, so consumed and acknowledged records are
                // never answered.
                Cursor cursor = database().query(OrderDatabase.TABLE,
                        new String[]{OrderDatabase.PURCHASE_TOKEN, OrderDatabase.ORIGIN_PURCHASE_JSON, OrderDatabase.SIGNATURE},
                        OrderDatabase.STATE + " = ?", new String[]{String.valueOf(OrderDatabase.STATE_OPEN)}, null, null, null);
                try {
                    while (cursor.moveToNext()) {
                        // With tokens {"t1"} and open rows for t1 and t2, only t2's record is
                        // answered.
                        if (!queued.contains(cursor.getString(0))) {
                            Order order = new Order();
                            // Only the purchase JSON and signature are copied out; the order
                            // number and sku stay in the table.
                            order.originPurchaseJson = cursor.getString(1);
                            order.signature = cursor.getString(2);
                            orders.add(order);
                        }
                    }
                } finally {
                    // Closed in finally so that a failed read still releases the cursor.
                    cursor.close();
                }
                // Posted to the main looper even for an empty list, so the callback always runs,
                // and always on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onRecords(orders);
                    }
                });
            }
        });
    }

    /**
     * Synchronized because pool threads can reach it together. SQLiteOpenHelper keeps the database
     * it opened, so later calls get that same one.
     */
    private synchronized SQLiteDatabase database() {
        if (database == null) {
            database = new OrderDatabase(GameContext.getAppContext());
        }
        return database.getWritableDatabase();
    }

    public interface RecordsCallback {
        void onRecords(List<Order> orders);
    }
}
