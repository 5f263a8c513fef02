/*
 * Keeps a play queue of item ids drawn from several media domains, along with a RecyclerView
 * adapter that shows it. Ids sit in natural order in one list. A sorted map records where each run
 * of consecutive ids starts and which domain class name resolves that run, so a position's domain
 * is the entry at or below it. When shuffle is on, an index array maps each play slot to a natural
 * position, and the current position, getItem, remove and setPosition work in play slots. Items
 * are resolved lazily through one domain instance per class and cached by natural position. The
 * public structural changes keep ids, runs, cache and shuffle index aligned under the shared lock
 * before notifying adapters and the listener.
 */
package com.valreVel.cloudPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.providers.NGMediaStore;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import unnamed.MediaDomain;
import unnamed.PlayableItem;
import unnamed.ColorUtils;
import unnamed.IoUtils;
import unnamed.ThemeUtils;
import unnamed.TouchStateHolder;
import unnamed.DragStarter;
import androidx.core.view.MotionEventCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.ErrorReporter;

public class ArrayPlayQueue extends PlayQueue {
	private static final String TAG = "ArrayPlayQueue";

	/**
	 * Ids in natural (unshuffled) order; an index here is the natural position used as the key by
	 * the cache and the domain map.
	 */
	private ArrayList<Object> mItemIds = null;
	/**
	 * Resolved items keyed by natural position; filled by getItem, shifted whenever positions
	 * move, and not written by writeObject.
	 */
	private HashMap<Integer, PlayableItem> mItemCache = null;
	/**
	 * Null when shuffle is off; otherwise slot i plays natural position mShuffleIndex[i].
	 */
	private int[] mShuffleIndex = null;
	/**
	 * Index in play order: a shuffle slot while shuffling, else a natural position.
	 */
	private int mCurrentPos = 0;

	/**
	 * One domain instance per class name, created on first use by getDomain; not serialized.
	 */
	private HashMap<String, MediaDomain> mDomainMap = null;
	/**
	 * Run starts: key k gives the domain of positions k up to the next key. Example: {0:A, 3:B}
	 * means positions 0 to 2 use A and 3 onward use B; a position below the first key has no
	 * domain.
	 */
	private TreeMap<Integer, String> mItemDomainMap = null;

	/**
	 * Non-null only while a listener is attached; see setEventListener.
	 */
	private BroadcastReceiver mIntentReceiver = null;
	private HandlerThread mHandlerThread = null;
	private Handler mBackHandler = null;
	private Handler mMainHandler = null;

	private RecyclerView.Adapter mAdapter = null;
	/**
	 * Adapters are held weakly so one that is never released does not stay reachable through the
	 * queue; cleared references are pruned while notifying.
	 */
	private ArrayList<WeakReference<RecyclerView.Adapter>> mObservers = null;

	private static final long serialVersionUID = 0L;
	/**
	 * Writes, under the lock, the current position, the id count and ids, the domain run entries,
	 * then the shuffle length and values only if an index exists; readObject reads the same order.
	 */
	private void writeObject(ObjectOutputStream s) throws IOException {
		synchronized(mLock) {
			s.writeInt(mCurrentPos);

			int nItems = size();
			s.writeInt(nItems);
			for (int i = 0; i < nItems; ++i)
				s.writeObject(mItemIds.get(i));

			Set<Entry<Integer, String>> entries = mItemDomainMap.entrySet();
			s.writeInt(entries.size());
			for (Entry<Integer, String> i : entries) {
				s.writeInt(i.getKey().intValue());
				s.writeUTF(i.getValue());
			}

			if (mShuffleIndex != null) {
				int nShuffleIndex = mShuffleIndex.length;
				s.writeInt(nShuffleIndex);
				for (int i = 0; i < nShuffleIndex; ++i)
					s.writeInt(mShuffleIndex[i]);
			}
		}
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		// Deserialization does not run this class's constructors, so the collections must be
		// created here before ids and mappings are read back; domain instances and cached items
		// start empty and are rebuilt on demand.
		init();

		mCurrentPos = s.readInt();
		int nItems = s.readInt();
		for (int i = 0; i < nItems; ++i)
			mItemIds.add(s.readObject());

		int nMappings = s.readInt();
		for (int i = 0; i < nMappings; ++i) {
			int pos = s.readInt();
			String domain = s.readUTF();
			mItemDomainMap.put(pos, domain);
		}

		// FIXME: validate num of shuffle entries
		if (isShuffleEnabled()) {
			int nShuffleIndex = s.readInt();
			mShuffleIndex = new int[nShuffleIndex];
			for (int i = 0; i < nShuffleIndex; ++i)
				mShuffleIndex[i] = s.readInt();
		}
	}

