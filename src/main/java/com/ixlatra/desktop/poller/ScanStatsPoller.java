/*
 * Requests scan stats at most once per period while running, and never again until received
 * reports the answer. go also clears the waiting flag, so a fresh run starts by asking.
 */
package com.ixlatra.desktop.poller;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.renrilin.watcher.ISystemCheck;

/**
 * While a scan runs (go to stop), asks the service every period for the scan stats, again only once the last answer
 * came (received).
 */
public class ScanStatsPoller implements ISystemCheck {

	private final Services services;
	private final long period;
	private volatile boolean running;
	private volatile boolean waiting;

	public ScanStatsPoller(Services services, DesktopProperties props) {
		this.services = services;
		this.period = props.getPollerPeriod(ScanStatsPoller.class.getName());
	}

	public void go() {
		waiting = false;
		running = true;
	}

	public void stop() {
		running = false;
	}

	public void received() {
		waiting = false;
	}

	public long getDelay() {
		return period;
	}

	public boolean performCheck() {
		if (running && !waiting && services != null && services.isConnected()) {
			// Set before the request so a check that comes before the answer skips asking.
			waiting = true;
			services.getScanStats();
		}
		return true;
	}
}
