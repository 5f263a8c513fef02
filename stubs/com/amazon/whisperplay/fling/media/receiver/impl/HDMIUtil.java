/*
 * Stand-in for com.amazon.whisperplay.fling.media.receiver.impl.HDMIUtil from the Amazon WhisperLink/Fling SDK, which is not served; members as
 * the callers use them.
 */
package com.amazon.whisperplay.fling.media.receiver.impl;

public class HDMIUtil {
}