	/**
	 * Shared by the constructors and readObject; the shuffle index stays null, meaning no shuffle.
	 */
	private void init() {
		mItemIds = new ArrayList<Object>();
		mDomainMap = new HashMap<String, MediaDomain>();
		mItemDomainMap = new TreeMap<Integer, String>();
		mItemCache = new HashMap<Integer, PlayableItem>();
	}

	public ArrayPlayQueue() {
		init();
	}

	public ArrayPlayQueue(Collection<? extends Object> itemIds, int position, Class domainClass) {
		this();
		mItemIds.addAll(itemIds);
		// All ids get a single domain run starting at 0; position is stored without a bounds
		// check.
		mItemDomainMap.put(0, domainClass.getName());
		mCurrentPos = position;
	}

	public ArrayPlayQueue(Collection<? extends Object> itemIds, Collection<PlayableItem> items, int position, Class domainClass) {
		this(itemIds, position, domainClass);

		// Items are cached by their order in the collection, so the first item is taken as the
		// resolved form of the first id, and so on.
		int pos = 0;
		for (PlayableItem item : items) {
			mItemCache.put(pos, item);
			pos++;
		}
	}

	public static ArrayPlayQueue fromCollection(Collection<? extends Object> ids, Class domain) {
		// Starting empty lets append create the first domain run at 0.
		ArrayPlayQueue playQueue = new ArrayPlayQueue();
		playQueue.append(ids, domain);
		return playQueue;
	}

	@Override
	public void setEventListener(Handler handler, PlayQueueListener listener) {
		synchronized(mLock) {
			super.setEventListener(handler, listener);

			if (mContext == null)
				throw new IllegalStateException("setContext must be called before getItem");

			LocalBroadcastManager bh = LocalBroadcastManager.getInstance(mContext);

			// A null listener tears down the receiver, the cached items and the worker thread, so
			// a later listener gets a fresh setup.
			if (listener == null) {
				if (mIntentReceiver != null) {
					bh.unregisterReceiver(mIntentReceiver);
					mIntentReceiver = null;
				}

				mItemCache.clear();

				if (mHandlerThread != null) {
					mHandlerThread.quit();
					mHandlerThread = null;
				}

				mBackHandler = null;
				mMainHandler = null;

				return;
			}

			// Each step runs once per attachment; further calls with a listener reuse the existing
			// receiver and thread.
			if (mIntentReceiver == null) {
				mIntentReceiver = new MediaDeletedReceiver();
				IntentFilter f = new IntentFilter();
				f.addAction("com.valreVel.action.MEDIA_DELETED");
				bh.registerReceiver(mIntentReceiver, f);
			}

			if (mHandlerThread == null) {
				mHandlerThread = new HandlerThread(TAG);
				mHandlerThread.start();
				mBackHandler = new Handler(mHandlerThread.getLooper());
				// new Handler() binds to the calling thread's looper, so that thread must have
				// one.
				mMainHandler = new Handler();
			}
		}
	}

	/**
	 * Adds an adapter once; registering the same adapter again is ignored, compared by identity.
	 */
	private void addObserver(RecyclerView.Adapter observer) {
		if (mObservers == null) {
			mObservers = new ArrayList<WeakReference<RecyclerView.Adapter>>();
		} else {
			for (WeakReference<RecyclerView.Adapter> wref : mObservers) {
				if (wref.get() == observer)
					return;
			}
		}

		mObservers.add(new WeakReference<RecyclerView.Adapter>(observer));
	}

	private void removeObserver(RecyclerView.Adapter observer) {
		if (mObservers == null)
			return;

		for (WeakReference<RecyclerView.Adapter> wref : mObservers) {
			if (wref.get() == observer) {
				// Returning right after the removal keeps the loop from continuing over the
				// modified list, which would throw ConcurrentModificationException.
				mObservers.remove(wref);
				return;
			}
		}
	}
		
	private void notifyObservers() {
		if (mObservers == null)
			return;

		// Iterates a copy so cleared references can be removed from mObservers inside the loop.
		for (WeakReference<RecyclerView.Adapter> wref : new ArrayList<>(mObservers)) {
			RecyclerView.Adapter observer = wref.get();
			if (observer != null) {
				observer.notifyDataSetChanged();
			} else {
				mObservers.remove(wref);
			}
		}
	}

