/*
 * Runs copy jobs from a job queue through one FileCopier, and acts as that copier's watcher so its
 * progress comes back into the queue as update events. Jobs enter through add, which resets and
 * pre-calculates them before queuing, or through copy, which queues and then blocks until the
 * queue is done. start clears each queued job's move-revert tasks before starting, and stop saves
 * the queue after stopping.
 */
package com.ixlatra.common.io;

import com.renrilin.io.CopyJob;
import com.renrilin.io.FileCopier;
import com.renrilin.io.FileCopierFreeSpaceCalculator;
import com.renrilin.io.IFileCopierWatcher;
import com.renrilin.os.VolumeFreeSpaceCalculator;
import com.renrilin.queue.JobQueue;
import com.renrilin.queue.JobWorker;
import com.renrilin.utils.ThrottlerManager;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileCopierWorker extends JobWorker<CopyJob> implements IFileCopierWatcher {
    public static final Logger log = Logger.getLogger(FileCopierWorker.class.getName());

    private final FileCopier copier;

    public FileCopierWorker(JobQueue<CopyJob> queue) {
        // Defaults to measuring free space on the volume.
        this(queue, new VolumeFreeSpaceCalculator());
    }

    public FileCopierWorker(JobQueue<CopyJob> queue, FileCopierFreeSpaceCalculator spaceCalc) {
        super(FileCopier.class.getSimpleName(), queue);
        // Passing this registers the worker as the copier's watcher, so notify receives its
        // updates.
        this.copier = new FileCopier(spaceCalc, this);
    }

    public void setThrottlerInstance(ThrottlerManager.ThrottlerInstance throttlerInstance) {
        copier.setThrottlerInstance(throttlerInstance);
    }

    public long getBlockSize() {
        return copier.getBlockSize();
    }

    public void setBlockSize(long blockSize) {
        copier.setBlockSize(blockSize);
    }

    @Override
    public boolean processJob(CopyJob job) throws Throwable {
        return copier.copy(job);
    }

    @Override
    public void start() {
        start(true);
    }

    @Override
    public void start(boolean daemon) {
        List<CopyJob> list = queue.list();
        for (CopyJob ci : list) {
            ci.clearMoveRevertTasks();
        }
        // Clearing happens before the worker starts, so no queued job is processed with
        // move-revert tasks left from before.
        super.start(daemon, 1);
    }

    @Override
    public void stop() {
        super.stop();
        queue.save();
    }

    public void add(CopyJob job) {
        add(job, false);
    }

    /**
     * Returns true only when the job was queued; a canceled job is logged and left out.
     * Calculation failures are swallowed, and queuing happens in finally, so a job whose
     * calculation stopped or ran out of space is still added.
     */
    public boolean add(CopyJob job, boolean top) {
        boolean added = false;

        try {
            // clear the previous results before the job is (re)started
            job.reset();

            // update the file entries
            if (!job.isError()) {
                copier.calculate(job, true);
            }

        } catch (FileCopier.StoppedException se) {
            // stopped
        } catch (FileCopier.OutOfSpaceException ose) {
            // nothing to do
        } catch (Throwable t) {
            log.log(Level.WARNING, t.toString(), t);
        } finally {
            if (!job.isCanceled()) {
                if (top) {
                    queue.addTop(job);
                    added = true;
                } else {
                    queue.add(job);
                    added = true;
                }

                // Errored jobs are still queued, then finished at once.
                if (job.isError()) {
                    // finish the errored job right away
                    queue.finish(job, true);
                }
            } else {
                log.info("CANCELED " + job);
            }
        }

        return added;
    }

    public CopyJob copy(CopyJob job) {
        // Calls the two-argument start directly, so the override that clears move-revert tasks is
        // skipped here.
        start(true, 1);
        queue.add(job);
        try {
            // Waits for the whole queue, not only this job; on interrupt the job is returned as it
            // stands, so callers must inspect its state.
            queue.waitUntilCompleted();
        } catch (InterruptedException e) {
            log.warning("Interrupted while waiting for file copy operation. " + job.toString());
        }

        return job;
    }

    public void notify(CopyJob cj) {
        queue.send(new JobQueue.JobUpdateEvent(cj));
    }

    public void save() {
        queue.save();
    }

    @Override
    public boolean isInterrupted() {
        return super.isInterrupted();
    }
}
