/*
 * Callbacks through which ControllerState reports state, playlist, volume, current item and error
 * changes; each passes the ControllerState that raised it.
 */
package unnamed;

public interface PlayerListener {
    void onStateChanged(ControllerState player);
    void onPlaylistChanged(ControllerState player);
    void onPlaybackError(ControllerState player, int errorCode, ErrorType type, String data);
    void onPlaybackInterrupted(ControllerState player);
    void onVolumeChanged(ControllerState player);
    void onRequestError(ControllerState player, ErrorType type);
    void onCurrentItemChanged(ControllerState player);
    void onVolumeEnabledChanged(ControllerState player);
}
