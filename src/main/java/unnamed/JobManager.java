/*
 * Runs jobs on worker threads per named queue. Callers add Job objects to a JobQueue, which keeps
 * ready and delayed queues plus a list of running jobs, starts workers up to maxThreads, and
 * reports start, finish and empty events to an optional JobListener. Delayed jobs wait in
 * delayedQueue, with their due time in delayTimes, until one DelayChecker thread moves them to
 * readyQueue. Workers poll readyQueue and exit after keepAliveMs of idling once both queues are
 * empty. The shared queues and lists are changed under the JobQueue monitor.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class JobManager
{
    private static final String TAG = "JobQueue";

    public static class JobQueue {
        public final String name;

        /**
         * Upper bound used by addJobs when starting workers. Surplus workers are not stopped; they
         * exit on their own after idling.
         */
        final int maxThreads;

        LinkedBlockingQueue<Job> readyQueue = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<Job> delayedQueue = new LinkedBlockingQueue<>();
        ArrayList<Job> runningJobs = new ArrayList<>();
        ArrayList<WorkerThread> workers = new ArrayList<>();

        JobListener listener = null;
        /**
         * Due time in epoch milliseconds, keyed by job ID. Two delayed jobs with the same ID share
         * one entry, and the later add wins.
         */
        LongSparseArray<Long> delayTimes = new LongSparseArray<>();

        // idle time after which a worker thread checks whether it can exit
        long keepAliveMs = 30 * 1000;
        // cached for the single job case
        ArrayList<Job> singleJobList = new ArrayList<>(1);

        /**
         * singleJobList starts with one null slot, so addJob(Job, long) can overwrite index 0 with
         * set instead of building a new list on each call.
         */
        public JobQueue(int maxThreads, JobListener listener, String name) {
            super();

            // will be replaced
            singleJobList.add(null);

            this.name = name;
            this.maxThreads = maxThreads;
            this.listener = listener;
        }

        class WorkerThread extends Thread {
            public WorkerThread() {
                // Threads are numbered by the current worker count. Numbers can repeat once
                // earlier workers have exited.
                super(name + " - Thread " + workers.size());
            }

            @Override
            public void run() {
                while (true) {
                    Job currentJob = null;
                    try {
                        long timeout = keepAliveMs;
                        // An interrupt leaves currentJob null and is handled like a timeout.
                        currentJob = readyQueue.poll(timeout, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException ignored) {
                    }
                    if (currentJob == null) {
                        // bail if the queue is still empty
                        synchronized (JobQueue.this) {
                            // This exit check holds the same lock addJobs holds while counting
                            // workers. So a job added concurrently is either seen here or sees
                            // this worker still in workers. Pending delayed jobs keep the worker
                            // alive, since they reach readyQueue later.
                            if (readyQueue.isEmpty() && delayedQueue.isEmpty()) {
                                workers.remove(this);
                                Log.d(TAG, "FINISHING");
                                break;
                            }
                            Log.d(TAG, "TIMED OUT BUT TRY AGAIN");
                        }
                        continue;
                    }

                    synchronized (JobQueue.this) {
                        // ignore jobs that are in flight already
                        if (containsJob(currentJob.getId()))
                            continue;

                        // runningJobs is changed here under the same lock the other methods hold
                        // while iterating it.
                        runningJobs.add(currentJob);
                    }

                    // Execution and callbacks run outside the lock, so other threads can add or
                    // remove jobs meanwhile. A job removed while running is set to REMOVED but
                    // still completes and is then set to FINISHED.
                    currentJob.setState(Job.JobState.ACTIVE);

                    if (listener != null)
                        listener.onJobStarted(JobQueue.this, currentJob);

                    // do actual processing
                    try {
                        currentJob.execute();
                    } catch (Exception ex) {
                        Log.e(TAG, "handle error", ex);
                    } finally {
                        currentJob.setState(Job.JobState.FINISHED);

                        if (listener != null)
                            listener.onJobFinished(JobQueue.this, currentJob);

                        synchronized (JobQueue.this) {
                            runningJobs.remove(currentJob);

                            // anyone listening that we just emptied the queue?
                            if (isIdle() && listener != null)
                                listener.onQueueEmpty(JobQueue.this);
                        }
                    }
                }
            }
        }

        /**
         * Checks only runningJobs, not the ready or delayed queues.
         */
        public boolean containsJob(long jobId) {
            synchronized (this) {
                for (Job j: runningJobs) {
                    if (j.getId() == jobId)
                        return true;
                }
            }
            return false;
        }

        /**
         * -1 for jobId or category matches anything, so (-1, -1) removes every job. setState runs
         * while the queue lock is held, so a job's onStateChanged runs under that lock.
         */
        private void removeMatching(Iterator<Job> it, long jobId, long category) {
            while (it.hasNext()) {
                Job job = it.next();
                if (jobId != -1 && job.getId() != jobId)
                    continue;
                if (category != -1 && job.getCategory() != category)
                    continue;
                it.remove();
                job.setState(Job.JobState.REMOVED);
            }
        }

        // removes jobs matching jobId and category, -1 matches any
        public void removeJobs(long jobId, long category) {
            boolean empty;

            synchronized (this) {
                if (readyQueue.isEmpty() && runningJobs.isEmpty() && delayedQueue.isEmpty())
                    return;

                removeMatching(readyQueue.iterator(), jobId, category);
                // running jobs are only dropped from the list, not interrupted
                removeMatching(runningJobs.iterator(), jobId, category);
                removeMatching(delayedQueue.iterator(), jobId, category);

                empty = readyQueue.isEmpty() && runningJobs.isEmpty() && delayedQueue.isEmpty();
            }

            // onQueueEmpty is called after the lock is released, and only if something was queued
            // or running on entry.
            if (empty && listener != null) {
                listener.onQueueEmpty(this);
            }
        }

        /**
         * -1 is refused because removeJobs would treat it as a wildcard and remove everything.
         */
        public void removeJobById(long id) {
            if (id == -1)
                return;
            removeJobs(id, -1);
        }

        public boolean isIdle() {
            synchronized (this) {
                return readyQueue.isEmpty() && runningJobs.isEmpty() && delayedQueue.isEmpty();
            }
        }

        public synchronized void addJob(Job j) {
            addJob(j, 0);
        }

        /**
         * Synchronized so another thread cannot overwrite the shared singleJobList slot before
         * addJobs has iterated it.
         */
        public synchronized void addJob(Job j, long delay) {
            singleJobList.set(0, j);
            addJobs(singleJobList, delay);
        }

        /**
         * Each job goes to delayedQueue with its due time when delay > 0, otherwise to readyQueue,
         * and is set to PENDING. Workers are then topped up to min(maxThreads, queued jobs),
         * counting delayed ones. For example, maxThreads 3, 5 queued jobs and 1 worker start 2 new
         * workers.
         */
        public void addJobs(ArrayList<Job> jobs, long delay) {
            if (jobs == null)
                return;

            synchronized (this) {
                for (Job job : jobs) {
                    if (delay > 0) {
                        long now = System.currentTimeMillis();
                        long expiresAt = now + delay;

                        delayedQueue.add(job);
                        delayTimes.put(job.getId(), expiresAt);

                        // The first delayed job starts the checker. Later ones interrupt its sleep
                        // so it recomputes the wait for a possibly earlier due time. The checker
                        // clears delayChecker itself, under this lock, when delayedQueue empties.
                        if (delayChecker == null) {
                            delayChecker = new DelayChecker();
                            delayChecker.start();
                        } else {
                            delayChecker.interrupt();
                        }
                    } else {
                        readyQueue.add(job);
                    }

                    job.setState(Job.JobState.PENDING);

                    int needMoreWorkers = Math.min(maxThreads, readyQueue.size() + delayedQueue.size()) - workers.size();
                    if (needMoreWorkers < 0)
                        needMoreWorkers = 0;

                    for (int i=0; i<needMoreWorkers; i++) {
                        // spawn a new worker thread
                        WorkerThread newWorker = new WorkerThread();
                        workers.add(newWorker);
                        newWorker.start();
                    }
                }
            }
        }

        DelayChecker delayChecker = null;
        /**
         * Starts no workers itself; the workers counted when the jobs were added cannot exit while
         * delayedQueue is non-empty. nextCheck starts at 0, so the first pass scans without
         * sleeping.
         */
        class DelayChecker extends Thread {
            private DelayChecker() {}

            @Override
            public void run() {
                long nextCheck = 0;

                while (true) {
                    synchronized (JobQueue.this) {
                        if (delayedQueue.isEmpty()) {
                            delayChecker = null;
                            break;
                        }

                        Log.d(TAG, "Will check again in " + nextCheck);
                    }

                    // wait for the next job to become ready
                    if (nextCheck > 0) {
                        try {
                            Thread.sleep(nextCheck);
                        } catch (InterruptedException e) {
                            // a delayed job was added: check the due times again
                        }
                    }

                    synchronized (JobQueue.this) {
                        Iterator<Job> it = delayedQueue.iterator();
                        // nextCheck ends as the smallest remaining wait, or -1 when everything was
                        // moved. With due times now+500 and now+2000 it becomes 500. -1 skips the
                        // sleep, and the next pass finds the queue empty and ends the thread.
                        nextCheck = -1;

                        while (it.hasNext()) {
                            Job j = it.next();
                            long now = System.currentTimeMillis();

                            long expiresAt = delayTimes.get(j.getId());
                            if (expiresAt <= now) {
                                // ready
                                it.remove();
                                readyQueue.add(j);
                            } else {
                                // keep
                                long thisCheck = expiresAt - now;
                                if (thisCheck < 0)
                                    thisCheck = 0;
                                if (nextCheck < 0 || thisCheck < nextCheck)
                                    nextCheck = thisCheck;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Subclasses supply execute, which a worker runs outside the queue lock, and may override
     * onStateChanged, which receives the old and new state on every change. id and category are -1
     * unless set, and a job's ID is what the worker's in-flight check and removeJobs compare.
     */
    public static abstract class Job {
        public abstract void execute();

        protected Context context = null;

        private long id = -1;
        private long category = -1;
        private JobState state = JobState.NONE;

        public long getId() {
            return id;
        }

        public long getCategory() {
            return category;
        }

        /**
         * Private, but callable from JobQueue because both are nested in JobManager. Synchronized
         * on the job so each job's transitions are reported in order.
         */
        private synchronized void setState(JobState state) {
            JobState old = this.state;
            this.state = state;
            onStateChanged(old, state);
        }

        public void onStateChanged(JobState oldState, JobState newState) {}

        @Override
        public String toString() {
            return getClass().getSimpleName() + " {" +
                    "ID: " + getId() +
                    ", Category: " + getCategory() +
                    '}';
        }

        /**
         * NONE until added, PENDING once queued, ACTIVE while running, REMOVED when removeJobs
         * takes the job, and FINISHED after execute returns or throws.
         */
        public enum JobState {
            NONE, PENDING, ACTIVE, REMOVED, FINISHED
        }
    }

    /**
     * Callbacks run on worker threads, and onQueueEmpty can also run on a thread calling
     * removeJobs. A worker calls onQueueEmpty while holding the queue lock.
     */
    public interface JobListener {
        void onJobStarted(JobQueue jq, Job job);
        void onJobFinished(JobQueue jq, Job job);

        void onQueueEmpty(JobQueue jq);
        void onQueueReset(JobQueue jq);
    }
}
