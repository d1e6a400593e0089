/*
 * Defines the single orders table, keyed by purchase token, whose state column starts open.
 * DataManager inserts, updates and queries the table through these column names.
 */
package com.mellador.inappsdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local order records: one row a purchase token, open until the purchase is finished.
 */
public class OrderDatabase extends SQLiteOpenHelper {
    public static final String TABLE = "orders";
    public static final String ORDER_NO = "order_no";
    public static final String PURCHASE_TOKEN = "purchase_token";
    public static final String SKU = "sku";
    public static final String ORIGIN_PURCHASE_JSON = "origin_purchase_json";
    public static final String SIGNATURE = "signature";
    public static final String STATE = "state";

    /**
     * A new row gets STATE_OPEN from the column default. markConsumed and markAcknowledged move it
     * to 1 or 2, and queryRecords reads only open rows.
     */
    public static final int STATE_OPEN = 0;
    public static final int STATE_CONSUMED = 1;
    public static final int STATE_ACKNOWLEDGED = 2;

    public OrderDatabase(Context context) {
        super(context, "inapp_orders.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key on the token is what lets DataManager's CONFLICT_IGNORE insert keep the
        // first record of each token.
        db.execSQL("CREATE TABLE " + TABLE + " (" + PURCHASE_TOKEN + " TEXT PRIMARY KEY, " + ORDER_NO + " TEXT, "
                + SKU + " TEXT, " + ORIGIN_PURCHASE_JSON + " TEXT, " + SIGNATURE + " TEXT, "
                + STATE + " INTEGER NOT NULL DEFAULT " + STATE_OPEN + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
