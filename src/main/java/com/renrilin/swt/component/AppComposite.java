/*
 * An SWT composite that keys its texts by an id, relays events through a Publisher, and can repeat
 * work on the display's timer. Listeners register for a set of event classes, and sendEvent hands
 * each event to the Publisher. The UIListener, created once on first request, instead routes
 * events to this composite's own handleEvent methods. createApp builds a shell on the default
 * display, and run drives its event loop until the shell closes. Periodic tasks reschedule
 * themselves through timerExec and stop once the composite is disposed.
 */
package com.renrilin.swt.component;

import com.renrilin.event.Event;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.Publisher;
import com.renrilin.i18n.Text;
import com.renrilin.swt.layout.GridLayoutBuilder;
import com.renrilin.swt.util.UIListener;
import com.renrilin.utils.LangUtils;

import java.lang.reflect.Constructor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * A composite with an id, text lookup by that id, and events: listeners added here receive what
 * {@link #sendEvent(IEvent)} sends, and {@link #getListener()} delivers events to this composite's own handleEvent
 * methods on the UI thread. {@link #createApp()} and {@link #run()} make it the content of an application window.
 */
public class AppComposite extends Composite {
	private static final Logger log = Logger.getLogger(AppComposite.class.getName());

	private final String id;
	private final Publisher publisher = new Publisher();
	/**
	 * Created on the first getListener call and reused after that, so every caller shares one
	 * UIListener.
	 */
	private IListener listener;

	/**
	 * @param id
	 *            the prefix of this composite's text keys; the class name when none is given
	 */
	public AppComposite(Composite parent, String id, int style) {
		super(parent, style);
		// When LangUtils.hasValue rejects the id, the runtime class's simple name is used instead,
		// so each subclass gets its own text key prefix.
		if (LangUtils.hasValue(id))
			this.id = id;
		else
			this.id = getClass().getSimpleName();
	}

	/**
	 * An application window (a shell on the default display) holding a new AppComposite with a one column grid.
	 * Show it with {@link #run()}.
	 */
	public static AppComposite createApp() {
		return createApp(null);
	}

	public static AppComposite createApp(String id) {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());
		AppComposite app = new AppComposite(shell, id, SWT.NONE);
		new GridLayoutBuilder(app);
		// The window title is the id, which is the class name when no id was given.
		shell.setText(app.getId());
		return app;
	}

	/**
	 * Opens the window and runs the event loop until the window is closed, then disposes the display.
	 */
	public void run() {
		Shell shell = getShell();
		Display display = shell.getDisplay();
		shell.open();
		// readAndDispatch returns false when nothing is queued, and sleep then waits for the next
		// event instead of spinning.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// The default display is disposed here, so no further SWT windows can be shown on it after
		// run returns.
		display.dispose();
	}

	public String getId() {
		return id;
	}

	/**
	 * Lays out the parent again, for when this composite's size changed.
	 */
	/**
	 * Lays out the controls again (after rows came or went); subclasses lay out their own forms.
	 */
	public void layoutControls() {
		// The first true flushes cached sizes and the second reaches every descendant, so nested
		// forms are measured again.
		layout(true, true);
	}

	public void layoutParent() {
		// Laying out from the parent makes this composite's own new size count.
		getParent().layout(true, true);
	}

	/**
	 * Looks up "&lt;id&gt;.key", falling back to the plain key when that is missing. A key starting with "!" is
	 * returned without it.
	 */
	public String getString(String key, Object... objects) {
		// A null or empty key comes back wrapped in ! so the gap is visible on screen. A null key,
		// for example, gives !null!.
		if (!LangUtils.hasValue(key))
			return "!" + key + "!";
		if (key.startsWith("!"))
			return key.substring(1);
		Text txt = Text.getInstance();
		String result = txt.getString(getId() + "." + key, objects);
		// A result wrapped in ! is treated as missing and looked up again without the id prefix.
		// For example, id Login and key title try Login.title first, then title.
		if (result.startsWith("!") && result.endsWith("!"))
			result = txt.getString(key, objects);
		return result;
	}

	/**
	 * @return the listener that delivers events to this composite's handleEvent methods on the UI thread
	 */
	public IListener getListener() {
		if (listener == null) {
			listener = new UIListener(this, this);
		}
		return listener;
	}

	/**
	 * The listeners receive every event this composite sends. Subclasses narrow this to their own events.
	 */
	public void addListeners(IListener... listeners) {
		for (IListener l : listeners) {
			addListener(l, IEvent.class);
		}
	}

	/**
	 * The listener receives the events a subclass names as its own (every event unless it narrows this).
	 */
	public void addListener(IListener l) {
		// An empty class array goes to the varargs overload, which widens it to IEvent.
		addListener(l, new Class<?>[0]);
	}

	/**
	 * The listener receives the events of the given classes; with none, every event.
	 */
	public void addListener(IListener l, Class<?>... eventClasses) {
		// An empty class list is replaced by IEvent, so every listener is registered for at least
		// one class.
		publisher.addListener(l, eventClasses.length > 0 ? eventClasses : new Class<?>[] { IEvent.class });
	}

	public void removeListener(IListener l) {
		publisher.removeListener(l);
	}

	/**
	 * Sends the event to the listeners added for its class.
	 */
	public void sendEvent(IEvent event) {
		publisher.send(event);
	}

	/**
	 * Every period, until this composite is disposed, creates an event of the given class with this composite as its
	 * source and hands it to this composite's own handleEvent method.
	 */
	public void scheduleEvent(Class<? extends IEvent> eventClass, long periodMillis) {
		// This needs a public one-argument constructor whose parameter type this composite is an
		// instance of. Without one, the method only logs and schedules nothing.
		final Constructor<?> constructor = findConstructor(eventClass);
		if (constructor == null) {
			log.warning("No constructor taking " + getClass().getName() + " in " + eventClass.getName());
			return;
		}
		schedule(new Runnable() {
			public void run() {
				try {
					// Each tick creates a new event and delivers it directly through the
					// UIListener, not through the Publisher, so listeners added here do not see
					// it.
					getListener().handleEvent((IEvent) constructor.newInstance(AppComposite.this));
				} catch (Exception e) {
					// A failing constructor or handler is only logged. The exception never reaches
					// the timer runnable, so the schedule carries on.
					log.log(Level.WARNING, "Unable to create " + constructor.getDeclaringClass().getName(), e);
				}
			}
		}, periodMillis);
	}

	/**
	 * Sends a {@link UIRefreshEvent} to {@link #handleEvent(UIRefreshEvent)} every period until this composite is
	 * disposed.
	 */
	public void scheduleRefresh(long periodMillis) {
		schedule(new Runnable() {
			public void run() {
				// This runs on the display thread through timerExec, so an override may touch
				// widgets directly.
				handleEvent(new UIRefreshEvent(AppComposite.this));
			}
		}, periodMillis);
	}

	/**
	 * Called every period after {@link #scheduleRefresh(long)}; override to refresh what is shown.
	 */
	public void handleEvent(UIRefreshEvent event) {
	}

	private Constructor<?> findConstructor(Class<?> eventClass) {
		for (Constructor<?> c : eventClass.getConstructors()) {
			Class<?>[] types = c.getParameterTypes();
			// isInstance accepts a parameter typed as this class, any superclass or an implemented
			// interface, for example Composite or Object. The first match in getConstructors order
			// wins.
			if (types.length == 1 && types[0].isInstance(this)) {
				return c;
			}
		}
		return null;
	}

	private void schedule(final Runnable task, final long periodMillis) {
		final Display display = getDisplay();
		// timerExec runs a task only once, so this runnable registers itself again after each run.
		// The next delay counts from the end of the task, so ticks drift by the task's running
		// time.
		display.timerExec((int) periodMillis, new Runnable() {
			public void run() {
				// This first check stops a timer that fires after disposal. The second check below
				// stops rescheduling when the task itself disposed the composite.
				if (isDisposed()) {
					return;
				}
				task.run();
				if (!isDisposed()) {
					display.timerExec((int) periodMillis, this);
				}
			}
		});
	}

	/**
	 * The periodic event of {@link #scheduleRefresh(long)}.
	 */
	public static class UIRefreshEvent extends Event {
		private static final long serialVersionUID = 1L;

		public UIRefreshEvent(Object source) {
			super(source);
		}
	}
}
