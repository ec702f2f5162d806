/*
 * Checked exception that carries extra objects and a text log alongside its message. Constructors
 * given an IDebugException cause inherit that cause's logs and objects. Varargs objects go through
 * addObjects, where a Throwable becomes the cause. getMessage applies the objects on every read,
 * and addLogs puts new text before older text.
 */
package com.renrilin.exception;

import com.renrilin.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class DebugException extends Exception implements IDebugException {

    private static final long serialVersionUID = 3516655987879304532L;
    protected List< Object > objects = new ArrayList< Object >();
    private final StringBuffer logs = new StringBuffer();
    private boolean sendNow;

    public DebugException() {
        super();
    }

    public DebugException(final Throwable t)
    {
        super(t);
    }

    public DebugException(final String message)
    {
        super(message);
    }

    public DebugException(final String message, final Throwable cause)
    {
        super(message, cause);
        if(cause instanceof IDebugException)
        {
            logs.append(((IDebugException)cause).getLogs());
            // Shares the cause's list instead of copying it, unlike the three-argument
            // constructor, so additions through either exception reach the same list.
            objects = ((IDebugException)cause).getObjects();
        }
    }

    public DebugException(final String message, final Object... objects)
    {
        super(message);

        addObjects(objects);
    }

    public DebugException(final String message, final Throwable cause, final Object... objects)
    {
        super(message, cause);

        if(cause instanceof IDebugException)
        {
            final IDebugException eeCause = (IDebugException)cause;
            logs.append(eeCause.getLogs());
            // Cause objects come first: a cause holding [a] and arguments (b, c) give [a, b, c].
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

    @Override
    public void addObjects(final Object[] objects)
    {
        // A null or empty array changes nothing, and a null element is stored as the string
        // "null", so each non-Throwable argument keeps one entry.
        if(objects != null && objects.length > 0)
        {
            for(final Object element : objects)
            {
                if(element != null)
                {
                    if(element instanceof Throwable)
                    {
                        // Throwable.initCause throws IllegalStateException when a cause is already
                        // set, as after any constructor that takes a cause or on a second
                        // Throwable in the same array.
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
        // Newer text goes first: holding "B", addLogs("A") leaves "AB".
        this.logs.insert(0, logs);
    }

    @Override
    public String getMessage()
    {
        // Formatting happens on each call, so objects added after construction still change the
        // result; a null or empty list returns the message unchanged.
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