	/**
	 * Sends a single move so adapters update one row rather than rebinding all; pruning works as
	 * in notifyObservers.
	 */
	private void notifyItemMoved(int from, int to) {
		if (mObservers == null)
			return;

		for (WeakReference<RecyclerView.Adapter> wref : new ArrayList<>(mObservers)) {
			RecyclerView.Adapter observer = wref.get();
			if (observer != null) {
				observer.notifyItemMoved(from, to);
			} else {
				mObservers.remove(wref);
			}
		}
	}

	public void append(Collection<? extends Object> itemIds, Class domainClass) {
		synchronized(mLock) {
			int pos = size();
			int itemsAdded = itemIds.size();

			// Domain of the current last item, or null for an empty queue, so a new run key is
			// added only when the appended domain differs. Example: {0:A} with 3 items, appending
			// 2 of B gives {0:A, 3:B}; appending A leaves the map as is.
			String mappedValue = floorValue(mItemDomainMap, pos);

			mItemIds.addAll(itemIds);

			if (mappedValue == null || !mappedValue.equals(domainClass.getName()))
				mItemDomainMap.put(pos, domainClass.getName());

			// While shuffling, appended ids join the play order unshuffled: slots from pos on map
			// to the same natural positions, so they play after all existing slots in arrival
			// order.
			if (mShuffleIndex != null) {
				int[] newShuffleIndex = new int[size()];

				for (int i = 0; i < mShuffleIndex.length; ++i)
					newShuffleIndex[i] = mShuffleIndex[i];
				for (int i = pos; i < pos + itemsAdded; ++i)
					newShuffleIndex[i] = i;

				mShuffleIndex = newShuffleIndex;
			}

			notifyObservers();
			notifyQueueChanged();
		}
	}

	private void insertItems(int pos, Collection<? extends Object> itemIds, String className) {
		synchronized(mLock) {
			// Domain of the item now at pos, which will follow the inserted block; a run must
			// cover pos, which is why empty queues go through append instead.
			String mappedValue = floorValue(mItemDomainMap, pos);

			if (mappedValue == null)
				throw new IllegalStateException("missing mapping");

			int itemsAdded = itemIds.size();

			mItemIds.addAll(pos, itemIds);

			// Keys up to and including pos keep their place; keys above pos shift up by the number
			// inserted.
			TreeMap<Integer, String> newDomainMap = new TreeMap<Integer, String>(mItemDomainMap.headMap(pos, true));

			// A different domain opens a run at pos and restores the old domain after the block.
			// Example: {0:A, 5:B}, inserting 2 of C at 3 gives {0:A, 3:C, 5:A, 7:B}.
			if (!mappedValue.equals(className)) {
				newDomainMap.put(Integer.valueOf(pos), className);
				newDomainMap.put(Integer.valueOf(pos + itemsAdded), mappedValue);
			}

			Entry<Integer, String> entry = mItemDomainMap.higherEntry(pos);
			while (entry != null) {
				Integer key = entry.getKey();
				newDomainMap.put(Integer.valueOf(key.intValue() + itemsAdded), entry.getValue());
				entry = mItemDomainMap.higherEntry(key);
			}

			mItemDomainMap = newDomainMap;

			// Walks downward so each cached item moves to its shifted key before that key is
			// overwritten; the inserted positions end up uncached.
			for (int i = size() - 1; i >= pos + itemsAdded; --i) {
				if (mItemCache.containsKey(i - itemsAdded)) {
					mItemCache.put(i, mItemCache.remove(i - itemsAdded));
				} else {
					mItemCache.remove(i);
				}
			}

			// Old slots from pos on shift right by itemsAdded, natural targets at or above pos
			// shift by the same amount, and the new ids fill slots pos onward, each pointing at
			// its own natural position.
			if (mShuffleIndex != null) {
				int[] newShuffleIndex = new int[size()];

				for (int i = 0; i < mShuffleIndex.length; ++i) {
					int pos2 = mShuffleIndex[i];
					if (pos2 >= pos) pos2 += itemsAdded;

					if (i < pos)
						newShuffleIndex[i] = pos2;
					else
						newShuffleIndex[i + itemsAdded] = pos2;
				}

				for (int i = pos; i < pos + itemsAdded; ++i)
					newShuffleIndex[i] = i;

				mShuffleIndex = newShuffleIndex;
			}
		}
	}

