/*
 * Posts a prebuilt JSON array to the event path with no answer callback, so a failed send is only
 * logged by ServerApi.
 */
package com.mellador.inappsdk.data;

/**
 * Sends a JSON array of events to the server.
 */
public class EventSender {
    private final String json;

    public EventSender(String json) {
        this.json = json;
    }

    public void send() {
        ServerApi.post("event", json, null);
    }
}
