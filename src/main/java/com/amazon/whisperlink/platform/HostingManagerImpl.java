package com.amazon.whisperlink.platform;

public class HostingManagerImpl {
}
