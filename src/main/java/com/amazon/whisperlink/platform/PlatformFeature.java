package com.amazon.whisperlink.platform;

/** An optional capability of the platform (secure transport, persistent discovery...). */
public interface PlatformFeature {
}
