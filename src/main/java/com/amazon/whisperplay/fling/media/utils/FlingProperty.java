package com.amazon.whisperplay.fling.media.utils;

public class FlingProperty {
}
