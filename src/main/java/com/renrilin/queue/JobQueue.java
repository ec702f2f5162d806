package com.renrilin.queue;

import com.renrilin.event.Event;
import com.renrilin.event.IListener;
import com.renrilin.event.Publisher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The jobs a JobWorker runs, in order, kept in a file so that they go on after a restart: a job stays in the queue,
 * done or not, until it is canceled. The queue tells its listeners when a job starts, makes progress and stops.
 */
public class JobQueue<T extends IJob> extends Publisher {

    private static final Logger log = Logger.getLogger(JobQueue.class.getName());

    /**
     * What listens to a job queue's events (through a Listener).
     */
    public interface Listener {

        void handleEvent(JobStartedEvent event);

        void handleEvent(JobUpdateEvent event);

        void handleEvent(JobStoppedEvent event);
    }

    public static class JobEvent extends Event {

        private static final long serialVersionUID = 1L;

        public JobEvent(IJob job) {
            super(job);
        }

        public IJob getJob() {
            return (IJob) getSource();
        }
    }

    public static class JobStartedEvent extends JobEvent {
        private static final long serialVersionUID = 1L;

        public JobStartedEvent(IJob job) {
            super(job);
        }
    }

    public static class JobUpdateEvent extends JobEvent {
        private static final long serialVersionUID = 1L;

        public JobUpdateEvent(IJob job) {
            super(job);
        }
    }

    public static class JobStoppedEvent extends JobEvent {
        private static final long serialVersionUID = 1L;

        public JobStoppedEvent(IJob job) {
            super(job);
        }
    }

    private final File file;
    private final List<T> jobs = new ArrayList<T>();
    private final LinkedList<T> pending = new LinkedList<T>();
    private final List<T> running = new ArrayList<T>();

    /**
     * The queue of the jobs saved in the file (none when it is null or missing); those not done wait to run again.
     */
    @SuppressWarnings("unchecked")
    public JobQueue(File file) {
        this.file = file;
        if (file != null && file.isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                jobs.addAll((List<T>) in.readObject());
                jobs.stream().filter(job -> !job.isDone()).forEach(pending::add);
            } catch (Exception e) {
                log.log(Level.WARNING, "Unable to read the jobs from " + file + ", " + e, e);
            }
        }
    }

    /**
     * Listens to the start, progress and stop of the jobs.
     */
    public void addListeners(IListener listener) {
        addListener(listener, JobStartedEvent.class, JobUpdateEvent.class, JobStoppedEvent.class);
    }

    public void add(T job) {
        add(job, false);
    }

    /**
     * Puts the job before the others that wait.
     */
    public void addTop(T job) {
        add(job, true);
    }

    private synchronized void add(T job, boolean top) {
        jobs.remove(job);
        pending.remove(job);
        if (top) {
            jobs.add(0, job);
            pending.addFirst(job);
        } else {
            jobs.add(job);
            pending.addLast(job);
        }
        notifyAll();
        save();
    }

    /**
     * Every job of the queue, in order: waiting, running and done.
     */
    public synchronized List<T> list() {
        return new ArrayList<T>(jobs);
    }

    public synchronized T getJob(long id) {
        for (T job : jobs) {
            if (job.getId() == id) {
                return job;
            }
        }
        return null;
    }

    /**
     * Cancels the job and takes it out of the queue (a running job sees it is canceled and ends).
     *
     * @return the job, null when none has the id
     */
    public T cancel(long id) {
        final T job;
        synchronized (this) {
            job = getJob(id);
            if (job == null) {
                return null;
            }
            job.cancel();
            jobs.remove(job);
            pending.remove(job);
            notifyAll();
        }
        save();
        return job;
    }

    /**
     * The next job to run, started, waiting for one; null when the waiting thread is interrupted.
     */
    T next() {
        final T job;
        synchronized (this) {
            while (pending.isEmpty()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            job = pending.removeFirst();
            running.add(job);
            job.start();
        }
        send(new JobStartedEvent(job));
        return job;
    }

    /**
     * The job stopped running, done or not; a job that is not done and not canceled stays in the queue to run again
     * after a restart.
     */
    public void finish(T job, boolean done) {
        synchronized (this) {
            if (!job.isCanceled()) {
                job.stop(done);
            }
            running.remove(job);
            pending.remove(job);
            notifyAll();
        }
        save();
        send(new JobStoppedEvent(job));
    }

    /**
     * Waits until no job waits or runs.
     */
    public synchronized void waitUntilCompleted() throws InterruptedException {
        while (!pending.isEmpty() || !running.isEmpty()) {
            wait();
        }
    }

    /**
     * Writes the jobs to a new file that then replaces the queue's file.
     */
    public void save() {
        if (file == null) {
            return;
        }
        final List<T> copy = list();
        final File tmp = new File(file.getPath() + ".tmp");
        try {
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
                out.writeObject(copy);
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to save the jobs to " + file + ", " + e, e);
            tmp.delete();
        }
    }
}
