/*
 * Base event holding a name and a source. The name comes from the runtime class's short name, so
 * subclasses need not override getName. Because the source is transient, a deserialized event
 * keeps its type and name but its source is null.
 */
package com.renrilin.event;

import com.renrilin.utils.LangUtils;

import java.io.Serializable;

/**
 * Base class of events. {@link Publisher#send(Class, Object)} creates events through the (Object source) constructor.
 */
public class Event implements IEvent, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Not serialized: the source is an object of the sending side.
     */
    private transient Object source;

    public Event(Object source) {
        this.source = source;
    }

    @Override
    public String getName() {
        return LangUtils.getClassShortName(getClass());
    }

    @Override
    public Object getSource() {
        return source;
    }

    @Override
    public String toString() {
        return getName() + "[source=" + source + "]";
    }
}
