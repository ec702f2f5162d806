/*
 * Drives MigrationScheduler with a stub IMigrationService whose enabled flag and last attempt time
 * are test fields, and whose backup counts its calls. With a frequency of 3 and the test's times
 * in days, a last attempt 4 days ago leads to a backup only while enabled, and one 2 days ago
 * leads to none. The scheduler's delay is expected to be 5 minutes.
 */
package com.ixlatra.service.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.google.common.util.concurrent.AbstractIdleService;

public class MigrationSchedulerTest {

	private boolean enabled = true;
	private long lastAttemptMs;
	private int backups;

	/** The migration service is one of the authorized services the runtime starts. */
	private abstract static class MigrationServiceBase extends AbstractIdleService implements IMigrationService {
		protected void startUp() {
		}

		protected void shutDown() {
		}
	}

	private final IMigrationService service = new MigrationServiceBase() {
		public Status getStatus() {
			return Status.Stopped;
		}

		public boolean backup() {
			backups++;
			return true;
		}

		public boolean importSettings(String args) {
			return false;
		}

		// Against the day-based times below: 4 days since the last attempt is past 3, and 2 days
		// is not.
		public int getFrequency() {
			return 3;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public long getLastMigrationBackupAttemptMs() {
			return lastAttemptMs;
		}
	};

	@Test
	public void backsUpOnlyWhenEnabledAndTheFrequencyHasPassed() {
		MigrationScheduler scheduler = new MigrationScheduler(service);
		assertEquals(TimeUnit.MINUTES.toMillis(5), scheduler.getDelay());

		lastAttemptMs = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4);
		enabled = false;
		assertFalse(scheduler.performCheck());
		assertEquals(0, backups);

		enabled = true;
		assertTrue(scheduler.performCheck());
		assertEquals(1, backups);

		lastAttemptMs = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2);
		// Returns true although no backup runs, so the return value does not tell whether a backup
		// happened; only the counter does.
		assertTrue(scheduler.performCheck());
		assertEquals(1, backups);
	}
}