	public void insert(int pos, Collection<? extends Object> itemIds, Class domainClass) {
		synchronized(mLock) {
			int curSize = size();

			if (pos < 0 || pos > curSize)
				throw new ArrayIndexOutOfBoundsException(pos);

			// An empty queue has no run to extend and pos == size has no item to follow the block,
			// so both go through append, which creates or extends the run and notifies on its own.
			if (curSize == 0 || pos == curSize) {
				append(itemIds, domainClass);
			} else {
				insertItems(pos, itemIds, domainClass.getName());
				// Inserting at or before the current position pushes the current item forward:
				// current 4, inserting 2 at 4 gives 6, so the same item stays current.
				if (pos <= mCurrentPos)
					mCurrentPos += itemIds.size();
				notifyObservers();
				notifyQueueChanged();
			}
		}
	}

	public void addNext(Collection<? extends Object> itemIds, Class domainClass) {
		synchronized(mLock) {
			// Inserts right after the current position, or at 0 in an empty queue; since pos is
			// above the current index, insert leaves the current item in place.
			int pos = (size() == 0) ? 0 : mCurrentPos + 1;
			insert(pos, itemIds, domainClass);
		}
	}

	public Object[] getItemsByDomain(Class domainClass) {
		ArrayList<Object> itemIds = new ArrayList<Object>();
		String mappedValue, className = domainClass.getName();

		synchronized(mLock) {
			// Scans natural order, so while shuffling the result follows insertion order, not play
			// order; matching is by exact class name.
			for (int i = 0; i < size(); ++i) {
				mappedValue = floorValue(mItemDomainMap, Integer.valueOf(i));

				if (mappedValue == null)
					throw new IllegalStateException("missing mapping");

				if (mappedValue.equals(className))
					itemIds.add(mItemIds.get(i));
			}
		}

		return itemIds.toArray(new Object[itemIds.size()]);
	}

	/**
	 * Carries what removeEntry took out, so move can reinsert the id with its domain and reuse the
	 * resolved item.
	 */
	static class QueueEntry {
		public Object itemId;
		public String domain;
		public PlayableItem item;

		public QueueEntry(Object id, String className, PlayableItem item) {
			this.itemId = id;
			this.domain = className;
			this.item = item;
		}
	}

	private QueueEntry removeEntry(int pos) {
		synchronized(mLock) {
			Object id;
			String mappedValue;
			PlayableItem item;

			// pos arrives as a play slot. With shuffle on, the slot is dropped, natural targets
			// above the removed one shift down, and pos becomes the natural position. Example:
			// index [2,0,1], removing slot 0 gives [0,1] and natural position 2.
			if (mShuffleIndex != null) {
				int shuffledPos = mShuffleIndex[pos];

				int[] newShuffleIndex = new int[mShuffleIndex.length - 1];

				int sz = 0;
				for (int i = 0; i < mShuffleIndex.length; ++i) {
					if (i == pos) continue;

					int pos2 = mShuffleIndex[i];
					if (pos2 > shuffledPos) pos2--;
					newShuffleIndex[sz++] = pos2;
				}

				mShuffleIndex = newShuffleIndex;
				pos = shuffledPos;
			}

			TreeMap<Integer, String> newDomainMap;

			if (pos > 0) {
				newDomainMap = new TreeMap<Integer, String>(mItemDomainMap.headMap(pos));
			} else {
				newDomainMap = new TreeMap<Integer, String>();
			}

			// A run starting exactly at pos keeps its key only when the next item has the same
			// domain; otherwise the next key, shifted down below, takes pos. Example: {0:A, 3:B,
			// 4:C}, removing 3 gives {0:A, 3:C}.
			if ((pos + 1) < size()) {
				String mapped = mItemDomainMap.get(pos);
				String mapped2 = floorValue(mItemDomainMap, pos + 1);

				if (mapped != null && mapped.equals(mapped2))
					newDomainMap.put(Integer.valueOf(pos), mapped);
			}

			Entry<Integer, String> entry = mItemDomainMap.higherEntry(pos);

			while (entry != null) {
				Integer key = entry.getKey();
				newDomainMap.put(Integer.valueOf(key.intValue() - 1), entry.getValue());
				entry = mItemDomainMap.higherEntry(key);
			}

			// Read from the old map, so this is the removed item's own domain.
			mappedValue = floorValue(mItemDomainMap, pos);

			if (mappedValue == null)
				throw new IllegalStateException("missing mapping");

			mItemDomainMap = newDomainMap;

			id = mItemIds.remove(pos);

			if (id == null)
				throw new IllegalStateException("null itemId");

			item = mItemCache.remove(pos);

			// Cache entries above the removed position shift down by one to follow their ids.
			for (; pos < size(); pos++) {
				if (mItemCache.containsKey(pos + 1)) {
					mItemCache.put(pos, mItemCache.remove(pos + 1));
				} else {
					mItemCache.remove(pos);
				}
			}

			return new QueueEntry(id, mappedValue, item);
		}
	}

