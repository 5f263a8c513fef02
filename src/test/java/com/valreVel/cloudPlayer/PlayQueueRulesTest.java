/*
 * Builds a fresh five-item ArrayPlayQueue of ids 10 to 14 before each test. It checks how insert,
 * addNext, move and remove shift the current position, which listener callbacks edits post, and
 * how shuffle and repeat change the position and advancing. It also checks that a saved queue
 * restores with its repeat mode, shuffle and order. Items come from IdDomain, so each item's id is
 * its queue id, and played() and assertOrder can read the order back as numbers. The listener
 * posts through a main-looper Handler, so events fills only after idle() runs the looper.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import android.net.Uri;

import unnamed.MediaDomain;
import unnamed.PlayableItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The queue rules (D2): positions after insert, move and remove; shuffle order; repeat; restart. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlayQueueRulesTest {
    /**
     * The domain passed with every id list; getItemsByDomain(DOMAIN) hands back those same Long
     * ids, which assertOrder relies on.
     */
    private static final Class<?> DOMAIN = IdDomain.class;
    /**
     * Each listener callback appends one string here; it is read only after idle(), since
     * callbacks are posted to the main looper.
     */
    private final List<String> events = new ArrayList<String>();
    private ArrayPlayQueue queue;

    @Before
    public void setUp() {
        // A new queue each test, so positions and modes never carry over; position starts at item
        // 10.
        queue = ArrayPlayQueue.fromCollection(ids(10, 11, 12, 13, 14), DOMAIN);
        queue.setContext(RuntimeEnvironment.getApplication());
        // Callbacks run on this Handler's looper, not inside the call that caused them.
        queue.setEventListener(new Handler(Looper.getMainLooper()), new PlayQueue.PlayQueueListener() {
            public void onStateChanged(int why, boolean play) { events.add("state " + why); }
            public void onQueueChanged() { events.add("changed"); }
            public void onQueueEmpty() { events.add("empty"); }
            public void onQueueFinished() { events.add("finished"); }
        });
    }

    @Test
    public void insertMoveAndRemoveKeepTheCurrentItem() {
        // Inserting at index 4 lands after the current index 2, so the position is untouched: 20
        // and 21 go before 14.
        queue.setPosition(2); // item 12
        queue.insert(4, ids(20, 21), DOMAIN);
        assertOrder(10, 11, 12, 13, 20, 21, 14);
        assertEquals(2, queue.getPosition());

        // With current index 2, 30 goes to index 3 and the position stays 2.
        queue.addNext(ids(30), DOMAIN); // right after the current item
        assertOrder(10, 11, 12, 30, 13, 20, 21, 14);
        assertEquals(2, queue.getPosition());

        // Taking 10 out from before the current item shifts 12 from index 2 to 1; 10 then lands at
        // index 6, after it.
        queue.move(0, 6); // from before the current item to after it
        assertOrder(11, 12, 30, 13, 20, 21, 10, 14);
        assertEquals(1, queue.getPosition());
        // Putting 14 in front of the current item pushes 12 from index 1 back to 2.
        queue.move(7, 0); // from after to before
        assertOrder(14, 11, 12, 30, 13, 20, 21, 10);
        assertEquals(2, queue.getPosition());
        // When the moved item is the current one, the position follows it to its new index 1.
        queue.move(2, 1); // the current item itself
        assertOrder(14, 12, 11, 30, 13, 20, 21, 10);
        assertEquals(1, queue.getPosition());

        // Removing index 0, before 12 at index 1, moves the position down to 0.
        queue.remove(0); // before the current item
        assertOrder(12, 11, 30, 13, 20, 21, 10);
        assertEquals(0, queue.getPosition());
        queue.remove(3); // after it
        assertOrder(12, 11, 30, 20, 21, 10);
        assertEquals(0, queue.getPosition());
        // getId returns the id as a string, hence the parse.
        assertEquals(12L, Long.parseLong(queue.getCurrentItem().getId()));
    }

    @Test
    public void editsTellTheListenerTheQueueChangedAndTheLastRemovalEmptiesIt() {
        // A plain append posts only the changed callback; events is cleared so the single-item
        // queue below is checked on its own.
        queue.append(ids(15), DOMAIN);
        idle();
        assertEquals(Arrays.asList("changed"), events);
        events.clear();

        ArrayPlayQueue one = ArrayPlayQueue.fromCollection(ids(1), DOMAIN);
        one.setContext(RuntimeEnvironment.getApplication());
        one.setEventListener(new Handler(Looper.getMainLooper()), new PlayQueue.PlayQueueListener() {
            public void onStateChanged(int why, boolean play) { events.add("state " + why); }
            public void onQueueChanged() { events.add("changed"); }
            public void onQueueEmpty() { events.add("empty"); }
            public void onQueueFinished() { events.add("finished"); }
        });
        // Removing the only item is expected to post empty before changed.
        one.remove(0);
        idle();
        assertEquals(0, one.size());
        assertEquals(Arrays.asList("empty", "changed"), events);
    }

    @Test
    public void removingTheLastCurrentItemStepsBack() {
        // The current item is the last one; removing it must leave the position on the new last
        // index 3, not past the end.
        queue.setPosition(4);
        queue.remove(4);
        assertEquals(3, queue.getPosition());
        assertOrder(10, 11, 12, 13);
    }

    @Test
    public void shuffleStartsWithTheCurrentItemAndVisitsEveryItemOnce() {
        queue.setPosition(3);
        // Returns true because the mode changed; position becomes 0 in shuffle order, and that
        // slot holds the item that was current (13).
        assertTrue(queue.setShuffleEnabled(true));
        assertTrue(queue.isShuffleEnabled());
        assertEquals(0, queue.getPosition());
        assertEquals(13L, played().get(0).longValue());
        assertEquals(new HashSet<Long>(ids(10, 11, 12, 13, 14)), new HashSet<Long>(played()));
        assertEquals(5, played().size());

        // switching off returns to the current item's own position
        queue.setPosition(2);
        // played() reads getItem in shuffle order, so this is the id at shuffled slot 2; ids 10 to
        // 14 sit at unshuffled indexes 0 to 4, so e.g. id 12 must come back as position 2.
        long current = played().get(2);
        assertTrue(queue.setShuffleEnabled(false));
        assertEquals(current - 10, queue.getPosition());
        // Already off, so no change is reported.
        assertFalse(queue.setShuffleEnabled(false));
    }

    @Test
    public void repeatAllWrapsAndNoRepeatStopsAtTheEnd() {
        queue.setPosition(4);
        // From the last index with repeat off, advancing fails, posts finished and leaves the
        // position on 4.
        assertFalse(queue.advance(2, true)); // repeat off: the end finishes the queue
        idle();
        assertTrue(events.contains("finished"));
        assertEquals(4, queue.getPosition());

        queue.setRepeatMode(2);
        // Mode 2 is expected to wrap from the last index 4 to 0.
        assertTrue(queue.advance(2, true));
        assertEquals(0, queue.getPosition());

        queue.setRepeatMode(3); // stored as repeat all
        assertEquals(2, queue.getRepeatMode());

        // At index 0 there is nothing before, so skipPrevious returns false.
        assertFalse(queue.skipPrevious()); // at the start
        queue.setPosition(1);
        assertTrue(queue.skipPrevious());
        assertEquals(0, queue.getPosition());
    }

    @Test
    public void queueRepeatAndShuffleAreKeptAcrossARestart() {
        Context context = RuntimeEnvironment.getApplication();
        queue.setPosition(2);
        queue.setRepeatMode(2);
        queue.setShuffleEnabled(true);
        List<Long> order = played();
        // saveToFile, restoreFromFile and deleteSavedQueue all act on the one saved queue for this
        // context.
        assertTrue(queue.saveToFile());

        ArrayPlayQueue restored = (ArrayPlayQueue) PlayQueue.restoreFromFile(context);
        restored.setContext(context);
        assertEquals(2, restored.getRepeatMode());
        assertTrue(restored.isShuffleEnabled());
        assertEquals(queue.getPosition(), restored.getPosition());
        // Comparing played order checks that the shuffle table itself survives, not just the flag.
        assertEquals(order, played(restored));
        assertTrue(PlayQueue.deleteSavedQueue(context));
        // After the delete, restoring yields null rather than an empty queue.
        assertEquals(null, PlayQueue.restoreFromFile(context));
    }

    @Test
    public void aShuffledMixedQueueGivesEachDomainItsOwnItems() {
        // 20 and 21 join at indexes 5 and 6 under a different domain class, so the queue holds two
        // domains.
        queue.append(ids(20, 21), OtherDomain.class);
        queue.setPosition(5); // item 20, of the other domain
        queue.setShuffleEnabled(true);
        // Compared as sets because shuffling changes order; each domain must still get exactly its
        // own ids.
        assertEquals(new HashSet<Object>(ids(10, 11, 12, 13, 14)), new HashSet<Object>(Arrays.asList(queue.getItemsByDomain(DOMAIN))));
        assertEquals(new HashSet<Object>(ids(20, 21)), new HashSet<Object>(Arrays.asList(queue.getItemsByDomain(OtherDomain.class))));
    }

    private List<Long> played() {
        return played(queue);
    }

    /** The ids in play order (through the shuffle table when on). */
    private static List<Long> played(ArrayPlayQueue q) {
        List<Long> order = new ArrayList<Long>();
        for (int i = 0; i < q.size(); i++) {
            // getItem follows the shuffle table when shuffle is on, so this is play order, not
            // insertion order.
            order.add(Long.valueOf(q.getItem(i).getId()));
        }
        return order;
    }

    /** Test fixture: a domain whose items carry their queue id. */
    public static class IdDomain extends MediaDomain {
        public IdDomain(Context context) {
            super(context);
        }

        @Override
        public PlayableItem createItem(Object id) {
            // The queue id becomes both the test: URI suffix and the item's id string, which
            // played() parses back.
            return new PlayableItem(Uri.parse("test:" + id), 0, String.valueOf(id), "audio/raw", null);
        }
    }

    /** Test fixture: a second domain, to mix two in one queue. */
    public static class OtherDomain extends IdDomain {
        /**
         * Only the distinct class matters: it makes the queue treat these items as a second
         * domain.
         */
        public OtherDomain(Context context) {
            super(context);
        }
    }

    private void assertOrder(long... expected) {
        // Reads only DOMAIN's ids, in queue order; the tests using this leave shuffle off.
        Object[] raw = queue.getItemsByDomain(DOMAIN);
        long[] actual = new long[raw.length];
        for (int i = 0; i < raw.length; i++) {
            // Each entry is the Long boxed by ids(), so the cast holds.
            actual[i] = (Long) raw[i];
        }
        assertArrayEquals(expected, actual);
    }

    private static List<Long> ids(long... values) {
        List<Long> list = new ArrayList<Long>();
        for (long v : values) {
            list.add(v);
        }
        return list;
    }

    private static void idle() {
        // Runs every task posted to the main looper, delivering queued listener callbacks into
        // events.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
