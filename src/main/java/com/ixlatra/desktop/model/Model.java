/*
 * Base for desktop models that tell observers about changes. Observers register once each in a
 * synchronized list. notifyUpdate copies that list and, for each observer, finds its handler by
 * reflection: handleModelUpdate taking the model's exact runtime class, or else
 * modelUpdate(Model). The handler runs on the calling thread, or through asyncExec when the
 * observer is an SWT widget owned by another thread; disposed widgets are dropped. Handler errors
 * are logged, not thrown, so one failing observer does not stop the rest.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.desktop.interfaces.IModelObserver;
import com.renrilin.exception.DebugException;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Stopwatch;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Widget;

public class Model {

    /**
     * Shared by notifying threads and registering threads. Compound steps lock the list itself,
     * since the synchronized wrapper only guards single calls.
     */
    private final List<IModelObserver> observers = Collections.synchronizedList(new ArrayList<IModelObserver>());

    public void addObserver(IModelObserver o) {
        assert (o != (Object) this) : "Never observe oneself or you will never stop observing";

        // The check and the add run under one lock, so two threads cannot both add the same
        // observer.
        synchronized (observers) {
            if (!observers.contains(o)) {
                observers.add(o);
            }
        }
    }

    public void removeObserver(IModelObserver o) {
        observers.remove(o);
    }

    public void removeAllObservers() {
        observers.clear();
    }

    public boolean isObservers() {
        boolean exists = !observers.isEmpty();
        return exists;
    }

    public void notifyUpdate() {
        Logger log = Logger.getLogger(getClass().getName());
        if (log.isLoggable(Level.FINEST)) {
            log.finest("Model Changed - " + toString());
        }
        List<IModelObserver> list = null;
        // Notifies a copy, so observers can add or remove themselves during their callbacks
        // without upsetting the loop.
        synchronized (observers) {
            list = new ArrayList<IModelObserver>(observers);
        }
        for (IModelObserver observer : list) {
            modelUpdate(observer);
        }
    }

    private void modelUpdate(IModelObserver observer) {
        // Disposed widgets are removed the first time a notify reaches them. A widget owned by
        // another thread gets its callback queued on its display's thread, since SWT widgets may
        // only be touched from that thread.
        if (observer instanceof Widget) {
            Widget widget = (Widget) observer;
            if (widget.isDisposed()) {
                removeObserver(observer);
                return;
            } else if (widget.getDisplay().getThread() != Thread.currentThread()) {
                invoke(observer, true);
                return;
            }
        }
        invoke(observer, false);
    }

    private void invoke(final IModelObserver observer, boolean async) {
        final Logger log = Logger.getLogger(getClass().getName());
        // The stopwatch exists only when FINEST logging is on, and it is read only under the same
        // check. For queued calls the time also includes the wait in the queue.
        final Stopwatch sw = log.isLoggable(Level.FINEST) ? new Stopwatch() : null;

        // The handler is looked up again on every notify; with no handler the observer is skipped,
        // and the lookup has already logged why.
        final Method method = getMethod(observer);
        if (method == null) {
            return;
        }

        try {
            if (async) {
                final Widget widget = (Widget) observer;
                final Model self = this;
                widget.getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        // The widget may be disposed before the queued call runs, so it is checked
                        // again here.
                        if (!widget.isDisposed()) {
                            // Errors raised on the display thread cannot reach the outer catch, so
                            // they are caught and logged here.
                            try {
                                method.invoke(observer, self);
                                if (log.isLoggable(Level.FINEST)) {
                                    log.finest("  " + method.getName() + "(" + observer.getClass().getSimpleName()
                                            + ") in " + Formatter.getDurationString(sw.getElapsed()));
                                }
                            } catch (Throwable e) {
                                String msg = MessageFormat.format("Unable to invoke {0}, {1}", method, e);
                                DebugException de = new DebugException(msg, e);
                                log.log(Level.WARNING, de.toString(), de);
                            }
                        }
                    }
                });
            } else {
                method.invoke(observer, this);
                if (log.isLoggable(Level.FINEST)) {
                    log.finest("  " + method.getName() + "(" + observer.getClass().getSimpleName() + ") in "
                            + Formatter.getDurationString(sw.getElapsed()));
                }
            }
        } catch (Throwable e) {
            String msg = MessageFormat.format("Unable to invoke {0}, {1}", method, e);
            DebugException de = new DebugException(msg, e);
            log.log(Level.WARNING, de.toString(), de);
        }
    }

    private Method getMethod(IModelObserver observer) {
        final Logger log = Logger.getLogger(getClass().getName());
        Method method = null;
        try {
            try {
                // getMethod matches only public methods with the exact parameter type: a
                // ConfigModel update looks for handleModelUpdate(ConfigModel), and a handler
                // declared with a superclass parameter is not found.
                method = observer.getClass().getMethod("handleModelUpdate", new Class[] { getClass() });
                return method;
            } catch (NoSuchMethodException nsme) {
                // fall back to the generic modelUpdate method
                try {
                    // If neither method exists, a warning is logged and null is returned.
                    method = observer.getClass().getMethod("modelUpdate", new Class[] { Model.class });
                    return method;
                } catch (NoSuchMethodException nsme2) {
                    String msg = MessageFormat.format("Missing {0}.handleModelUpdate({1})", observer.getClass()
                            .getSimpleName(), getClass().getSimpleName());
                    DebugException de = new DebugException(msg);
                    log.log(Level.WARNING, de.toString(), de);
                }
            }
        } catch (Throwable e) {
            String msg = MessageFormat.format("Unable to invoke {0}, {1}", method, e);
            DebugException de = new DebugException(msg, e);
            log.log(Level.WARNING, de.toString(), de);
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // Subclasses override this text to add their fields.
        buffer.append(getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append(" ]");
        return buffer.toString();
    }

    /**
     * A model observing another model hears of its updates here; this one ignores them.
     */
    public void modelUpdate(Model model) {
    }

    /**
     * Logs this model at CONFIG.
     */
    public void log() {
        Logger.getLogger(getClass().getName()).config(toString());
    }
}
