/*
 * Ordered list of MediaItemHolder entries plus an optional user data string. The constructor and
 * setItems copy the given list in, and getItems copies it out, so outside lists never share the
 * internal one.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class QueueState {
	private final List<MediaItemHolder> items = new ArrayList<MediaItemHolder>();
	private String userData;

	public QueueState() {
	}

	public QueueState(List<MediaItemHolder> items) {
		if (items != null) {
			this.items.addAll(items);
		}
	}

	/**
	 * Returns null rather than throwing for an index below 0 or at or past size.
	 */
	public MediaItemHolder getItem(int index) {
		if (index < 0 || index >= items.size()) {
			return null;
		}

		return items.get(index);
	}

	public List<MediaItemHolder> getItems() {
		List<MediaItemHolder> list = new ArrayList<MediaItemHolder>();
		list.addAll(items);
		return list;
	}

	public void setItems(List<MediaItemHolder> list) {
		items.clear();
		if (list != null) {
			items.addAll(list);
		}
	}

	public void clear() {
		items.clear();
	}
	
	public int size() {
		return items.size();
	}
	
	public String getUserData() {
		return userData;
	}
	
	public void setUserData(String data) {
		userData = data;
	}
}
