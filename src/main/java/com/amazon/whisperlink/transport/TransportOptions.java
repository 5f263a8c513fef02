/*
 * Holds route and timeout settings built through Builder: values are set with chained calls and
 * copied once by build into final fields.
 */
package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.service.Route;

/** Where and how long to connect: the route plus connect and read timeouts in milliseconds. */
public class TransportOptions {

    private final Route connInfo;
    private final int connectTimeout;
    private final int readTimeout;

    /**
     * Each field is copied at build time, so later changes to the Builder do not affect options
     * already built.
     */
    private TransportOptions(Builder builder) {
        this.connInfo = builder.connInfo;
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
    }

    public Route getConnInfo() {
        return this.connInfo;
    }

    public int getConnectTimeout() {
        return this.connectTimeout;
    }

    public int getReadTimeout() {
        return this.readTimeout;
    }

    public static class Builder {
        private Route connInfo;
        /**
         * Unset values stay 0 and null, and build does no checks. A null route therefore reaches
         * the channel factory, which refuses it.
         */
        private int connectTimeout;
        private int readTimeout;

        public Builder connInfo(Route connInfo) {
            this.connInfo = connInfo;
            return this;
        }

        public Builder connectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder readTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public TransportOptions build() {
            return new TransportOptions(this);
        }
    }
}
