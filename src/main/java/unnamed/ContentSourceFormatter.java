/*
 * Translates between the AllPlay controller SDK's enums and lists and the app's SelectionMode,
 * ShuffleSetting, PlayerStatus, ErrorType, QueueState and MediaItemHolder types, using static
 * methods that share no state. Each enum conversion logs and returns a fixed default when no case
 * matches, and the list conversions skip null entries. reportError sends a failed SDK result to
 * the ControllerState that AllPlayController's getVolumeControl returns. format turns input source
 * names into localized labels.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.qualcomm.qce.allplay.controllersdk.Error;
import com.qualcomm.qce.allplay.controllersdk.LoopMode;
import com.qualcomm.qce.allplay.controllersdk.MediaItem;
import com.qualcomm.qce.allplay.controllersdk.PlayerState;
import com.qualcomm.qce.allplay.controllersdk.Playlist;
import com.qualcomm.qce.allplay.controllersdk.ShuffleMode;

import java.util.ArrayList;
import java.util.List;

// Conversions between the AllPlay SDK types and the local ones
class ContentSourceFormatter {

	/**
	 * Error.NONE is dropped so only real failures reach the listener, and a null controller state
	 * means the error is discarded.
	 */
	static void reportError(Error error) {
		ControllerState player = AllPlayController.getInstance()
				.getVolumeControl();
		if (player != null && error != Error.NONE) {
			player.notifyRequestError(toErrorType(error));
		}
	}

	static SelectionMode toSelectionMode(LoopMode loopMode) {
		switch (loopMode) {
		case ONE:
			return SelectionMode.ONE;
		case NONE:
			return SelectionMode.NONE;
		case ALL:
			return SelectionMode.ALL;
		}

		// Reached only when no case returns, so callers get NONE instead of null.
		Log.e("AllPlayUtils",
				"fromPlayToLoopMode() Unknown loopMode, using NONE");
		return SelectionMode.NONE;
	}

	static LoopMode toLoopMode(SelectionMode loopMode) {
		switch (loopMode) {
		case ONE:
			return LoopMode.ONE;
		case NONE:
			return LoopMode.NONE;
		case ALL:
			return LoopMode.ALL;
		}

		Log.e("AllPlayUtils", "toPlayToLoop() Unknown loopMode, using NONE");
		return LoopMode.NONE;
	}
	
	static ShuffleSetting toShuffleSetting(ShuffleMode shuffleMode) {
		switch (shuffleMode) {
		case SHUFFLE:
			return ShuffleSetting.SHUFFLE;
		case LINEAR:
			return ShuffleSetting.LINEAR;
		}

		Log.e("AllPlayUtils",
				"fromPlayToShuffleMode() Unknown shuffleMode, using LINEAR");
		return ShuffleSetting.LINEAR;
	}
	
	static ShuffleMode toShuffleMode(ShuffleSetting shuffleSetting) {
		switch (shuffleSetting) {
		case SHUFFLE:
			return ShuffleMode.SHUFFLE;
		case LINEAR:
			return ShuffleMode.LINEAR;
		}

		Log.e("AllPlayUtils", "toPlayToShuffle() Unknown shuffleMode, using LINEAR");
		return ShuffleMode.LINEAR;
	}

	static PlayerStatus toPlayerStatus(PlayerState playerState) {
		switch (playerState) {
		case STOPPED:
			return PlayerStatus.STOPPED;
		// The two SDK states both become BUFFERING, so the five SDK states handled here map onto
		// four app states.
		case BUFFERING:
		case TRANSITIONING:
			return PlayerStatus.BUFFERING;
		case PAUSED:
			return PlayerStatus.PAUSED;
		case PLAYING:
			return PlayerStatus.PLAYING;
		}

		Log.e("AllPlayUtils",
				"fromPlayToPlayState() Unknown playerState, using STOPPED");
		return PlayerStatus.STOPPED;
	}

	static ErrorType toErrorType(Error error) {
		switch (error) {
		case REQUEST:
			return ErrorType.REQUEST;
		case NETWORK:
			return ErrorType.NETWORK;
		case FORMAT:
			return ErrorType.FORMAT;
		case STREAM:
			return ErrorType.STREAM;
		case AUTHENTICATION:
			return ErrorType.AUTHENTICATION;
		case MEDIA_RULES_ENGINE:
			return ErrorType.MEDIA_RULES_ENGINE;
		// INVALID_OBJECT is reported to the app as PLAYER_OFFLINE. Every value not listed,
		// including NONE, becomes UNKNOWN.
		case INVALID_OBJECT:
			return ErrorType.PLAYER_OFFLINE;
		case VOLUME_DISABLED:
			return ErrorType.VOLUME_DISABLED;
		default:
			return ErrorType.UNKNOWN;
		}
	}

	/**
	 * Returns null only for a null playlist. A null items list gives an empty snapshot that still
	 * carries the playlist's user data. Null items are skipped, so three items with one null give
	 * two holders.
	 */
	static QueueState buildSnapshot(Playlist playlist, List<MediaItem> items) {
		if (playlist == null)
			return null;

		List<MediaItemHolder> list = new ArrayList<MediaItemHolder>();

		if (items != null) {
			for (MediaItem item : items) {
				if (item != null) {
					list.add(new MediaItemHolder(item));
				}
			}
		}
		QueueState snapshot = new QueueState(list);
		snapshot.setUserData(playlist.getUserData());
		return snapshot;
	}

	/**
	 * queue must be non-null. Null holders and holders that wrap no MediaItem are left out, so the
	 * result can be shorter than the input.
	 */
	static List<MediaItem> toMediaItems(List<MediaItemHolder> queue) {
		List<MediaItem> list = new ArrayList<MediaItem>();
		for (int i = 0; i < queue.size(); i++) {
			MediaItemHolder holder = queue.get(i);
			if (holder != null && holder.getMediaItem() != null) {
				list.add(holder.getMediaItem());
			}
		}
		return list;
	}

	/**
	 * Matching ignores case, so "Bluetooth", "LINEIN" and "Line-In" all map to string resources;
	 * any other name is returned unchanged. source must be non-null, and context is used only when
	 * a name matches.
	 */
	static String format(String source, Context context) {
		if (source.equalsIgnoreCase("bluetooth")) {
			return context.getString(R.string.dialog_interruptible_source_bluetooth);
		} else if (source.equalsIgnoreCase("linein")
				|| source.equalsIgnoreCase("line-in")) {
			return context.getString(R.string.dialog_interruptible_source_linein);
		}
		return source;
	}
}
