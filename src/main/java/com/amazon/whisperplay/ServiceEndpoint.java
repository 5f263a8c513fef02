package com.amazon.whisperplay;

/**
 * A service on some device, as apps see it. Values of this type travel in thrift calls as
 * strings made by an EndpointSerializer.
 */
public interface ServiceEndpoint {
}
