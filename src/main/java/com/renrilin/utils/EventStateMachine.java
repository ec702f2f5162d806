/*
 * Rows are keyed first by event type and then by state. processEvents walks a chain of events: for
 * each one it looks up the row, runs the callback while the old state is still current, and then
 * sets the row's target state. Rows, state and the last event time are all guarded by the
 * machine's monitor, so registration and processing from different threads never overlap.
 */
package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * A state machine driven by events. Each registered row maps an (event, current state) pair to a callback and the
 * state to move to. processEvents runs the callback in the current state, then moves to the row's state; when the
 * callback returns a follow-up event, that event is processed next (in the new state). An event with no row for the
 * current state is logged and dropped, leaving the state as it is. Events are processed one at a time (the machine
 * is its own monitor; a callback may itself process events on the same thread).
 */
public class EventStateMachine<E extends Enum<E>, S extends Enum<S>> {

	private static final Logger log = LoggerFactory.getLogger(EventStateMachine.class);

	/** An event of the machine; subclasses carry the event's data. */
	public static class Event<E extends Enum<E>> {
		private final E type;

		public Event(E type) {
			this.type = type;
		}

		public E getType() {
			return type;
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "[" + type + "]";
		}
	}

	private static final class Transition<E extends Enum<E>, S> {
		private final Function<Event<E>, Optional<Event<E>>> callback;
		private final S nextState;

		Transition(Function<Event<E>, Optional<Event<E>>> callback, S nextState) {
			this.callback = callback;
			this.nextState = nextState;
		}
	}

	private final Map<E, Map<S, Transition<E, S>>> transitions = new HashMap<>();
	private S state;
	private long lastEventTime;

	public EventStateMachine(S initialState) {
		this.state = initialState;
		this.lastEventTime = Time.getNowInMillis();
	}

	public synchronized void registerTransitionCallback(E event, S fromState,
			Function<Event<E>, Optional<Event<E>>> callback, S toState) {
		// A second registration for the same event and state replaces the first one.
		transitions.computeIfAbsent(event, e -> new HashMap<>()).put(fromState, new Transition<>(callback, toState));
	}

	public synchronized void processEvents(Event<E> event) {
		// A null event gives an empty Optional, so the loop does nothing and lastEventTime is left
		// unchanged.
		Optional<Event<E>> next = Optional.ofNullable(event);
		while (next.isPresent()) {
			Event<E> current = next.get();
			// The time is set before the lookup, so an event with no row still counts as
			// processed.
			lastEventTime = Time.getNowInMillis();
			Map<S, Transition<E, S>> byState = transitions.get(current.getType());
			Transition<E, S> transition = byState == null ? null : byState.get(state);
			if (transition == null) {
				log.info("No transition for event={} in state={}; ignored", current, state);
				// Returning here also ends the chain; the state stays where the last row that
				// applied left it.
				return;
			}
			S from = state;
			// The callback runs before the state changes, so isInState called inside it sees the
			// from state; if the callback throws, the state is not changed.
			next = transition.callback.apply(current);
			state = transition.nextState;
			log.debug("event={}: {} -> {}", current, from, state);
		}
	}

	public synchronized boolean isInState(S expected) {
		// Identity comparison is exact for enum constants.
		return state == expected;
	}

	/** When the machine last processed an event (its creation time before any). */
	public synchronized long getLastEventTime() {
		return lastEventTime;
	}
}
