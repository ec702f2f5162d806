package com.ixlatra.desktop.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.SecureRestoreJob;

import java.util.List;

import org.junit.Test;

/**
 * The desktop's restore queue as the service sends it again and again: a job already shown keeps its model, which
 * shows the job as sent last.
 */
public class RestoreJobQueueModelTest {

	@Test
	public void aKnownJobSentAgainCanceledIsNoLongerActive() {
		final RestoreJobQueueModel queue = new RestoreJobQueueModel();
		queue.setJobs(List.of(new SecureRestoreJob(5L, 3, 42L, 7L)), null);
		final RestoreJobModel shown = queue.getJobs().get(0);
		assertTrue(shown.isActive());

		final RestoreJob canceled = new SecureRestoreJob(5L, 3, 42L, 7L);
		canceled.setCanceled(true);
		queue.setJobs(List.of(canceled), null);
		assertSame(shown, queue.getJobs().get(0));
		assertFalse(shown.isActive());
	}
}
