/*
 * Holds one event's values as public strings, all null until set. Received events carry the same
 * act key that the harness reads.
 */
package com.mellador.inappsdk.data.bean;

/**
 * One reported event. EventReporter sets the product params on these fields by name.
 */
public class Event {
    public String act;
    public String wds;
    public String t;
    public String pdi;
    public String pdt;
    public String pdn;
    public String tab1;
    public String odn;
}
