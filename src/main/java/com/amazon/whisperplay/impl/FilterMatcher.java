package com.amazon.whisperplay.impl;

/**
 * A discovery filter an app registered; DiscoveryFilterRegistry keys the callbacks and the last
 * snapshot of matching endpoints by it (by identity).
 */
public class FilterMatcher {
}
