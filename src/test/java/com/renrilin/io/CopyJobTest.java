/*
 * Checks CopyJob's own state with no file I/O: the run, pause, cancel and stop flags; first-error
 * lookup across tasks; and a Java serialization round trip that keeps equality and task options
 * while the read copy still counts progress.
 */
package com.renrilin.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

import com.renrilin.io.CopyJob.CopyTask;
import com.renrilin.io.CopyJob.Option;

/**
 * What the job model itself does.
 */
public class CopyJobTest {

	@Test
	public void runsPausesAndCancels() {
		// The option list may repeat a value. VERIFY is passed twice here.
		CopyJob job = new CopyJob("/src/a", "/dst", Option.MOVE, Option.VERIFY, Option.VERIFY);
		assertFalse(job.isRunning());
		job.start();
		assertTrue(job.isRunning());
		job.setPaused(true);
		assertTrue(job.isPaused());
		job.setPaused(false);
		assertFalse(job.isPaused());

		job.cancel();
		assertTrue(job.isDone());
		assertTrue(job.isCanceled());
		assertFalse(job.isRunning());
		// Pausing a canceled job is ignored.
		job.setPaused(true);
		assertFalse("a canceled job is not paused", job.isPaused());

		// A canceled job can be started again. stop(false) leaves it neither done nor running,
		// unlike cancel.
		job.start();
		job.stop(false);
		assertFalse(job.isDone());
		assertFalse(job.isRunning());
	}

	@Test
	public void reportsTheFirstTaskError() {
		CopyJob job = new CopyJob("/src/a", "/dst/a");
		job.add("/src/b", "/dst/b");
		// Tasks are kept in the order added, with the constructor's task at index 0.
		job.add(new CopyTask("/src/c", "/dst/c"));
		assertEquals(CopyJob.Error.NONE, job.getFirstError());
		// The errors are set out of index order. getFirstError follows task order, so index 1's
		// VERIFY_FAILED wins over index 2's NO_FREE_SPACE.
		job.getTasks().get(2).setError(CopyJob.Error.NO_FREE_SPACE);
		job.getTasks().get(1).setError(CopyJob.Error.VERIFY_FAILED);
		assertTrue(job.isError());
		assertEquals(CopyJob.Error.VERIFY_FAILED, job.getFirstError());
	}

	@Test
	public void keepsItsTasksAndCountsProgressAfterSerialization() throws Exception {
		CopyJob job = new CopyJob("/src/a", "/dst/a", Option.CONFLICT_OVERWRITE);
		job.setTotalNumBytes(1000);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(job);
		}
		CopyJob read;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			read = (CopyJob) in.readObject();
		}
		assertEquals(job, read);
		assertTrue(read.getTasks().get(0).isOption(Option.CONFLICT_OVERWRITE));

		// Progress is counted on the deserialized copy after it starts.
		read.start();
		read.incrementCompletedNumBytes(400);
		read.incrementCompletedNumFiles(1);
		assertEquals(400, read.getCompletedNumBytes());
		assertEquals(1, read.getCompletedNumFiles());
	}
}
