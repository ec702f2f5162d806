package com.renrilin.event;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Publish and subscribe support. Listeners register for particular classes of events, and every event sent through the publisher is delivered to
 * each listener registered for a class that the event is an instance of.
 */
public class Publisher {

    private static final Logger log = Logger.getLogger(Publisher.class.getName());
    /**
     * Zero-length arrays that only give toArray its element type.
     */
    private static final Class<?>[] ClassType = new Class[0];
    private static final PublisherListener[] publisherListenerType = new PublisherListener[0];

    /**
     * Base Class for collecting and managing a list of Listeners interested in the given EventClassType'd events
     */
    class EventClass {
        protected Class<?> eventClassType;
        private final HashSet<PublisherListener> listeners = new HashSet<PublisherListener>();
        private final String name;

        public EventClass(Class<?> eventClassType) {
            if (eventClassType == null) {
                throw new RuntimeException("Null event class type given");
            }
            this.eventClassType = eventClassType;
            name = eventClassType.getName();
        }

        public final void send(IEvent event) {
            // Delivers to a copy taken under the lock, so listeners may be added or removed, even
            // from inside handleEvent, without disturbing this loop.
            PublisherListener[] pListeners = getListeners();
            for (PublisherListener element : pListeners) {
                element.send(event);
            }
        }

        public final PublisherListener[] getListeners() {
            PublisherListener[] listeners;
            synchronized (this) {
                listeners = this.listeners.toArray(publisherListenerType);
            }
            return listeners;
        }

        public void addListener(PublisherListener pListener) {
            synchronized (this) {
                listeners.add(pListener);
            }
        }

        public void removeListener(PublisherListener pListener) {
            synchronized (this) {
                listeners.remove(pListener);
            }
        }

        /**
         * Two EventClass objects are equal when they wrap the same event class.
         */
        @Override
        public boolean equals(Object object) {
            if (object == null) {
                return false;
            }
            return (object instanceof EventClass) ? equals((EventClass) object) : false;
        }

        public boolean equals(EventClass eventClass) {
            return (eventClass == null) ? false : (eventClassType.equals(eventClass.eventClassType));
        }

        @Override
        public String toString() {
            return "EventClass (" + name + ")";
        }
    }

    /**
     * Class for storing the listener and controlling its function in the publishing model
     */
    class PublisherListener {
        private final IListener listener;
        private final HashSet<EventClass> eventClasses = new HashSet<EventClass>(3);
        private final String name;

        public PublisherListener(IListener listener) {
            this.listener = listener;
            name = listener.getClass().getName();
        }

        public final void send(IEvent event) {
            // Any Throwable from a listener is only logged, so one failing listener never stops
            // delivery to the others and never reaches the sender.
            try {
                listener.handleEvent(event);
            } catch (Throwable t) {
                log.log(Level.SEVERE, "Error handling event= " + event + ".  Removing listener and rethrowing cause...", t);
            }
        }

        public final void startListening(Class<?> eventClassType) {
            EventClass eventClass;
            // The publisher map and this listener are locked one after the other, never nested.
            // The EventClass is created on first use of a type and kept afterwards.
            synchronized (Publisher.this.eventClasses) {
                eventClass = Publisher.this.eventClasses.get(eventClassType);
                if (eventClass == null) {
                    eventClass = new EventClass(eventClassType);
                    Publisher.this.eventClasses.put(eventClassType, eventClass);
                }
            }

            synchronized (this) {
                // Registering the same type twice for one listener is ignored.
                if (!this.eventClasses.contains(eventClass)) {
                    this.eventClasses.add(eventClass);
                    eventClass.addListener(this);
                }
            }
        }

        public final void stopListening() {
            synchronized (this) {
                // EventClass entries stay in the publisher map after their last listener leaves;
                // only the membership is removed.
                for (EventClass eventClass : this.eventClasses) {
                    eventClass.removeListener(this);
                }
            }
        }

    }

    private final Map<Class<?>, EventClass> eventClasses = new HashMap<Class<?>, EventClass>();

    /**
     * One PublisherListener per IListener, so repeated addListener calls extend its types instead
     * of wrapping it again.
     */
    private final Map<IListener, PublisherListener> listeners = new LinkedHashMap<IListener, PublisherListener>();