	public void remove(int pos) {
		boolean removingCurrent;

		synchronized(mLock) {
			if (pos < 0 || pos >= size())
				throw new ArrayIndexOutOfBoundsException(pos);

			removingCurrent = (mCurrentPos == pos);

			removeEntry(pos);

			// When the current item is removed, the following item becomes current. If the removed
			// item was last, the previous item becomes current. An empty queue reports that it
			// became empty instead of a state change.
			if (removingCurrent) {
				int nItems = size();
				if (nItems == 0) {
					notifyQueueEmpty();
				} else {
					if (mCurrentPos == nItems)
						mCurrentPos--;

					postStateChanged(4, false);
				}
			} else if (pos < mCurrentPos) {
				mCurrentPos--;
			}

			notifyObservers();
			notifyQueueChanged();
		}
	}

	public void move(int from, int to) {
		if (from == to)
			return;

		synchronized(mLock) {
			int nItems = size();

			if (from < 0 || from >= nItems)
				throw new ArrayIndexOutOfBoundsException(from);

			if (to < 0 || to >= nItems)
				throw new ArrayIndexOutOfBoundsException(to);

			// The id is taken out first and then put back at to in the shortened list, carrying
			// its cached item so it need not be resolved again.
			QueueEntry entry = removeEntry(from);
			insertItems(to, Arrays.asList(entry.itemId), entry.domain);

			if (entry.item != null)
				mItemCache.put(to, entry.item);

			// Keeps the same item current. Example: current 3, moving 5 to 1 makes it 4; moving 1
			// to 5 makes it 2.
			if (from == mCurrentPos) {
				mCurrentPos = to;
			} else if (from > mCurrentPos && to <= mCurrentPos) {
				mCurrentPos++;
			} else if (from < mCurrentPos && to >= mCurrentPos) {
				mCurrentPos--;
			}

			// Adapters get a single move instead of a full refresh; no playback state change is
			// posted for a move.
			notifyItemMoved(from, to);
			notifyQueueChanged();
		}
	}

	public int size() {
		synchronized(mLock) { return mItemIds.size(); }
	}

	public int getPosition() {
		synchronized(mLock) { return mCurrentPos; }
	}

	public boolean setPosition(int pos) {
		synchronized(mLock) {
			if (pos < 0 || pos >= size()) {
				throw new ArrayIndexOutOfBoundsException(pos);
			}

			if (pos == mCurrentPos)
				return false;

			// Reason 1 is used for one step back, 2 for one step forward, and 5 for any other
			// jump. These are the same codes skipPrevious and advance pass to postStateChanged.
			int reason = 5;
			if (pos == (mCurrentPos - 1))
				reason = 1;
			else if (pos == (mCurrentPos + 1))
				reason = 2;

			mCurrentPos = pos;
			postStateChanged(reason, true);
			notifyObservers();
		}

		return true;
	}

	/**
	 * Value of the greatest key at or below key, or null when the map is empty or every key is
	 * above it; positions find their domain run this way.
	 */
	private static <K,V> V floorValue(TreeMap<K,V> map, K key) {
		Entry<K,V> e = map.floorEntry(key);
		return (e == null) ? null : e.getValue();
	}

	private MediaDomain getDomain(int pos) {
		synchronized(mLock) {
			String className = floorValue(mItemDomainMap, Integer.valueOf(pos));

			if (className == null) {
				Log.e(TAG, "getMediaDomain: error getting mapped value for pos=" + pos);
				return null;
			}

			// Domain instances are created once per class name and shared by every run that uses
			// it.
			MediaDomain domain = mDomainMap.get(className);

			if (domain != null)
				return domain;

			try {
				// The first constructor returned by getConstructors must accept just a Context;
				// any failure is reported, logged and yields null, which makes getItem return
				// null.
				domain = (MediaDomain) Class.forName(className).getConstructors()[0].newInstance(mContext);
			} catch (Exception e) {
				try {
					ErrorReporter.report(e);
				} catch (Exception ignored) {}
				Log.e(TAG, "error loading MediaDomain class: " + className, e);
				return null;
			}

			if (domain == null) {
				Log.e(TAG, "getMediaDomain: newInstance failed");
			} else {
				mDomainMap.put(className, domain);
			}

			return domain;
		}
	}

