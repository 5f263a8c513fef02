package com.amazon.whisperplay.thrift;

public @interface TFieldMetadata {
}
