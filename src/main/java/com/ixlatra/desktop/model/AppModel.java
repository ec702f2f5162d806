package com.ixlatra.desktop.model;

/**
 * The desktop's models, one instance for the whole desktop.
 */
public class AppModel {

	private static AppModel instance;

	private boolean proClient;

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
}
