/*
 * Builds one analytics event and sends it. Callers create an EventBuilder with an event code,
 * optionally add parameters, then call build and report. report copies the code, the description
 * and a timestamp in seconds onto an Event. It then sets each parameter on the Event field named
 * by its key, using reflection. Finally it wraps the event in a one-element list and hands that
 * list's JSON to EventSender.
 */
package com.mellador.inappsdk.util;

import com.google.gson.Gson;
import com.mellador.inappsdk.data.EventSender;
import com.mellador.inappsdk.data.bean.Event;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class EventReporter {

    private EventBuilder builder;

    private static Gson gson = new Gson();

    public EventReporter(EventBuilder builder) {
        this.builder = builder;
    }

    public void report() {
        Log.e("BmsUtils","act====" + builder.act + ",wds=====" + builder.wds + ",params=====" + gson.toJson(builder.params));
        Event event = new Event();
        event.act = builder.act;
        event.wds = builder.wds;
        // Unix time in seconds as a decimal string. For example, 1700000000123 ms becomes
        // "1700000000".
        event.t = ""+(int)(System.currentTimeMillis()/1000L);
        if (!(builder.params == null || builder.params.size() <= 0)) {
            // Parameters are applied after act, wds and t, so a key equal to one of those field
            // names replaces that value.
            for (String s : builder.params.keySet()) {
                try {
                    // getDeclaredField finds only fields declared on Event itself. A key with no
                    // matching field is printed and skipped, and the other keys are still applied.
                    Field f = event.getClass().getDeclaredField(s);
                    f.set(event, builder.params.get(s));
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        ArrayList<Event> events = new ArrayList<>();
        events.add(event);

        EventSender eventSender = new EventSender(gson.toJson(events));
        eventSender.send();
    }

    public static class EventBuilder {

        private String act; // 事件名称
        private String wds; // 事件描述

        private LinkedHashMap<String, String> params = new LinkedHashMap<>();

        public EventBuilder(String act,String wds) {
            this.act = act;
            this.wds = wds;
        }

        public EventBuilder(String act) {
            this.act = act;
            // With no map entry, wds stays null.
            if (EventNames.eventDescriptions.containsKey(act)) {
                wds = EventNames.eventDescriptions.get(act);
            }
        }

        public EventBuilder putParam(String key, String value) {
            // A repeated key replaces the earlier value but keeps its first position, so report
            // applies keys in the order they were first added.
            params.put(key, value);
            return this;
        }

        public EventReporter build() {
            return new EventReporter(this);
        }
    }
}
