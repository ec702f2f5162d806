/*
 * Checks that the LevelDB-backed local storage keeps what it holds across a close and reopen of
 * the same database path. Each test points the common data folder property at a new temporary
 * folder before any store is built. The service test starts, writes, stops and starts again. The
 * queue test opens the raw store, offers events, closes it, then reopens it and rebuilds the queue
 * from what was stored.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.localstorage.LocalStorageService;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.transport.FileType;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The engine's backup local storage in LevelDB (the project's JNA binding): what the services keep survives a
 * restart, and a backup session's file activity queue gives its paths in order and keeps a path changed meanwhile.
 */
public class LocalStorageTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final BackupSessionId session = new BackupSessionId(PlanUid.of(7L), DestinationGuid.of(99L));

	@Before
	public void setUp() throws Exception {
		// Set in the @Before step so that it is in place before start or the store constructor
		// asks for the LevelDB path. The TemporaryFolder rule makes a new folder for every test.
		System.setProperty("c42.app.commonDataFolder", temp.newFolder("library").getPath());
	}

	@After
	public void tearDown() {
		// Cleared so the folder of a finished test does not leak into later tests in the same JVM.
		System.clearProperty("c42.app.commonDataFolder");
	}

	/**
	 * Each call builds a new service over a new store on the same path and blocks until it runs.
	 * Calling it again after a stop acts as a restart.
	 */
	private static LocalStorageService start() {
		LocalStorageService service = new LocalStorageService(new LevelDbLocalStorage(LevelDbLocalStorage.getLevelDbFilePath()));
		service.startAsync().awaitRunning();
		return service;
	}

	@Test
	public void destinationArchiveSizeSurvivesARestart() {
		LocalStorageService service = start();
		DestinationGuid destination = session.getDestinationGuid();
		// The put fails while the destination has no record yet. It needs the ensureExists call on
		// the next line first.
		assertFalse("unknown destination", service.destinationDataPutRemoteArchiveSize(destination, 5L));
		assertTrue(service.destinationDataEnsureExists(destination));
		// A newly created destination record holds no size, so the Optional is empty.
		assertTrue(service.destinationDataGetRemoteArchiveSize(destination).isEmpty());
		assertTrue(service.destinationDataPutRemoteArchiveSize(destination, 12345L));
		// awaitTerminated blocks until the service has stopped, so the second start reads back the
		// 12345 written here.
		service.stopAsync().awaitTerminated();

		service = start();
		assertEquals(Long.valueOf(12345L), service.destinationDataGetRemoteArchiveSize(destination).get());
		service.stopAsync().awaitTerminated();
	}

	@Test
	public void fileActivityQueueOrdersItsPathsAndKeepsAChangedOneForLater() throws Exception {
		File dir = temp.newFolder("dir");
		// The store is opened directly, without a service, so the test controls when it closes.
		LevelDbLocalStorage store = new LevelDbLocalStorage(LevelDbLocalStorage.getLevelDbFilePath());
		store.open();
		BackupSessionFileActivityQueue queue = queue(store);
		queue.offer(new FileActivityEvent("/big", FileType.FILE, 100L, 900L));
		queue.offer(new FileActivityEvent("/small", FileType.FILE, 100L, 10L));
		queue.offer(new FileActivityEvent(dir.getPath(), FileType.DIR, 100L, 4096L));
		// Closing here makes the queue built at the reopen come only from what the store kept.
		store.close();

		// rebuilt from the store: the directory first, then the smaller file
		store.open();
		queue = queue(store);
		assertEquals(3L, queue.currentQueueSize());
		assertEquals(dir.getPath(), queue.peek().getFilePath());
		// Removing with the lastMod the event was offered with (100) takes the entry out for good.
		queue.removeEntry(dir.getPath(), 100L);
		assertEquals("/small", queue.peek().getFilePath());
		queue.removeEntry("/small", 100L);
		// /big changed (lastMod 100) after the version processed (lastMod 50): it waits in the future queue
		assertEquals("/big", queue.peek().getFilePath());
		queue.removeEntry("/big", 50L);
		// Once nothing is left to process, peek gives the FinishedFilesEvent marker rather than
		// null.
		assertTrue(queue.peek() instanceof BackupSessionFileActivityQueue.FinishedFilesEvent);
		// Only /big is left, held in the second table, so the combined size is 1.
		assertEquals(1L, queue.combinedQueueSize());
		assertTrue("empty current queue: flipped", queue.flipOrFlushQueues());
		assertEquals("/big", queue.peek().getFilePath());
		store.close();
	}

	/**
	 * Both tables sit on the same metadata DB and the same session and differ only in the byte
	 * passed. The queue takes them in this order.
	 */
	private BackupSessionFileActivityQueue queue(LevelDbLocalStorage store) {
		return new BackupSessionFileActivityQueue(
				new BackupSessionFileActivityVirtualTable(store.getMetadataDB(), (byte) 14, session),
				new BackupSessionFileActivityVirtualTable(store.getMetadataDB(), (byte) 15, session));
	}
}
