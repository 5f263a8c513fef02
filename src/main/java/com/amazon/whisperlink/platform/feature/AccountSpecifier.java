package com.amazon.whisperlink.platform.feature;

public interface AccountSpecifier {
}
