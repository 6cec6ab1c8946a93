/*
 * Keeps one copy-on-write set of handlers per event interface in a shared instance. registerEvents
 * and unregisterEvents pick the set by the overload's parameter type, and fire hands an event to
 * each member of one set on the caller's thread. Since each set holds only handlers added under
 * its own interface, the cast in fire always succeeds.
 */
package com.braberix.api;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

/**
 * Process-wide register of event handlers, kept per event interface, so an object that implements
 * several interfaces is added and removed for each one separately.
 */
public class EventHandler {
    private static final EventHandler INSTANCE = new EventHandler();
    /**
     * Sets are created on first use by register, unregister or fire, and never removed.
     */
    private final Map<Class<?>, Set<Object>> handlers = new ConcurrentHashMap<>();

    private EventHandler() {
    }

    public static EventHandler getInstance() {
        return INSTANCE;
    }

    public boolean registerEvents(Events.Required handler) {
        return register(Events.Required.class, handler);
    }

    public boolean registerEvents(Events.Status handler) {
        return register(Events.Status.class, handler);
    }

    public boolean registerEvents(Events.Log handler) {
        return register(Events.Log.class, handler);
    }

    public boolean registerEvents(Events.PendingResults handler) {
        return register(Events.PendingResults.class, handler);
    }

    public boolean registerEvents(Events.ReportResult handler) {
        return register(Events.ReportResult.class, handler);
    }

    public boolean unregisterEvents(Events.Required handler) {
        return handlers(Events.Required.class).remove(handler);
    }

    public boolean unregisterEvents(Events.Status handler) {
        return handlers(Events.Status.class).remove(handler);
    }

    public boolean unregisterEvents(Events.Log handler) {
        return handlers(Events.Log.class).remove(handler);
    }

    public boolean unregisterEvents(Events.PendingResults handler) {
        return handlers(Events.PendingResults.class).remove(handler);
    }

    public boolean unregisterEvents(Events.ReportResult handler) {
        return handlers(Events.ReportResult.class).remove(handler);
    }

    private boolean register(Class<?> type, Object handler) {
        // Returns false for null and for a handler already in the set, so adding twice keeps one
        // entry and a single removal takes it out.
        return handler != null && handlers(type).add(handler);
    }

    private Set<Object> handlers(Class<?> type) {
        return handlers.computeIfAbsent(type, key -> new CopyOnWriteArraySet<>());
    }

    /**
     * Hands an event to every handler of the type. A handler that throws is reported on the
     * Android log and does not stop the others.
     */
    <T> void fire(Class<T> type, Consumer<T> event) {
        // Iterates a snapshot, so a handler added or removed during fire takes effect from the
        // next event.
        for (Object handler : handlers(type)) {
            try {
                event.accept(type.cast(handler));
            } catch (RuntimeException e) {
                android.util.Log.w("Hapi", "Event handler failed", e);
            }
        }
    }
}
