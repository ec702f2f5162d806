package com.ixlatra.desktop.model;

/**
 * The desktop's models, one instance for the whole desktop.
 */
public class AppModel {

	private static AppModel instance;

	private boolean proClient;
	private boolean browserAvailable;

	public static synchronized AppModel getInstance() {
		if (instance == null) {
			instance = new AppModel();
		}
		return instance;
	}

	/**
	 * Whether the service runs for a channel partner (its status says so).
	 */
	public boolean isProClient() {
		return proClient;
	}

	public void setProClient(boolean proClient) {
		this.proClient = proClient;
	}

	/**
	 * Whether the desktop can show web pages (an SWT Browser could be made).
	 */
	public void setBrowserAvailable(boolean browserAvailable) {
		this.browserAvailable = browserAvailable;
	}
}
