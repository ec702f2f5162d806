/*
 * Defines three form event kinds as subclasses of one event type, each carrying only its source,
 * and a listener contract with one handler per kind. Because handleEvent is overloaded, Java picks
 * the handler at compile time from the argument's declared type. getListener supplies the object
 * that delivers these events.
 */
package com.renrilin.swt.layout;

import com.renrilin.event.Event;
import com.renrilin.event.IListener;

/**
 * Events of a form: a field was changed, the form was submitted or cancelled. The source is the widget (or
 * component) the event is about.
 */
public class FormEvent extends Event {

	private static final long serialVersionUID = 1L;

	public FormEvent(Object source) {
		super(source);
	}

	public static class ModifyEvent extends FormEvent {
		private static final long serialVersionUID = 1L;

		public ModifyEvent(Object source) {
			super(source);
		}
	}

	public static class SubmitEvent extends FormEvent {
		private static final long serialVersionUID = 1L;

		public SubmitEvent(Object source) {
			super(source);
		}
	}

	public static class CancelEvent extends FormEvent {
		private static final long serialVersionUID = 1L;

		public CancelEvent(Object source) {
			super(source);
		}
	}

	public interface Listener {

		/**
		 * @return the listener that delivers the form events to this object
		 */
		IListener getListener();

		void handleEvent(SubmitEvent event);

		void handleEvent(ModifyEvent event);

		void handleEvent(CancelEvent event);
	}
}
