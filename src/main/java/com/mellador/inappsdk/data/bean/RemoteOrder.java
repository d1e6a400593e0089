/*
 * Gson fills order_no from the answer key of the same name.
 */
package com.mellador.inappsdk.data.bean;

/**
 * An order as the server answers it.
 */
public class RemoteOrder {
    public String order_no;
}
