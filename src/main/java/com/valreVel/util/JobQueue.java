/*
 * Runs Job objects on a bounded pool of worker threads, with an optional delayed start. enqueueAll
 * puts each job on readyQueue, or on delayedQueue with a due time in scheduledTimes, and starts
 * workers up to maxThreads; one DelayThread moves due jobs over to readyQueue. Workers poll
 * readyQueue, record the job in activeJobs, call run2 and report start, finish and empty-queue
 * events to the JobListener, exiting after a poll timeout once both queues are empty. The queues,
 * activeJobs, workers and delayThread are guarded by the WorkQueue's monitor. Jobs can be
 * cancelled by id, category or both, where -1 matches any value.
 */
package com.valreVel.util;

import android.content.Context;
import androidx.collection.LongSparseArray;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class JobQueue{
	
	/**
	 * onJobStarted and onJobFinished run on the worker thread that runs the job; onQueueEmpty runs
	 * either on a worker after a job finishes or on the thread that called cancel.
	 */
	static public interface JobListener {
		void onQueueEmpty(WorkQueue queue);

		void onJobStarted(WorkQueue queue, Job job);

		void onQueueBusy(WorkQueue queue);

		void onJobFinished(WorkQueue queue, Job job);
	}
	
	/**
	 * Subclasses put their work in run2. State goes NONE to PENDING on enqueue, then ACTIVE and
	 * FINISHED when a worker runs it, or REMOVED when cancelled.
	 */
	static public abstract class Job {
		protected Context context = null;
		private long id = -1;
		private long category = -1;

		public enum State {
			NONE, // initial state for a job, eligible for PENDING
			PENDING, // eligible for REMOVED
			ACTIVE,  // eligible for FINISHED
			REMOVED,
			FINISHED,
		};
		private State state = State.NONE;
		
		/**
		 * Synchronized on the job, and onStateChanged runs while that lock is held, so an override
		 * sees this job's transitions one at a time.
		 */
		synchronized private void setState(State newState) {
			State oldState = state;
			state = newState;
			onStateChanged(oldState, state);
		}

		public long getId() {
			return id;
		}
		public void onStateChanged(State oldState, State newState) {
		}

		public long getCategory() {
			return category;
		}
		
		abstract public void run2();

		public State getState() {
			return state;
		}

		public String toString() {
			return getClass().getSimpleName() + " {ID: " + getId() + ", Category: " + getCategory() + "}";
		}
	}

	public static class WorkQueue {
        public final String name;
		LinkedBlockingQueue<Job> readyQueue = new LinkedBlockingQueue<Job>();
		LinkedBlockingQueue<Job> delayedQueue = new LinkedBlockingQueue<Job>();
		ArrayList<Job> activeJobs = new ArrayList<Job>();
		ArrayList<WorkerThread> workers = new ArrayList<WorkQueue.WorkerThread>();
		JobListener listener = null;
		/**
		 * Due time in epoch milliseconds for each delayed job, keyed by job id; jobs sharing an id
		 * share one entry, so a later enqueue overwrites the earlier due time.
		 */
		LongSparseArray<Long> scheduledTimes = new LongSparseArray<Long>();
		/**
		 * Milliseconds an idle worker waits on readyQueue before checking whether it may exit.
		 */
		long pollTimeout = 30000;
		final int maxThreads;
		/**
		 * Reused one-element list that lets enqueueWithDelay go through enqueueAll; the
		 * initializer below gives it its single slot so set(0, ...) works, and it is only touched
		 * under the queue lock.
		 */
		ArrayList<Job> singleJobList = new ArrayList<Job>(1);
		{
			singleJobList.add(null);
		}

		public WorkQueue(int maxThreads, JobListener listener, String name) {
            this.name = name;
			this.maxThreads = maxThreads;
			this.listener = listener;
		}
		
		/**
		 * A filter of -1 matches anything, so (-1, -1) removes every job and (id, -1) filters by
		 * id alone. Removing a job from activeJobs does not stop a run2 already in progress; its
		 * worker still sets FINISHED afterwards.
		 */
		private void removeMatching(Iterator<Job> iterator, long id, long category) {
			while (iterator.hasNext()) {
				Job candidate = iterator.next();
				if ((id != -1) && candidate.getId() != id) {
					continue;
				}
				if ((category != -1) && candidate.getCategory() != category) {
					continue;
				}
				iterator.remove();
				candidate.setState(Job.State.REMOVED);
			}
		}

		public void cancelAll() {
			cancel(-1, -1);
		}

		/**
		 * The listener hears onQueueEmpty only when this call emptied the queue; if it was already
		 * empty on entry, or jobs remain, nothing is reported. The callback is made outside the
		 * lock.
		 */
		public void cancel(long id, long category) {
			synchronized (this) {
				if (readyQueue.isEmpty() && activeJobs.isEmpty() && delayedQueue.isEmpty()) {
					return;
				}
				removeMatching(readyQueue.iterator(), id, category);
				removeMatching(activeJobs.iterator(), id, category);				
				removeMatching(delayedQueue.iterator(), id, category);
				if (!readyQueue.isEmpty() || !activeJobs.isEmpty() || !delayedQueue.isEmpty()) {
					return;
				}
			}
			if (listener != null) {
				listener.onQueueEmpty(this);
			}
		}

		public synchronized void enqueue(Job job) {
			enqueueWithDelay(job, 0);
		}
		
		public synchronized void enqueueWithDelay(Job job, long delay) {
			singleJobList.set(0, job);
			enqueueAll(singleJobList, delay);
		}
		
		/**
		 * A delay of zero or less queues directly on readyQueue. Workers are topped up to
		 * min(maxThreads, ready + delayed): with maxThreads 4, one worker alive and three queued
		 * jobs, two new workers start. Delayed jobs count, so workers may sit polling until those
		 * jobs become due.
		 */
		public void enqueueAll(ArrayList<Job> jobs, long delay) {
			synchronized (this) {
				if (jobs == null) {
					return;
				}
				synchronized (this) {
					for (Job job: jobs) {
						if (delay > 0) {
							long t = System.currentTimeMillis() + delay;
							delayedQueue.add(job);
							scheduledTimes.put(job.getId(), t);
							// Start a delay thread if none exists, otherwise interrupt its sleep
							// so it recomputes the earliest due time including this job.
							if (delayThread == null) {
								delayThread = new DelayThread();
								delayThread.start();
							} else {
								delayThread.interrupt();
							}
						} else {
							readyQueue.add(job);
						}
						job.setState(Job.State.PENDING);
						int numJobs = Math.min(maxThreads, readyQueue.size() + delayedQueue.size());
						int workersNeeded = numJobs - workers.size();
						if (workersNeeded < 0) {
							workersNeeded = 0;
						}
						for (int i = 0; i < workersNeeded; i++) {
							WorkerThread worker = new WorkerThread();
							workers.add(worker);
							worker.start();
						}
					}
				}
			}
		}
		
		public boolean isRunning(long id) {
			boolean ret = false;
			synchronized (this) {
				for (Job job: activeJobs) {
					if (job.getId() == id) {
						ret = true;
						break;
					}
				}
			}
			return ret;
		}
		
		public boolean isEmpty() {
			synchronized (this) {
				return readyQueue.isEmpty() && activeJobs.isEmpty() && delayedQueue.isEmpty();
			}
		}
		
		public boolean isPending(long id) {
			synchronized (this) {
				for (Job job: readyQueue) {
					if ((job != null) && (job.getId() == id)) {
						return true;
					}
				}
				for (Job job: delayedQueue) {
					if ((job != null) && (job.getId() == id)) {
						return true;
					}
				}
			}
			return false;
		}

		public boolean contains(long id) {
			return isRunning(id) || isPending(id);
		}

		public void cancelJob(long id) {
			if (id != -1) {
				cancel(id, -1);
			}
		}
		
		public void cancelCategory(long category) {
			if (category != -1) {
				cancel(-1, category);
			}
		}

		private class WorkerThread extends Thread {
			public WorkerThread() {
				// Named from the worker count at creation, so numbers can repeat once earlier
				// workers have exited.
				super(name + " - Thread " + workers.size());
			}
			public void run() {
				while (true) {
					Job job = null;
					try {
						// make sure we block from querying the readyQueue
						job = readyQueue.poll(pollTimeout, TimeUnit.MILLISECONDS); 
					} catch (InterruptedException e) {
						// check the delayed queue
					}
					// A timeout or interrupt gives null. The exit check and removal from workers
					// happen under the lock, so enqueueAll, which counts workers under the same
					// lock, sees this worker gone before starting replacements.
					if (job == null) {
						synchronized (WorkQueue.this) {
							if (readyQueue.isEmpty() && delayedQueue.isEmpty()) {
								workers.remove(this);
								Log.d ("JobQueue", "FINISHING");
								return;							
							} else {
								Log.d ("JobQueue", "TIMED OUT BUT TRY AGAIN");
								continue;
							}
						}
					}
					// A job whose id is already active is dropped, not re-queued. The check and the
					// add share the lock the other methods hold while iterating activeJobs.
					synchronized (WorkQueue.this) {
						if (isRunning(job.getId())) {
							continue;
						}
						activeJobs.add(job);
					}
					// State changes, listener calls and run2 happen outside the queue lock, so a
					// long job does not block enqueue, cancel or other workers.
					job.setState(Job.State.ACTIVE);
					if (listener != null) {
						listener.onJobStarted(WorkQueue.this, job);
					}
					try {
						job.run2();
					} catch (Exception e) {
						Log.e("JobQueue", "handle error", e);
					} finally {
						job.setState(Job.State.FINISHED);
						if (listener != null) {
							listener.onJobFinished(WorkQueue.this, job);
						}
						synchronized (WorkQueue.this) {
							activeJobs.remove(job);
							// isEmpty re-enters the same monitor, which Java allows, so this
							// onQueueEmpty call is made while holding the queue lock.
							if (isEmpty() && (listener != null)) {
								listener.onQueueEmpty(WorkQueue.this);
							}
						}
					}
				}
			}
		}
		/**
		 * Null whenever no delay thread is running; read and written only under the WorkQueue
		 * lock.
		 */
		DelayThread delayThread = null;
		
		/**
		 * Sleeps until the earliest due time, or until enqueueAll interrupts it for a new delayed
		 * job, then moves due jobs to readyQueue. It clears
		 * delayThread and exits when delayedQueue is empty, so the next delayed enqueue starts a
		 * fresh thread. Example: jobs due in 500 ms and 2000 ms give a 500 ms sleep.
		 */
		private class DelayThread extends Thread {
			public void run() {
				// Starting at 0 makes the first pass check due times without sleeping.
				long waitTime = 0;
				while (true) {
					synchronized (WorkQueue.this) {
						if (delayedQueue.isEmpty()) {
							delayThread = null;
							return;
						}
						Log.d ("JobQueue", "Will check again in " + waitTime);
					}
					if (waitTime > 0) {
						try {
							Thread.sleep(waitTime);
						} catch (InterruptedException e) {
							// a delayed job was added: check the due times again
						}
					}
					synchronized (WorkQueue.this) {
						// -1 means no job still waiting has been seen; each job not yet due lowers
						// it to its remaining time, and the loop above sleeps that long.
						waitTime = -1;
						Iterator<Job> iterator = delayedQueue.iterator();
						while (iterator.hasNext()) {
							Job job = iterator.next();
							long t = System.currentTimeMillis();
							long scheduledTime = scheduledTimes.get(job.getId());
							if (scheduledTime <= t) {
								iterator.remove();
								readyQueue.add(job);
							} else {
								long waitTime2 = scheduledTime - t;
								if (waitTime2 < 0) {
									waitTime2 = 0;
								}

								if (waitTime < 0 || waitTime2 < waitTime) {
									waitTime = waitTime2;
								}
							}
						}
					}
				}
			}
		}
	}
}
