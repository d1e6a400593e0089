/*
 * Carries the two columns queryRecords copies out of each open row.
 */
package com.mellador.inappsdk.db;

/**
 * A stored order record: the purchase as the store returned it, to rebuild it later.
 */
public class Order {
    public String originPurchaseJson;
    public String signature;
}
