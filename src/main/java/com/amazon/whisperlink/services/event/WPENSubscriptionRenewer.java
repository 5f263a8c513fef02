package com.amazon.whisperlink.services.event;

import com.amazon.whisperlink.service.Device;

import java.util.TimerTask;

/**
 * Renews a property-event (WPEN) subscription held with a publishing device. The renewal call
 * goes to the publisher's subscription service, which no code here hosts or calls, so there is
 * no renewal task and autoRenew only logs that it cannot renew.
 */
public class WPENSubscriptionRenewer extends SubscriptionRenewer {

    private final Device publishingDevice;

    public WPENSubscriptionRenewer(String subscriptionId, long expirationTimeInMillis, Device publishingDevice,
            boolean autoRenewRequested) {
        super(subscriptionId, expirationTimeInMillis, autoRenewRequested);
        this.publishingDevice = publishingDevice;
        if (autoRenewRequested) {
            autoRenew();
        }
    }

    public Device getPublishingDevice() {
        return this.publishingDevice;
    }

    @Override
    public TimerTask getAutoRenewalTask() {
        return null;
    }
}
