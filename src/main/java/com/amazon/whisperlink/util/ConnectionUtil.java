package com.amazon.whisperlink.util;

public class ConnectionUtil {
}
