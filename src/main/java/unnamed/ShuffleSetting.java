/*
 * App-side shuffle mode; ContentSourceFormatter converts it to and from the SDK's ShuffleMode.
 */
package unnamed;

public enum ShuffleSetting {
	LINEAR,
	SHUFFLE,
};
