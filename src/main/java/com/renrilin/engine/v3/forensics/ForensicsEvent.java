/*
 * Holds one forensics observation of a file, with an origin enum telling scan from watcher; only
 * the count can change after construction, through addAndGetCount, which is how repeated events
 * are folded into one.
 */
package com.renrilin.engine.v3.forensics;

import com.renrilin.engine.v3.fileactivity.FileActivityEventType;

import java.util.Objects;

/**
 * One observation of activity on a file for forensics: when, what (created, modified, deleted...) and how it was
 * seen (by a scan or by the file watcher); count is how many such observations it stands for (repeated MODIFIED
 * events are merged into one with their counts added).
 */
public class ForensicsEvent {

	public enum FileActivityEventOrigin {
		SCAN, WATCH
	}

	private final long timestamp;
	private final FileActivityEventType eventType;
	private final FileActivityEventOrigin eventOrigin;
	private int count;

	/**
	 * A new observation stands for a single event, so its count starts at 1.
	 */
	public ForensicsEvent(long timestamp, FileActivityEventType eventType, FileActivityEventOrigin eventOrigin) {
		this(timestamp, eventType, eventOrigin, 1);
	}

	public ForensicsEvent(long timestamp, FileActivityEventType eventType, FileActivityEventOrigin eventOrigin, int count) {
		this.timestamp = timestamp;
		this.eventType = eventType;
		this.eventOrigin = eventOrigin;
		this.count = count;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public FileActivityEventType getEventType() {
		return eventType;
	}

	public FileActivityEventOrigin getEventOrigin() {
		return eventOrigin;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Adds delta to the count and returns the new total: a count of 3 with delta 2 becomes and
	 * returns 5.
	 */
	public int addAndGetCount(int delta) {
		count += delta;
		return count;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ForensicsEvent)) {
			return false;
		}
		ForensicsEvent other = (ForensicsEvent) o;
		// Count takes part in equality and hash, so two otherwise identical events differ if their
		// counts do, and addAndGetCount changes an event's hash.
		return timestamp == other.timestamp && eventType == other.eventType && eventOrigin == other.eventOrigin
				&& count == other.count;
	}

	@Override
	public int hashCode() {
		return Objects.hash(timestamp, eventType, eventOrigin, count);
	}

	@Override
	public String toString() {
		return "ForensicsEvent[" + eventType + " " + eventOrigin + " at " + timestamp + " x" + count + "]";
	}
}
