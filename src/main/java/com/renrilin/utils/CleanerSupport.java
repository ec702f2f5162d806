/*
 * A single Cleaner thread, made once when the class loads, serves every registration.
 * registerCloseable pairs the object with a LeakWarning and wraps the registration. The returned
 * Cleanable first marks the warning closed and then cleans the registration, so the warning runs
 * but logs nothing. If the object becomes unreachable first, the cleaner runs the warning with
 * closed still false, and the warning logs the class name.
 */
package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.lang.ref.Cleaner;

/**
 * One shared {@link Cleaner} for the classes that hold native resources. Such a class registers itself when it has
 * made its resource and calls {@link Cleaner.Cleanable#clean()} on the registration at the end of its close(). The
 * registration holds nothing of the object, so it does not keep it reachable; when an object is collected without
 * having been closed, its native resource is lost, and the cleaner logs which class leaked it.
 */
public final class CleanerSupport {

	private static final Logger log = LoggerFactory.getLogger(CleanerSupport.class);

	private static final Cleaner CLEANER = Cleaner.create();

	private CleanerSupport() {
	}

	/**
	 * Registers the object with the shared cleaner. clean() on the returned registration ends it (the object was
	 * closed); it runs at most once.
	 */
	public static Cleaner.Cleanable registerCloseable(AutoCloseable closeable) {
		LeakWarning warning = new LeakWarning(closeable.getClass().getName());
		Cleaner.Cleanable registration = CLEANER.register(closeable, warning);
		return () -> {
			// The flag must be set before clean(), because clean() runs the warning on this thread
			// at once; in the other order every normal close would log a leak.
			warning.closed = true;
			registration.clean();
		};
	}

	private static class LeakWarning implements Runnable {

		private final String className;

		/**
		 * volatile because it is written on the closing thread and may be read on the cleaner's
		 * thread.
		 */
		private volatile boolean closed;

		LeakWarning(String className) {
			this.className = className;
		}

		@Override
		public void run() {
			if (!closed) {
				log.warn("An instance of {} was garbage collected without being closed; its native resources were not freed",
						className);
			}
		}
	}
}