	public PlayableItem getItem(int pos) {
		synchronized(mLock) {
			if (mContext == null)
				throw new IllegalStateException("setContext must be called before getItem");

			if (pos < 0 || pos >= size())
				throw new ArrayIndexOutOfBoundsException(pos);

			// Maps the slot to a natural position, then serves the cache or resolves the id
			// through its domain; only non-null results are cached, so a failed lookup is tried
			// again on the next call.
			if (mShuffleIndex != null)
				pos = mShuffleIndex[pos];

			PlayableItem item = mItemCache.get(pos);

			if (item == null) {
				MediaDomain domain = getDomain(pos);

				if (domain != null) {
					Object itemId = mItemIds.get(pos);
					item = domain.getItem(itemId);

					if (item != null) {
						mItemCache.put(Integer.valueOf(pos), item);
					}
				}
			}

			return item;
		}
	}

	/**
	 * Same slot mapping as getItem, but returns the raw id; the adapter uses it for stable ids.
	 */
	private Object getItemId2(int pos) {
		synchronized(mLock) {
			if (pos < 0 || pos >= size())
				throw new ArrayIndexOutOfBoundsException(pos);

			if (mShuffleIndex != null)
				pos = mShuffleIndex[pos];

			return mItemIds.get(pos);
		}
	}

	/**
	 * Never resolves through a domain, so binding can call it and leave loading to a worker
	 * thread; returns null for uncached items.
	 */
	public PlayableItem getCachedItem(int pos) {
		synchronized(mLock) {
			if (pos < 0 || pos >= size())
				throw new ArrayIndexOutOfBoundsException(pos);

			if (mShuffleIndex != null)
				pos = mShuffleIndex[pos];

			return mItemCache.get(pos);
		}
	}

	@Override
	public PlayableItem getCurrentItem() {
		PlayableItem item = null;

		synchronized(mLock) {
			// Resolves the current item and up to two on each side, filling the cache for nearby
			// rows. Example: current 0 in a 10-item queue loads 0, 1 and 2. Returns null for an
			// empty queue.
			for (int i = mCurrentPos - 2; i < Math.min(mCurrentPos + 3, size()); ++i) {
				if (i < 0) continue;

				PlayableItem i2 = getItem(i);
				if (i == mCurrentPos) item = i2;
			}
		}

		return item;
	}

	@Override
	public PlayableItem getNextItem() {
		synchronized(mLock) {
			// Null at the last position even when repeat would wrap to the first item.
			return ((mCurrentPos + 1) >= size()) ? null : getItem(mCurrentPos + 1);
		}
	}

	@Override
	public boolean setShuffleEnabled(boolean enabled) {
		synchronized(mLock) {
			// The queue changes only when the base call returns true.
			if (super.setShuffleEnabled(enabled)) {
				if (enabled) {
					mShuffleIndex = IoUtils.randomPermutation(size());

					// Swaps the current natural position into slot 0 so the playing item stays
					// current at position 0. Example: current 2, permutation [3,0,2,1] becomes
					// [2,0,3,1].
					for (int i = 0; i < mShuffleIndex.length; ++i) {
						if (mShuffleIndex[i] == mCurrentPos && i != 0) {
							int tmp = mShuffleIndex[0];
							mShuffleIndex[0] = mShuffleIndex[i];
							mShuffleIndex[i] = tmp;
							break;
						}
					}

					mCurrentPos = 0;
				} else if (mShuffleIndex != null) {
					// Converts the current slot back to its natural position so the same item
					// stays current.
					mCurrentPos = mShuffleIndex[mCurrentPos];
					mShuffleIndex = null;
				}

				notifyObservers();
				notifyQueueChanged();

				return true;
			}
		}

		return false;
	}

