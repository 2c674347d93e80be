package oracle.dbtools.raptor.newscriptrunner.commands.settings;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

/**
 * Event-driven handler system for watchers and events.
 * <p>
 * {@code EventsHandler} manages event handlers keyed by event type,
 * with support for predicate-based enabling. Provides lifecycle hooks
 * (begin/handle/end) for processing state changes.
 * <p><strong>Event Types:</strong></p>
 * <ul>
 *   <li>Watcher events: BEGIN_WATCHER, HANDLE_WATCHER, END_WATCHER</li>
 *   <li>Other events: BEGIN_EVENT, HANDLE_EVENT, END_EVENT</li>
 * </ul>
 *
 * <p>Handlers can be added after construction through {@link #addHandler}; the
 * listener predicate is set through a synchronized setter.</p>
 */
public final class EventsHandler {
    /**
     * EnumMap keeps handlers in EventType declaration order, holds at most one handler per type
     * and rejects a null key with a NullPointerException.
     */
    private final Map<EventType, Handler<?>> handlers = new EnumMap<>(EventType.class);

    private EventsHandler(Map<EventType, Handler<?>> handlers) {
        // Entries are copied, so later changes to the caller's map do not reach this instance, and
        // addHandler never writes to the caller's map.
        this.handlers.putAll(handlers);
    }

    /**
     * Creates an empty events handler with no registered handlers.
     *
     * @return new empty EventsHandler
     */
    public static EventsHandler of() {
        // Map.of() is immutable, but it is only copied, so the returned handler still accepts
        // addHandler.
        return of(Map.of());
    }

    /**
     * Creates an events handler with the specified handlers.
     *
     * @param handlers map of event types to their handlers
     * @return new EventsHandler with the specified handlers
     */
    public static EventsHandler of(Map<EventType, Handler<?>> handlers) {
        return new EventsHandler(handlers);
    }

   /**
    * Adds a handler for a specific event type.
    *
    * @param eventType the event type to handle
    * @param handler the handler implementation
    * @return this EventsHandler for method chaining
    */
   public EventsHandler addHandler(EventType eventType, Handler<?> handler) {
        // Replaces any handler already registered for this type rather than chaining both.
        handlers.put(eventType, handler);
        return this;
    }


    /**
     * Predicate to determine if event listeners are active.
     */
    @FunctionalInterface
    public interface ListenerPredicate {
        /**
         * Determines if event listeners are active for the given context.
         *
         * @param ctx current execution context
         * @return true if listeners should be invoked, false otherwise
         */
        boolean isListenerOn(SettingsContext ctx);
    }

    /**
     * Handler interface for event processing.
     *
     * @param <T> the event context type
     */
    @FunctionalInterface
    public interface Handler<T> {
        /**
         * Handles an event occurrence.
         *
         * @param ctx current execution context
         * @param t event-specific context data
         * @return the handler's result
         */
        boolean handle(SettingsContext ctx, T t);
    }

    /**
     * Types of events that can be handled.
     */
    public enum EventType {
        BEGIN_WATCHER, HANDLE_WATCHER, END_WATCHER, BEGIN_EVENT, HANDLE_EVENT, END_EVENT
    }

    /**
     * Checks if event listeners are active for the given context.
     * <p>
     * Returns false when no listener predicate is set.
     * </p>
     *
     * @param ctx current execution context
     * @return true if listeners should be invoked
     */
    public boolean isListenerOn(SettingsContext ctx) {
        // With no predicate set, listeners are off for every context and no predicate is
        // consulted.
        return listenerPredicate != null && listenerPredicate.isListenerOn(ctx);
    }

    /**
     * Gets the current listener predicate.
     *
     * @return listener predicate if set, null otherwise
     */
    public ListenerPredicate getListenerPredicate() {
        return listenerPredicate;
    }

    /**
     * Sets the listener predicate for conditional event handling.
     *
     * @param listenerPredicate predicate to control listener activation
     */
    public synchronized void setListenerPredicate(ListenerPredicate listenerPredicate) {
        this.listenerPredicate = listenerPredicate;
    }

    /**
     * Null until setListenerPredicate is first called.
     */
    private ListenerPredicate listenerPredicate;

    /**
     * Gets all registered event handlers.
     *
     * @return unmodifiable map of event types to handlers
     */
    public Map<EventType, Handler<?>> getHandlers() {
        // Snapshot taken at call time: later addHandler calls are not reflected, and Map.copyOf
        // throws NullPointerException if a null handler was registered.
        return Map.copyOf(handlers);
    }

    /**
     * Gets the handler for a specific event type.
     *
     * @param eventType the event type to look up
     * @return optional handler, empty if no handler registered
     */
    public Optional<Handler> getHandler(EventType eventType) {
        // Empty when no handler is registered for the type or the registered handler is null.
        return Optional.ofNullable(handlers.get(eventType));
    }
}
