package com.amazon.whisperplay.fling.media.utils;

import java.util.HashMap;
import java.util.Map;

/** Properties of the last Fling client that talked to this receiver (manufacturer, model...). */
public class FlingProperty {

    private static final Map<String, String> sProperties = new HashMap<String, String>();

    public static synchronized void setProperty(String key, String value) {
        sProperties.put(key, value);
    }

    public static synchronized String getProperty(String key) {
        return sProperties.get(key);
    }
}
