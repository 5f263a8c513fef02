package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.Registrar;

import java.util.List;

import org.apache.thrift.TException;

/** A hosted service: it registers its description with the registrar on the given channels. */
public interface WPService extends WPProcessor {

    void register(Registrar.Iface registrar, List<String> channels) throws TException;
}
