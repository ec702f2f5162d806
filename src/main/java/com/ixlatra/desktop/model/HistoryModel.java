/*
 * Holds the history lines. setMessages keeps the given list itself, while getMessages returns a
 * copy taken under the lock.
 */
package com.ixlatra.desktop.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The service's history log, one entry a line, as the history panel shows it.
 */
public class HistoryModel extends Model {

	private List<String> messages = new ArrayList<String>();

	public synchronized void setMessages(List<String> messages) {
		this.messages = messages;
	}

	public synchronized List<String> getMessages() {
		return new ArrayList<String>(messages);
	}
}
