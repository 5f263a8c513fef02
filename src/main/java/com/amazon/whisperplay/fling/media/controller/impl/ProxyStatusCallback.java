/*
 * Receives status pushes from remote players and forwards each one, with its service id and
 * timestamp, to WhisperplayControllerAdaptor.statusChange for routing to the matching player.
 * createProcessor wraps this object in the SimplePlayerStatusCb processor, so incoming messages
 * reach onStatusChanged.
 */
package com.amazon.whisperplay.fling.media.controller.impl;

import com.amazon.whisperlink.service.fling.media.SimplePlayerStatus;
import com.amazon.whisperlink.service.fling.media.SimplePlayerStatusCb;
import com.amazon.whisperlink.services.DefaultCallback;

import org.apache.thrift.TProcessor;

public class ProxyStatusCallback extends DefaultCallback implements SimplePlayerStatusCb.Iface {

	@Override
	public void onStatusChanged(String serviceId, SimplePlayerStatus status, long timestamp) {
		WhisperplayControllerAdaptor.statusChange(serviceId, status, timestamp);
	}

	@Override
	public TProcessor createProcessor() {
		return new SimplePlayerStatusCb.Processor<SimplePlayerStatusCb.Iface>(this);
	}

	@Override
	public Object getProcessorImpl() {
		return this;
	}

}
