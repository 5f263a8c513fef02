package com.amazon.whisperplay.impl;

public class FilterMatcher {
}
