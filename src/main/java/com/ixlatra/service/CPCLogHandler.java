/*
 * Forwards logged failures to the remote CPC peer as a java.util.logging Handler. publish first
 * runs isLoggable, which accepts only records that carry a throwable, are at or above the handler
 * level (WARNING by default) and pass any installed filter. It then requires a peer with a
 * connected CPC link before it wraps the record in a DebugException and sends it as a
 * CPCLogMessage. Records that cannot be sent are dropped, not queued, and send failures are
 * reported only to this class's own logger.
 */
package com.ixlatra.service;

import com.ixlatra.common.cpc.message.CPCLogMessage;
import com.renrilin.exception.DebugException;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.utils.LangUtils;

import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class CPCLogHandler extends Handler {

	/**
	 * Cached so isLoggable can treat a handler level of OFF as "send nothing", even for a record
	 * whose own level is OFF and would otherwise pass the numeric comparison.
	 */
	private static final int offValue = Level.OFF.intValue();

	/**
	 * Messages written here carry no throwable, so isLoggable rejects them and they are never
	 * forwarded back to the CPC.
	 */
	private static final Logger log = Logger.getLogger(CPCLogHandler.class.getName());

	private final CPService app;

	public CPCLogHandler(CPService app) {
		this.app = app;
		// With WARNING as the threshold, WARNING and SEVERE records are forwarded, while an INFO
		// record with an exception is not.
		this.setLevel(Level.WARNING);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.logging.Handler#close()
	 */
	@Override
	public void close() throws SecurityException {
		// Nothing is buffered, because each record is sent at once in publish, so there is nothing
		// to release.
		return;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.logging.Handler#flush()
	 */
	@Override
	public void flush() {
		return;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.logging.Handler#publish(java.util.logging.LogRecord)
	 */
	@Override
	public void publish(LogRecord record) {

		try {
			// Checked before any peer lookup so rejected records cost nothing more.
			if (!this.isLoggable(record)) {
				return;
			}

			if (this.app.getPeer() == null) {
				return;
			}
			RemotePeer cpc = this.app.getPeer().getCPC();
			// A disconnected or absent CPC link drops the record silently.
			if (cpc == null || !cpc.isConnected()) {
				return;
			}

			String message = record.getMessage();
			// getThrown() is non-null here because isLoggable rejects records without one, though
			// the throwable's own message may still be empty.
			if (!LangUtils.hasValue(message)) {
				message = record.getThrown().getMessage();
			}
			// The context array holds the computer, the license and the record's thread id
			// formatted as "Thread-<id>".
			final DebugException e = new DebugException("[Service] " + message, record.getThrown(), new Object[] { this.app.getMyComputer(), this.app.getModel().getLicense(),
					"Thread-" + record.getThreadID() });
			final CPCLogMessage request = new CPCLogMessage(message, record.getLevel(), e);
			cpc.sendMessage(request);

		} catch (PeerUnavailableException e) {
			// An unavailable peer is expected, so it is logged only at FINE.
			log.fine("Peer unavailable when sending error report to CPC.");
		} catch (Throwable e) {
			log.warning("Unable to send error report to CPC, " + e.getMessage());
			e.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.logging.Handler#isLoggable(java.util.logging.LogRecord)
	 */
	@Override
	public boolean isLoggable(LogRecord record) {
		// Only records with an attached throwable count as error reports.
		if (record.getThrown() == null) {
			return false;
		}

		final int levelValue = this.getLevel().intValue();
		// Example: a handler level of WARNING (900) rejects an INFO record (800), while a SEVERE
		// record (1000) passes to the filter check.
		if (record.getLevel().intValue() < levelValue || levelValue == offValue) {
			return false;
		}

		final Filter filter = this.getFilter();
		if (filter == null) {
			return true;
		}

		return filter.isLoggable(record);
	}

}
