/*
 * Loads and caches images for the current display. getImage reads images/<name>.png through the
 * class loader, falls back to a blank 16x16 image when the resource is absent, and keeps the
 * result by name. The cache belongs to one display, and switching to another display or disposing
 * the current one empties it. The button skin builds on getImage; the inactive progress skin uses
 * system colors.
 */
package com.ixlatra.desktop.utils;

import com.renrilin.swt.component.ImageSkin;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * The images of the desktop, read from "images/&lt;name&gt;.png" on the class path and kept per display. An image
 * that is not there (the art is not shipped) is a blank 16x16 placeholder.
 */
public class CPImage {

	private static final Logger log = Logger.getLogger(CPImage.class.getName());

	private static final String FOLDER = "images/";

	private static final Map<String, Image> images = new HashMap<String, Image>();
	private static Display cachedOn;

	public static synchronized Image getImage(String name) {
		final Display display = Display.getCurrent();
		// Display.getCurrent() is null off a UI thread, so this method must run on one. A call on
		// a different display drops the images made for the previous one, so a cached image is
		// never handed to the wrong display.
		if (cachedOn != display) {
			images.clear();
			cachedOn = display;
			display.disposeExec(new Runnable() {
				public void run() {
					// Locks the class as getImage does, because the dispose hook runs outside that
					// synchronized method.
					synchronized (CPImage.class) {
						images.clear();
						cachedOn = null;
					}
				}
			});
		}
		Image image = images.get(name);
		if (image == null) {
			InputStream in = getResourceAsStream(FOLDER + name + ".png", false);
			if (in != null) {
				try {
					image = new Image(display, in);
				} finally {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			} else {
				// The blank image is cached too, so a missing name is looked up and logged only
				// once per display.
				log.fine("No image " + name + ", a blank one stands in");
				image = new Image(display, 16, 16);
			}
			images.put(name, image);
		}
		return image;
	}

	/**
	 * @param required
	 *            when true a missing resource is logged as a warning
	 */
	public static InputStream getResourceAsStream(String name, boolean required) {
		// The name is resolved from the class path root and takes no leading slash.
		InputStream in = CPImage.class.getClassLoader().getResourceAsStream(name);
		if (in == null && required) {
			log.warning("Missing resource " + name);
		}
		return in;
	}

	/**
	 * The skin of an image button: the image of the name.
	 */
	public static ImageSkin.ButtonSkin getButtonSkin(String name) {
		return new ImageSkin.ButtonSkin(getImage(name));
	}

	/**
	 * The skin of a progress bar; "progress_active" shows the done part in the selection color, "progress_inactive" in
	 * gray.
	 */
	public static ImageSkin.ProgressSkin getProgressSkin(String name) {
		if ("progress_inactive".equals(name)) {
			Display d = Display.getCurrent();
			return new ImageSkin.ProgressSkin(d.getSystemColor(org.eclipse.swt.SWT.COLOR_DARK_GRAY),
				d.getSystemColor(org.eclipse.swt.SWT.COLOR_WIDGET_NORMAL_SHADOW),
				d.getSystemColor(org.eclipse.swt.SWT.COLOR_GRAY));
		}
		return new ImageSkin.ProgressSkin();
	}
}
