/*
 * Keeps one process-wide media-browser connection to AudioPlayerService and publishes its status,
 * playback state and metadata as LiveData. Connecting starts in the constructor. On connection a
 * controller is built and asked for "GetBinder", and connected becomes true only once the returned
 * binder yields the service instance. Suspension or session destruction clears the controller and
 * service, then reconnects at once if connected has observers, or else on the next obtain() call.
 */
package unnamed

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.BundleCompat
import androidx.lifecycle.MutableLiveData
import com.valreVel.cloudPlayer.AudioPlayerService

/**
 * Manages a connection to the [AudioPlayerService] through a [MediaBrowserCompat].
 */
class MediaSessionConnection(context: Context) {

    /**
     * Starts as false and becomes true only after the service binder has been received.
     */
    val connected = MutableLiveData<Boolean>().apply { value = false }
    val playbackState =  MutableLiveData<PlaybackStateCompat>()
    val metadata = MutableLiveData<MediaMetadataCompat>()

    /**
     * Null until a connection exists and again after suspension.
     */
    val transportControls: MediaControllerCompat.TransportControls?
        get() = controller?.transportControls

    private val connectionCallback: ConnectionCallback = ConnectionCallback(context)
    /**
     * Relies on connectionCallback being initialized first, since connect() is called during
     * construction.
     */
    private val mediaBrowser = MediaBrowserCompat(context,
        ComponentName(context, AudioPlayerService::class.java),
        connectionCallback, null).apply { connect() }

    /**
     * Set when a suspension happens while nobody observes connected; obtain() clears it and
     * reconnects.
     */
    private @Volatile var reconnectPending = false
    var controller: MediaControllerCompat? = null
        private set

    var service: AudioPlayerService? = null
        private set

    companion object {
        @Volatile
        private var sInstance: MediaSessionConnection? = null

        /**
         * Synchronized so that concurrent callers share one instance. The application context is
         * used so the singleton holds no activity.
         */
        fun obtain(context: Context): MediaSessionConnection = synchronized(this) {
            if(sInstance == null) {
                sInstance = MediaSessionConnection(context.applicationContext)
            } else if(sInstance!!.reconnectPending) {
                sInstance!!.reconnectPending = false
                sInstance!!.mediaBrowser.disconnect()
                sInstance!!.mediaBrowser.connect()
            }
            return sInstance!!
        }
    }

    inner class ConnectionCallback(private val context: Context)
        : MediaBrowserCompat.ConnectionCallback() {

        override fun onConnected() {
            controller = MediaControllerCompat(context, mediaBrowser.sessionToken)
                .apply { registerCallback(ControllerCallback()) }
            // The Handler binds to the looper of the thread running onConnected, and the result,
            // including the LiveData writes, arrives on that looper.
            controller?.sendCommand("GetBinder", null, object: ResultReceiver(Handler()) {
                override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                    if(resultData == null)
                        return
                    // The binder is cast to the service's local binder type; a missing binder
                    // returns early and leaves connected false.
                    service = BundleCompat.getBinder(resultData, "Binder")?.let { binder ->
                        (binder as AudioPlayerService.LocalBinder).getService()
                    } ?: return

                    // Seeds the LiveData with the controller's current values, since the callback
                    // reports only later changes.
                    playbackState.value = controller?.playbackState
                    metadata.value = controller?.metadata
                    connected.value = true
                }
            })

        }

        override fun onConnectionSuspended() {
            Logger.info("MediaSessionConnection","onConnectionSuspended")
            service = null
            controller = null
            connected.value = false
            // Reconnect right away while someone is observing, otherwise on the next obtain()
            if(connected.hasObservers()) {
                mediaBrowser.disconnect()
                mediaBrowser.connect()
            } else {
                reconnectPending = true
            }
        }

        /**
         * Failure only reports disconnection; it sets no pending reconnect and makes no retry.
         */
        override fun onConnectionFailed() {
            Logger.info("MediaSessionConnection", "onConnectionFailed")
            connected.value = false
        }
    }

    inner class ControllerCallback : MediaControllerCompat.Callback() {

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            playbackState.value = state
        }

        override fun onMetadataChanged(newMetadata: MediaMetadataCompat?) {
            metadata.value = newMetadata
        }

        override fun onQueueChanged(queue: MutableList<MediaSessionCompat.QueueItem>?) {
        }

        /**
         * A destroyed session is handled like a suspension, clearing references and reconnecting.
         */
        override fun onSessionDestroyed() {
            Logger.info("MediaSessionConnection", "onSessionDestroyed")
            connectionCallback.onConnectionSuspended()
        }
    }
}
