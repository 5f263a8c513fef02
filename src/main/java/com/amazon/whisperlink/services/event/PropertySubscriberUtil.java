package com.amazon.whisperlink.services.event;

public class PropertySubscriberUtil {
}
