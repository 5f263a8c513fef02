package com.amazon.whisperplay.fling.media.controller;

public class DiscoveryController {
}
