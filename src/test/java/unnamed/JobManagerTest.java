/*
 * Tests a background job queue and a screen's coroutine scope. RecordingJob writes each run to a
 * shared log and keeps every state it is given, and Events keeps the listener's calls and opens a
 * latch once the queue reports empty. Each queue test adds jobs, waits on that latch, then checks
 * the log and states: two workers with one failing job, a delayed job, and removal by id while a
 * gated job holds the single worker. The last test launches a long coroutine from an activity and
 * checks that destroying the activity cancels it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * F4: the background job queue (JobManager.JobQueue, the one PodcastUpdateService feeds its feed
 * updates to): workers, listener events, delays, removal, and a job that fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JobManagerTest {

    /**
     * Job that can wait on a gate, then logs "run <id>" and can throw. The lists are copy-on-write
     * so the test thread can read entries added while jobs run.
     */
    static final class RecordingJob extends JobManager.Job {
        final long id;
        final List<String> log;
        final List<JobManager.Job.JobState> states = new CopyOnWriteArrayList<>();
        final CountDownLatch gate;
        final boolean fail;

        RecordingJob(long id, List<String> log, CountDownLatch gate, boolean fail) {
            this.id = id;
            this.log = log;
            this.gate = gate;
            this.fail = fail;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public long getCategory() {
            // Ids below 100 give category 1 and others give 2. Every id used here (1 to 4 and 7)
            // is below 100, so all these jobs share category 1.
            return id < 100 ? 1 : 2;
        }

        @Override
        public void onStateChanged(JobState oldState, JobState newState) {
            states.add(newState);
        }

        @Override
        public void execute() {
            try {
                // The wait is capped at 10 s and an interrupt is swallowed, so a gated job still
                // logs and ends. A null gate runs at once.
                if (gate != null) gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            log.add("run " + id);
            // The log entry is written before the throw, so a failing job still counts as run.
            if (fail) throw new IllegalStateException("job " + id + " fails");
        }
    }

    static final class Events implements JobManager.JobListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        final CountDownLatch empty;

        Events(int emptyCount) {
            // The latch opens after this many onQueueEmpty calls. Every test here passes 1.
            empty = new CountDownLatch(emptyCount);
        }

        @Override
        public void onJobStarted(JobManager.JobQueue jq, JobManager.Job job) {
            events.add("start " + job.getId());
        }

        @Override
        public void onJobFinished(JobManager.JobQueue jq, JobManager.Job job) {
            events.add("finish " + job.getId());
        }

        @Override
        public void onQueueEmpty(JobManager.JobQueue jq) {
            events.add("empty");
            empty.countDown();
        }

        @Override
        public void onQueueReset(JobManager.JobQueue jq) {
        }
    }

    @Test
    public void jobsRunOnWorkersOnceEachAndTheQueueReportsEmpty() throws Exception {
        List<String> log = new CopyOnWriteArrayList<>();
        Events events = new Events(1);
        JobManager.JobQueue queue = new JobManager.JobQueue(2, events, "test");
        List<RecordingJob> jobs = new ArrayList<>();
        // Ids 1 to 4, and only id 3 is built to fail.
        for (long id = 1; id <= 4; id++) jobs.add(new RecordingJob(id, log, null, id == 3));
        for (RecordingJob job : jobs) queue.addJob(job);

        assertTrue("queue never became empty", events.empty.await(10, TimeUnit.SECONDS));
        // a worker that has taken a job but not yet marked it running can let another report empty
        // early: wait for the last job as well
        for (int i = 0; i < 100 && (log.size() < 4 || !queue.isIdle()); i++) Thread.sleep(50);
        assertTrue(queue.isIdle());
        List<String> sorted = new ArrayList<>(log);
        // With two workers the runs can finish in any order, so the log is sorted before
        // comparing.
        Collections.sort(sorted);
        // the failing job 3 is logged and the others still run
        assertEquals(Arrays.asList("run 1", "run 2", "run 3", "run 4"), sorted);
        for (RecordingJob job : jobs) {
            // Job 3 throws but still goes PENDING, ACTIVE, FINISHED like the others.
            assertEquals(Arrays.asList(JobManager.Job.JobState.PENDING, JobManager.Job.JobState.ACTIVE, JobManager.Job.JobState.FINISHED), job.states);
            assertTrue(events.events.indexOf("start " + job.id) < events.events.indexOf("finish " + job.id));
        }
    }

    @Test
    public void aDelayedJobWaitsForItsTime() throws Exception {
        List<String> log = new CopyOnWriteArrayList<>();
        Events events = new Events(1);
        JobManager.JobQueue queue = new JobManager.JobQueue(1, events, "delayed");
        long added = System.currentTimeMillis();
        queue.addJob(new RecordingJob(7, log, null, false), 400);
        // A job that is waiting for its delay already makes the queue non-idle.
        assertFalse(queue.isIdle());
        Thread.sleep(150);
        // At 150 ms, well short of the 400 ms delay, nothing may have run yet.
        assertTrue(log.isEmpty());
        assertTrue(events.empty.await(10, TimeUnit.SECONDS));
        assertEquals(Collections.singletonList("run 7"), log);
        // Elapsed time is measured from before addJob, so the run came at least 400 ms after the
        // job was added.
        assertTrue(System.currentTimeMillis() - added >= 400);
    }

    @Test
    public void removingByIdDropsAPendingJobButMinusOneRemovesNothing() throws Exception {
        List<String> log = new CopyOnWriteArrayList<>();
        CountDownLatch gate = new CountDownLatch(1);
        Events events = new Events(1);
        JobManager.JobQueue queue = new JobManager.JobQueue(1, events, "remove");
        // With one worker, the gated job 1 holds it, so jobs 2 and 3 are still pending when the
        // removals happen.
        RecordingJob blocker = new RecordingJob(1, log, gate, false);
        RecordingJob waiting = new RecordingJob(2, log, null, false);
        RecordingJob removed = new RecordingJob(3, log, null, false);
        queue.addJob(blocker);
        queue.addJob(waiting);
        queue.addJob(removed);

        // No job has id -1, so this call must leave jobs 2 and 3 in place.
        queue.removeJobById(-1);
        queue.removeJobById(3);
        assertEquals(JobManager.Job.JobState.REMOVED, removed.states.get(removed.states.size() - 1));
        // Opening the gate lets job 1 finish and job 2 run. Job 3 is gone and must not appear in
        // the log.
        gate.countDown();
        assertTrue(events.empty.await(10, TimeUnit.SECONDS));
        List<String> sorted = new ArrayList<>(log);
        Collections.sort(sorted);
        assertEquals(Arrays.asList("run 1", "run 2"), sorted);
    }

    @Test
    @Config(application = com.valreVel.cloudPlayer.App.class)
    public void aScreensCoroutinesEndWithTheScreen() {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        org.robolectric.android.controller.ActivityController<com.valreVel.cloudPlayer.PlaylistsActivity> screen =
                org.robolectric.Robolectric.buildActivity(com.valreVel.cloudPlayer.PlaylistsActivity.class).setup();
        // work a JobActivity starts in its own scope, e.g. a long wait
        kotlinx.coroutines.Job work = kotlinx.coroutines.BuildersKt.launch(screen.get(), kotlin.coroutines.EmptyCoroutineContext.INSTANCE,
                kotlinx.coroutines.CoroutineStart.DEFAULT, (scope, cont) -> kotlinx.coroutines.DelayKt.delay(60000, cont));
        // Running the main looper starts the coroutine, which then sits in its delay and stays
        // active.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(work.isActive());
        // Destroying the activity ends its scope, which cancels the pending delay.
        screen.pause().stop().destroy();
        assertTrue(work.isCancelled());
    }
}
