package com.amazon.whisperlink.internal;

public class RegistrarService {
}
