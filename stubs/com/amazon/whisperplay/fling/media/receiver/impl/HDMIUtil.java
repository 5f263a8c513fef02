/*
 * Stand-in for the Fling receiver's HDMIUtil (Amazon's Fire TV receiver library, not served): on
 * a Fire TV it wakes the TV over HDMI-CEC when playback starts. This device drives no TV, so it
 * does nothing.
 */
package com.amazon.whisperplay.fling.media.receiver.impl;

class HDMIUtil {

    static void turnOnTVIfSupported() {
    }
}
