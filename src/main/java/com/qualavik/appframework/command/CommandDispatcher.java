/*
 * Lazily created singleton that routes events by integer type to the observers registered for that
 * type, in registration order. An observer list is created on first registration and removed when
 * its last observer leaves. free drops the instance, close empties the map, and no method is
 * synchronized.
 */
package com.qualavik.appframework.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher {
    protected Map<Integer, ArrayList<EventObserver>> observers = new HashMap<Integer, ArrayList<EventObserver>>();
    protected static CommandDispatcher instance = null;
    public interface EventObserver {
        void onEventDispatched(int type, Object data);
    }
    protected CommandDispatcher() {

    }

    /**
     * Only clears the reference; the next getInstance builds a fresh dispatcher with no observers.
     */
    public static void free() {
        instance = null;
    }
    public static CommandDispatcher getInstance() {
        if(instance == null)
            instance = new CommandDispatcher();
        return instance;
    }

    public void close() {
        observers.clear();
    }

    public void dispatchEvent(int eventType, Object data) {
        ArrayList<EventObserver> obs = observers.get(eventType);
        if(obs != null) {
            // Copying to an array first lets an observer register or unregister during dispatch
            // without disturbing this loop.
            EventObserver[] snapshot = obs.toArray(new EventObserver[0]);
            for(int i=0; i<snapshot.length; i++)
                snapshot[i].onEventDispatched(eventType, data);
        }
    }

    public void registerObserver(int eventType, EventObserver observer) {
        ArrayList<EventObserver> obs = observers.get(eventType);
        if(obs == null) {
            obs = new ArrayList<EventObserver>();
            observers.put(eventType, obs);
        }
        // The same observer can be added twice and is then called twice per event; unregister
        // removes one occurrence at a time.
        obs.add(observer);
    }

    public void unregisterObserver(int eventType, EventObserver observer) {
        ArrayList<EventObserver> obs = observers.get(eventType);
        if(obs != null) {
            obs.remove(observer);
            if(obs.size() == 0)
                observers.remove(eventType);
        }
    }
}
