/*
 * Callbacks to get, replace, remove, queue-check and set current PlaybackState items, plus busy
 * state and error reporting.
 */
package unnamed;

public interface ZoneListener {

    public abstract PlaybackState getItem(ControllerState state);

    public abstract PlaybackState replaceItem(ControllerState state, PlaybackState item);

    public abstract void removeItem(PlaybackState item);

    public abstract void setCurrentItem(PlaybackState item);

    public abstract void setBusy(boolean busy);

    public void onError(ErrorType errorType);

    boolean isItemQueued(ControllerState controllerState, PlaybackState playbackState);
}
