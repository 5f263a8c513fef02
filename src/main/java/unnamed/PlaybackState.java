/*
 * Mutable description of what to play: a queue, a start index and position, an auto-advance flag,
 * and loop and shuffle modes. ControllerState.applyPlaybackState reads every field to start
 * playback.
 */
package unnamed;

import java.util.ArrayList;

public class PlaybackState {
	private QueueState queue;
	private int index;
	private int position;
	private boolean autoAdvance;
	private SelectionMode loop;
	private ShuffleSetting shuffle;

	public PlaybackState() {
		queue = new QueueState(new ArrayList<MediaItemHolder>());
		index = -1;
		position = 0;
		autoAdvance = false;
		loop = SelectionMode.NONE;
		shuffle = ShuffleSetting.LINEAR;
	}

	public QueueState getQueue() {
		return queue;
	}

	public int getIndex() {
		return index;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Out-of-range indexes, including the default -1, give null because getItem checks its own
	 * bounds.
	 */
	public MediaItemHolder getCurrentItem() {
		return queue != null && queue.size() >= index ? queue.getItem(index)
				: null;
	}

	/**
	 * A null queue is replaced by an empty one, so getQueue never returns null after this.
	 */
	public void setQueue(QueueState info) {
		queue = info;

		if (queue == null) {
			queue = new QueueState(new ArrayList<MediaItemHolder>());
		}
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public boolean isAutoAdvance() {
		return autoAdvance;
	}

	public void setAutoAdvance(boolean autoAdvance) {
		this.autoAdvance = autoAdvance;
	}

	public SelectionMode getLoop() {
		return loop;
	}

	public void setLoop(SelectionMode loop) {
		this.loop = loop;
	}

	public ShuffleSetting getShuffle() {
		return shuffle;
	}

	public void setShuffle(ShuffleSetting shuffle) {
		this.shuffle = shuffle;
	}
}
