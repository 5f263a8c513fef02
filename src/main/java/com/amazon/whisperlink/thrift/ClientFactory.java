package com.amazon.whisperlink.thrift;

public class ClientFactory {
}