	/**
	 * Steps back one position when possible and reports reason 1.
	 */
	@Override
	public boolean skipPrevious() {
		synchronized(mLock) {
			// Stops at position 0 without wrapping, whatever the repeat mode.
			if (mCurrentPos > 0) {
				mCurrentPos--;
				postStateChanged(1, true);
				notifyObservers();
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean advance(int reason, boolean natural) {
		Log.d("ArrayPlayQueue", "next advancing=" + natural);

		synchronized(mLock) {
			if (mCurrentPos < (size() - 1)) {
				mCurrentPos++;
				// The second argument is the inverse of natural, as in the wrap branch below.
				postStateChanged(reason, natural ? false : true);
				notifyObservers();
				return true;
			}

			int repeatMode = getRepeatMode();

			// Repeat mode 2 wraps to the first slot and, while shuffling, draws a new play order;
			// the current item is not moved to slot 0 here.
			if (repeatMode == 2) {
				mCurrentPos = 0;
				// reshuffle
				if (isShuffleEnabled()) {
					mShuffleIndex = IoUtils.randomPermutation(size());
				}
				postStateChanged(reason, natural ? false : true);
				notifyObservers();
				return true;
			}

			// At the end without that repeat mode, only a natural advance reports that playback
			// stopped; false is returned either way.
			if (natural)
				notifyPlaybackStopped();

			return false;
		}
	}

	private void removeDeletedMedia(long[] mediaIds) {
		String className = NGMediaStore.Domain.class.getName();

		synchronized(mLock) {
			for (int i = 0; i < mediaIds.length; ++i) {
				// Boxed as a Long, so only ids stored as Long can match; an Integer with the same
				// value does not.
				Long idToBeRemoved = mediaIds[i];

				for (int j = 0; j < mItemIds.size(); ++j) {
					Object itemId = mItemIds.get(j);

					if (!idToBeRemoved.equals(itemId))
						continue;

					String domain = floorValue(mItemDomainMap, Integer.valueOf(j));

					// Only ids from the media-store domain are removed; equal ids from other
					// domains stay.
					if (!className.equals(domain))
						continue;

					// remove takes a play slot, so while shuffling the slot holding natural
					// position j is looked up.
					int pos = j;
					if (mShuffleIndex != null) {
						for (int k = 0; k < mShuffleIndex.length; ++k) {
							if (mShuffleIndex[k] == j) {
								pos = k;
								break;
							}
						}
					}

					remove(pos);
					// The list shifted down after the removal, so index j is visited again.
					j--;
				}
			}
		}
	}

	@Override
	public boolean canSkipNext() { return true; }
	@Override
	public boolean canSkipPrevious() { return true; }
	@Override
	public boolean hasPrevious() { return getPosition() > 0; }
	/**
	 * True at the last position when repeat mode 2 will wrap.
	 */
	@Override
	public boolean hasNext() { return getPosition() < size() - 1 || getRepeatMode() == 2; }
	@Override
	public boolean supportsRepeat() { return true; }
	@Override
	public boolean supportsShuffle() { return true; }

	class MediaDeletedReceiver extends BroadcastReceiver {
		private MediaDeletedReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores other actions and missing or empty id arrays.
			if ("com.valreVel.action.MEDIA_DELETED".equals(intent.getAction())) {
				long[] mediaIds = intent.getLongArrayExtra("MediaIds");

				if (mediaIds != null && mediaIds.length > 0)
					removeDeletedMedia(mediaIds);
			}
		}
	}
 
	/**
	 * Shows the queue in play order, binding cached items at once and loading the rest on its own
	 * worker thread before rebinding. Attach a queue with setPlayQueue and call release when done.
	 */
	public static class PlayQueueAdapter extends RecyclerView.Adapter<PlayQueueAdapter.QueueViewHolder> {
		private Context context = null;
		private String defaultArtist = null;

		private ArrayPlayQueue playQueue = null;

		private Handler mainHandler = null;
		private Handler backHandler = null;
		private HandlerThread backThread = null;

		private DragStarter dragStarter = null;

		public PlayQueueAdapter(Context c, DragStarter dragStarter) {
			context = c;
			this.dragStarter = dragStarter;

			// Each adapter owns a worker thread; mainHandler binds to the constructing thread,
			// where rebinding then runs.
			backThread = new HandlerThread(TAG);
			backThread.start();
			backHandler = new Handler(backThread.getLooper());
			mainHandler = new Handler();

			setHasStableIds(true);
		}

		/**
		 * Afterwards the queue no longer notifies this adapter, and onBindViewHolder stops posting
		 * loads because backHandler is null.
		 */
		public void release() {
			if (playQueue != null) {
				playQueue.removeObserver(this);
				playQueue = null;
			}

			backThread.quit();
			backThread = null;
			backHandler = null;
			mainHandler = null;
		}

		public ArrayPlayQueue getPlayQueue() {
			return playQueue;
		}

		public void setPlayQueue(ArrayPlayQueue queue) {
			// Moves observer registration from the old queue to the new one and refreshes every
			// row; passing the same queue does nothing.
			if (playQueue != queue) {
				if (playQueue != null)
					playQueue.removeObserver(this);

				playQueue = queue;

				if (playQueue != null)
					playQueue.addObserver(this);

				notifyDataSetChanged();
			}
		}

		static class QueueViewHolder extends RecyclerView.ViewHolder implements TouchStateHolder {
			/**
			 * Kept so onItemClear can restore the original background after the drag highlight.
			 */
			protected final Drawable background = itemView.getBackground();
			protected final ImageView dragHandle;
			protected final TextView title;
			protected final TextView artist;
			protected final ImageView menuButton;

			public QueueViewHolder(View itemView) {
				super(itemView);
				dragHandle = (ImageView) itemView.findViewById(R.id.dragHandle);
				title = (TextView) itemView.findViewById(R.id.line1);
				artist = (TextView) itemView.findViewById(R.id.line2);
				menuButton = (ImageView) itemView.findViewById(R.id.menuButton);
			}

			@Override
			public void onItemSelected() {
				int itemBackground = ThemeUtils.resolveColor(itemView.getContext(), R.attr.itemBackground, 0);
				// Darkens the themed background by 0.1, or uses a translucent black when the
				// attribute resolves to 0.
				int darkBackground = (itemBackground == 0) ? Color.argb(0x20, 0, 0, 0) : ColorUtils.darkenColor(itemBackground, 0.1f);
				itemView.setBackgroundColor(darkBackground);
			}

			@Override
			public void onItemClear() {
				itemView.setBackground(background);
			}
		}

		@Override
		public int getItemCount() {
			return (playQueue == null) ? 0 : playQueue.size();
		}

		@Override
		public long getItemId(int pos) {
			if (playQueue == null)
				throw new IllegalStateException("null playQueue");

			Object id = playQueue.getItemId2(pos);

			if (id == null)
				throw new IllegalStateException("null itemId");

			// Long ids are used directly; any other id falls back to its hashCode.
			return (id instanceof Long) ? ((Long)id).longValue() : id.hashCode();
		}

		@Override
		public QueueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			Context c = parent.getContext();
			View v = LayoutInflater.from(c).inflate(R.layout.view_dt_item_card_drag_handle, parent, false);
			final QueueViewHolder ih = new QueueViewHolder(v);

			ih.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The holder's position is read at click time, so it reflects moves since
					// binding.
					playQueue.setPosition(ih.getPosition());
				}
			});

