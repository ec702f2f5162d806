/*
 * Unchecked counterpart of DebugException, so callers need not declare it; it carries extra
 * objects and a text log with its message. A cause that is an IDebugException passes on its logs
 * and objects, and a Throwable among the varargs becomes the cause. getMessage applies the objects
 * whenever it is read.
 */
package com.renrilin.exception;

import com.renrilin.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class DebugRuntimeException extends RuntimeException implements IDebugException {

    private static final long serialVersionUID = -3825132497103412701L;
    protected List< Object > objects = new ArrayList< Object >();
    private final StringBuffer logs = new StringBuffer();
    private boolean sendNow;

    public DebugRuntimeException() {
        super();
    }

    public DebugRuntimeException(final Throwable t) {
        super(t);
    }

    public DebugRuntimeException(final String message)
    {
        super(message);
    }

    public DebugRuntimeException(final String message, final Throwable cause)
    {
        super(message, cause);
        if(cause instanceof IDebugException)
        {
            logs.append(((IDebugException)cause).getLogs());
            // Takes the cause's list itself, not a copy, so later additions through either
            // exception land in the same list; the three-argument constructor copies with addAll
            // instead.
            objects = ((IDebugException)cause).getObjects();
        }
    }

    public DebugRuntimeException(final String message, final Object... objects)
    {
        super(message);

        addObjects(objects);
    }

    public DebugRuntimeException(final String message, final Throwable cause, final Object... objects)
    {
        super(message, cause);

        if(cause instanceof IDebugException)
        {
            final IDebugException eeCause = (IDebugException)cause;
            logs.append(eeCause.getLogs());
            // Order is cause objects, then this call's: a cause holding [a] with arguments (b)
            // gives [a, b].
            this.objects.addAll(eeCause.getObjects());
        }

        addObjects(objects);
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.exception.IDebugException#isSendNow()
     */
    @Override
    public boolean isSendNow() {
        return sendNow;
    }

    public void setSendNow(final boolean sendNow) {
        this.sendNow = sendNow;
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.exception.IDebugException#getObjects()
     */
    @Override
    public List< Object > getObjects() {
        return objects;
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.exception.IDebugException#getLogs()
     */
    @Override
    public String getLogs() {
        return logs.toString();
    }

    /**
     * Adds the logs of the provided {@link IExceptionLogger}, ahead of those already held.
     */
    @Override
    public void addLogs(final IExceptionLogger logger) {
        this.logs.insert(0, logger.toString());
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.exception.IDebugException#addLogs(java.lang.String)
     */
    @Override
    public void addLogs(final String logs) {
        // Insertion at the front keeps the newest text first: "B" followed by addLogs("A") reads
        // "AB".
        this.logs.insert(0, logs);
    }

    @Override
    public void addObjects(final Object[] objects)
    {
        // Null or empty arrays are ignored, and a null element is kept as the string "null" rather
        // than dropped.
        if(objects != null && objects.length > 0)
        {
            for(final Object element : objects)
            {
                if(element != null)
                {
                    if(element instanceof Throwable)
                    {
                        // initCause fails with IllegalStateException if a cause is already set,
                        // for instance by a constructor that took one.
                        initCause((Throwable)element);
                    }
                    else
                    {
                        this.objects.add(element);
                    }
                }
                else
                {
                    this.objects.add("null");
                }
            }
        }
    }

    @Override
    public String getMessage()
    {
        // The objects are applied each time the message is read; with none, or a null list, the
        // plain message comes back.
        if(objects != null && !objects.isEmpty())
        {
            return Logger.processObjects(super.getMessage(), objects.toArray());
        }
        else
        {
            return super.getMessage();
        }
    }
}
