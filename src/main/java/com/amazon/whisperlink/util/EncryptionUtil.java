package com.amazon.whisperlink.util;

public class EncryptionUtil {
}
