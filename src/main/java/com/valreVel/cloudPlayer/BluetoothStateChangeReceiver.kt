/*
 * Starts playback when an A2DP device connects, but only if the bluetooth autoplay setting is on
 * and the phone is idle. It obtains a MediaSessionConnection and observes its connected value
 * forever. AutoplayObserver waits for true, removes itself and then calls play on the transport
 * controls.
 */
package com.valreVel.cloudPlayer

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.util.Log
import unnamed.Function1Observer
import unnamed.MediaSessionConnection
import unnamed.SettingsUtils

class BluetoothStateChangeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // action!! throws if the intent carries no action.
        Log.d(TAG, "onReceive: ${action!!}")
        if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED == action) {
            // The default -1 matches no profile state, so a missing extra leads to no autoplay.
            val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)
            if (state == BluetoothProfile.STATE_CONNECTED && SettingsUtils.getBluetoothAutoplay(context)) {
                // A failing call-state check is only logged, and autoplay still goes ahead.
                try {
                    val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    if (telephony.callState != TelephonyManager.CALL_STATE_IDLE) {
                        Log.d(TAG, "call state is not idle, aborting autoplay")
                        return
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "call state check error", e)
                }

                val msc = MediaSessionConnection.obtain(context)
                // The observer unregisters itself once the session reports it is connected
                lateinit var observer: (Boolean?) -> Unit
                // The provider reads observer only when it is invoked, which is after the lateinit
                // has been assigned. Reading it during construction would throw.
                observer = AutoplayObserver(msc) { observer }
                msc.connected.observeForever(Function1Observer(observer))
            }
        }

    }

    private class AutoplayObserver internal constructor(private val msc: MediaSessionConnection, private val observerProvider: () -> (Boolean?) -> Unit) : (Boolean?) -> Unit {

        override fun invoke(value: Boolean?) {
            onAutoplayChanged(value)
        }

        internal fun onAutoplayChanged(value: Boolean?) {
            // Null and false are ignored, so the observer keeps waiting for a connection.
            if (value != true) {
                return
            }
            val observer = observerProvider.invoke()
            msc.connected.removeObserver(Function1Observer(observer))

            val controls = msc.transportControls
            // Null controls mean that nothing plays, although the observer has already been
            // removed.
            controls?.play()

        }
    }

    companion object {
        private var TAG = "BluetoothStateChangeReceiver"
    }
}
