/*
 * Dispatches events to a plain object by reflection. handleEvent looks up the event's runtime
 * class in a cache and finds the handler with findHandler once per class. It then invokes the
 * handler and rethrows what the handler threw. The cache is a concurrent map, so one Listener can
 * serve several publisher threads. A class without a handler is cached as empty and logged at fine
 * level on each event.
 */
package com.renrilin.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * An {@link IListener} that hands each event to a public method of its target: one named "handle" + the event's
 * simple class name if it has one, else the handleEvent method whose parameter type is the most specific type of the
 * event (its class, a superclass or an interface). An event with no such method is dropped.
 */
public class Listener implements IListener {

    private static final Logger log = Logger.getLogger(Listener.class.getName());

    private static final String METHOD_NAME = "handleEvent";

    private final Object target;
    /**
     * The handler for each event class seen so far; empty where the target has none.
     */
    private final Map<Class<?>, Optional<Method>> handlers = new ConcurrentHashMap<Class<?>, Optional<Method>>();

    public Listener(Object target) {
        this.target = target;
    }

    @Override
    public void handleEvent(IEvent event) {
        // computeIfAbsent also stores Optional.empty, so the method search runs once per event
        // class even when it finds nothing.
        Optional<Method> found = handlers.computeIfAbsent(event.getClass(), this::findHandler);
        if (!found.isPresent()) {
            log.fine("No handleEvent method for " + event.getClass().getName() + " in " + target.getClass().getName());
            return;
        }
        Method handler = found.get();
        try {
            handler.invoke(target, event);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so the sender sees the handler's own runtime
            // exception or error; only checked exceptions get wrapped in a new RuntimeException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException("Exception handling " + event + " in " + target, cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Unable to call " + handler + " for " + event, e);
        }
    }

    private Optional<Method> findHandler(Class<?> eventClass) {
        Method best = null;
        // A method named for the event's class (handleFileCreatedEvent for FileCreatedEvent) comes first.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals("handle" + eventClass.getSimpleName()) && m.getParameterCount() == 1
                    && m.getParameterTypes()[0].isAssignableFrom(eventClass)) {
                m.setAccessible(true);
                return Optional.of(m);
            }
        }
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(METHOD_NAME) || m.getParameterCount() != 1) {
                continue;
            }
            Class<?> type = m.getParameterTypes()[0];
            // Keeps the most specific match. Example for a FileCreatedEvent: after
            // handleEvent(IEvent), a handleEvent(Event) replaces it because IEvent is assignable
            // from Event. A later handleEvent(Object) is not taken because Event is not assignable
            // from Object. Between two unrelated matching interfaces, whichever getMethods lists
            // first wins.
            if (type.isAssignableFrom(eventClass) && (best == null || best.getParameterTypes()[0].isAssignableFrom(type))) {
                best = m;
            }
        }
        if (best != null) {
            // The target may be a private or anonymous class, whose public methods still need this.
            best.setAccessible(true);
        }
        return Optional.ofNullable(best);
    }

    @Override
    public String toString() {
        return "Listener[" + target + "]";
    }
}
