package com.amazon.whisperplay.fling.media.controller.impl;

public class WhisperplayControllerAdaptor {
}
