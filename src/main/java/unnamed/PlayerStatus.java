/*
 * Four app-level player states that ContentSourceFormatter.toPlayerStatus maps the SDK states
 * onto.
 */
package unnamed;

public enum PlayerStatus {
	STOPPED,
	PLAYING,
	PAUSED,
	BUFFERING,
};