			ih.dragHandle.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent me) {
					// Returning false lets the touch continue to other handlers after the drag
					// starts.
					if (MotionEventCompat.getActionMasked(me) == MotionEvent.ACTION_DOWN) {
						dragStarter.onStartDrag(ih);
					}

					return false;
				}
			});

			ih.menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Captured when the menu opens and used later by the remove action.
					final int pos = ih.getPosition();
					PopupMenu pm = new PopupMenu(v.getContext(), v);
					pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							switch (item.getItemId()) {
								case R.id.popup_remove:
									playQueue.remove(pos);
									return true;
								default:
									Log.d(TAG, "onMenuItemClick unhandled: " + item.getTitle());
									return false;
							}
						}
					});

					pm.inflate(R.menu.play_queue_context_menu);
					pm.show();
				}
			});

			return ih;
		}

		private boolean bindItem(QueueViewHolder ih, int pos) {
			// Level 1 on the drag handle drawable marks the current row.
			ih.dragHandle.setImageLevel((playQueue.getPosition() == pos) ? 1 : 0);

			// Only cached items are shown; when uncached, title and artist are set to null,
			// clearing text left on a recycled row.
			PlayableItem item = playQueue.getCachedItem(pos);
			String title = null, artist = null;

			if (item != null) {
				MediaMetadataCompat metadata = item.getMetadata();
				title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
				artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);

				// An empty artist falls back to the unknown-artist string, loaded once per
				// adapter.
				if (TextUtils.isEmpty(artist)) {
					if (defaultArtist == null)
						defaultArtist = context.getString(R.string.unknown_artist_name);
					artist = defaultArtist;
				}
			}

			ih.title.setText(title);
			ih.artist.setText(artist);
 
			return (item != null);
		}

		@Override
		public void onBindViewHolder(QueueViewHolder holder, int pos) {
			// On a cache miss the item is resolved on the worker thread, then bound again on the
			// main thread.
			if (!bindItem(holder, pos)) {
				if (backHandler == null)
					return;

				final QueueViewHolder ih = holder;
				final int position = pos;

				backHandler.post(new Runnable() {
					@Override
					public void run() {
						// Both position checks drop work for a holder recycled to another row in
						// the meantime.
						if (ih.getPosition() != position)
							return;

						// loads the item into the queue's cache
						playQueue.getItem(position);

						// The rebind reads the now cached item through getCachedItem; if it is
						// still missing, an error is logged.
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								if (ih.getPosition() != position)
									return;

								if (!bindItem(ih, position))
									Log.e(TAG, "bindVH failed pos=" + position);
							}});
					}});
			}
		}
	}

}
