package com.ixlatra.common.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixlatra.service.model.ServiceModel;
import com.renrilin.event.Listener;
import com.renrilin.io.CopyJob;
import com.renrilin.queue.IJob;
import com.renrilin.queue.JobQueue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The service's copy queue (ServiceModel.getCopyQueue()) run by the file copier, as the backup controller listens to it.
 */
public class CopyQueueTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Listens as BackupController does (a JobQueue.Listener through a Listener). */
    public static class Events implements JobQueue.Listener {
        final List<String> seen = new CopyOnWriteArrayList<String>();

        public void handleEvent(JobQueue.JobStartedEvent event) {
            seen.add("started " + event.getJob().getId());
        }

        public void handleEvent(JobQueue.JobUpdateEvent event) {
        }

        public void handleEvent(JobQueue.JobStoppedEvent event) {
            IJob job = event.getJob();
            seen.add((job.isDone() ? "done " : "stopped ") + job.getId());
        }
    }

    @Test
    public void runsACopyJobKeepsItUntilCanceledAndAcrossARestart() throws Exception {
        File src = tmp.newFolder("manifest");
        byte[] data = new byte[200 * 1024];
        new java.util.Random(7).nextBytes(data);
        Files.write(new File(src, "fileManifest").toPath(), data);
        File dst = new File(tmp.getRoot(), "moved");
        File modelFile = new File(tmp.getRoot(), "service.model");

        ServiceModel model = ServiceModel.load(modelFile);
        JobQueue<CopyJob> queue = model.getCopyQueue();
        Events events = new Events();
        queue.addListeners(new Listener(events));
        FileCopierWorker copier = new FileCopierWorker(queue);
        copier.start();
        CopyJob job = new CopyJob(src.getPath(), dst.getPath(), CopyJob.Option.VERIFY);
        try {
            assertTrue(copier.add(job, false));
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            while (events.seen.size() < 2 && System.nanoTime() < end) {
                Thread.sleep(20);
            }
        } finally {
            copier.stop();
        }
        assertEquals(List.of("started " + job.getId(), "done " + job.getId()), events.seen);
        assertArrayEquals(data, Files.readAllBytes(new File(dst, "fileManifest").toPath()));

        // a done job stays in the queue (and its file) until it is canceled
        JobQueue<CopyJob> reloaded = ServiceModel.load(modelFile).getCopyQueue();
        assertEquals(job.getId(), reloaded.getJob(job.getId()).getId());
        // and is not run again after the restart
        Events again = new Events();
        reloaded.addListeners(new Listener(again));
        FileCopierWorker restarted = new FileCopierWorker(reloaded);
        restarted.start();
        Thread.sleep(500);
        restarted.stop();
        assertEquals(List.of(), again.seen);
        CopyJob canceled = reloaded.cancel(job.getId());
        assertTrue(canceled.isCanceled());
        assertNull(reloaded.cancel(job.getId()));
        assertEquals(0, ServiceModel.load(modelFile).getCopyQueue().list().size());
    }

    @Test
    public void aQueuedJobIsKeptAcrossARestartBeforeItRuns() throws Exception {
        File modelFile = new File(tmp.getRoot(), "service.model");
        CopyJob job = new CopyJob(tmp.newFolder("src").getPath(), new File(tmp.getRoot(), "dst").getPath());
        ServiceModel.load(modelFile).getCopyQueue().add(job); // no worker runs it, nothing else saves the queue
        assertEquals(job.getId(), ServiceModel.load(modelFile).getCopyQueue().getJob(job.getId()).getId());
    }
}