    /**
     * Drops all listeners and event types at once.
     */
    public void clear() {
        listeners.clear();
        eventClasses.clear();
    }

    /**
     * Returns the number of listeners in this <code>Publisher</code> . Mainly used for debugging.
     * 
     * @return total number of listeners in the publisher
     */
    public int getNumListeners() {
        synchronized (listeners) {
            return listeners.size();
        }
    }

    /**
     * Sends an event. Converts the eventClassName into the appropriate event instance. Then calls {@link #send(IEvent)}. If the event cannot be
     * created, the error is logged and a <code>null</code> event is sent.
     * 
     * @param eventClassName A java.lang.Class object representing the event. The event's constructor must support a single <code>Object</code> source
     *        parameter.
     * @param source The Object source parameter that gets passed to the event constructor.
     */
    public void send(Class<?> eventClassName, Object source) {
        // try to create this event
        Event event = null;
        Constructor<?> c;
        try {
            // Needs a public constructor taking exactly one Object. On any failure event stays
            // null, and a null event matches no class in sendEvent, so nobody receives it.
            c = eventClassName.getConstructor(new Class[] { Object.class });
            event = (Event) c.newInstance(new Object[] { source });
        } catch (Exception e) {
            log.log(Level.SEVERE, "Unable to send event", e);
        }
        send(event);
    }
    
    /**
     * Sends the given <code>event</code> to the registered listeners.
     * 
     * @param event The event that is to be sent.
     */
    public void send(IEvent event) {
        if (log.isLoggable(Level.FINER)) {
            log.finer("event=" + event);
        }
        sendEvent(event);
    }

    /**
     * Does the actual work of sending the event. Gets the listeners that registered for the particular event class. Sends the send callback to the
     * listener.
     * 
     * @param event
     */
    protected final void sendEvent(IEvent event) {
        Class<?>[] eventClasses;
        synchronized (this.eventClasses) {
            // Keys are copied under the lock so delivery runs unlocked.
            eventClasses = this.eventClasses.keySet().toArray(ClassType);
        }
        for (int i = 0, len = eventClasses.length; i < len; i++) {
            // match by instanceof so listeners of a superclass also receive the event
            Class<?> eventClassType = eventClasses[i];
            // Delivery happens once per matching registered class: a listener registered for both
            // an event class and its superclass gets the same event twice.
            if (!eventClassType.isInstance(event)) continue;
            EventClass eventClass = this.eventClasses.get(eventClasses[i]);
            eventClass.send(event);
        }
    }

    /**
     * Adds a listener to produce this event.
     * 
     * @param listener The EventListener implementor for this event.
     * @param eventClassType a particular EventClassType IEvent
     */
    public final void addListener(IListener listener, Class<?> eventClassType) {
        addListener(listener, new Class[] { eventClassType });
    }

    public final void addListener(IListener listener, Class<?>... eventClassType) {
        if (listener == null) {
            throw new RuntimeException("Listener Class is null");
        }
        // An empty type list leaves the listener registered but receiving nothing.
        PublisherListener pListener;
        synchronized (listeners) {
            pListener = listeners.get(listener);
            if (pListener == null) {
                pListener = new PublisherListener(listener);
                listeners.put(listener, pListener);
            }
        }
        // listen to all of the EventClassTypes passed in
        for (Class<?> ec : eventClassType) {
            if (log.isLoggable(Level.FINER)) {
                log.finer("adding listener=" + listener + ", EventClass=" + ec);
            }
            pListener.startListening(ec);
        }
    }

    /**
     * Removes the given listener from receiving events.
     * 
     * @param listener The listener that you want to stop listening to events from.
     */
    public final void removeListener(IListener listener) {
        PublisherListener pListener = null;
        synchronized (listeners) {
            pListener = listeners.remove(listener);
        }
        // Removing an unknown listener does nothing.
        if (pListener != null) {
            if (log.isLoggable(Level.FINER)) {
                log.finer("removeListener(): listener=" + pListener.name);
            }
            pListener.stopListening();
        }
    }
}
