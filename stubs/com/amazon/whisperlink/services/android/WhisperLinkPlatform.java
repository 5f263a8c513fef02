/*
 * Stand-in for com.amazon.whisperlink.services.android.WhisperLinkPlatform from the Amazon WhisperLink/Fling SDK, which is not served; members as
 * the callers use them.
 */
package com.amazon.whisperlink.services.android;

public class WhisperLinkPlatform {
}
