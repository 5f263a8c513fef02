package com.qualcomm.qce.allplay.controllersdk;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Contains playlist data passed back from an AllPlay device.</p>
 * <p>Holds a sublist of media items, the index in the entire playlist where that sublist starts, and any error that occurred.</p>
 */
public class PlaylistData {

	/** List of media items contained within this particular playlist */
	public List<MediaItem> mediaItemList = new ArrayList<MediaItem>();

	/** This index in the entire playlist from where this media items list is a sublist */
	public int start = 0;

	/** Any error which occurred while retrieving this playlist data */
	public Error error = Error.NONE;


	/**
	 * Internal function to set the {@link #mediaItemList} list parameter
	 *
	 * @param items The list of media items to add to this playlist object
	 */
	void setMediaItemList(MediaItem[] items) {

		// A null array leaves the current list unchanged rather than clearing it.
		if (items == null) {
			return;
		}

		// Items are appended, so calling this twice accumulates both arrays; duplicates and null
		// elements are kept as given.
		for (int i = 0; i < items.length; ++i) {
			this.mediaItemList.add(items[i]);
		}
	}


	/**
	 * Internal function to set the {@link #error} parameter
	 *
	 * @param error The error which occurred while retrieving this playlist data
	 */
	void setError(Error error) {

		// No null check, so a null argument replaces the default NONE.
		this.error = error;
	}


	/**
	 * Internal function to set the {@link #start} parameter
	 *
	 * @param start This index in the entire playlist from where this media items list is a sublist
	 */
	void setStart(int start) {

		this.start = start;
	}
}
