package com.amazon.whisperlink.transport.udp;

public class TUdpWriter {
}
