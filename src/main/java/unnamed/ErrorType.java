/*
 * Categories of failure passed to ZoneListener.onError.
 */
package unnamed;

public enum ErrorType {
    PLAYER_OFFLINE,
    UNKNOWN,
    REQUEST,
    NETWORK,
    FORMAT,
    STREAM,
    AUTHENTICATION,
    MEDIA_RULES_ENGINE,
    VOLUME_DISABLED
}
