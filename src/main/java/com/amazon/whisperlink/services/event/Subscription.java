/*
 * Wraps a publisher's SubscriptionReply together with the publishing device and the publisher
 * description, and exposes the reply's id, expiration, result and properties. The reply's property
 * list is copied into a map keyed by property key at construction, so key lookups need no list
 * scan. Renewal is handed to a WPENSubscriptionRenewer, which is either supplied, built at once
 * when a device is known, or built on the first autoRenew call. cancel stops that renewer before
 * asking the publisher to drop the subscription. Identity for equals and hashCode is the
 * subscription id, publisher sid and device uuid, which SubscriptionsManager relies on to keep out
 * duplicates.
 */
package com.amazon.whisperlink.services.event;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.service.event.ResultCode;
import com.amazon.whisperlink.service.event.SubscriptionReply;
import com.amazon.whisperlink.service.event.SubscriptionResult;
import com.amazon.whisperlink.service.event.SubscriptionResultReason;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * <code>Subscription</code> wraps a <code>SubscriptionReply</code> from a publisher.
 * It maintains and lazily manages auto renewal of the object for <code>WPEN</code>.
 */
public class Subscription {
    private SubscriptionReply reply;
    /**
     * Stays null when neither a renewer nor a device is given to the constructor; autoRenew then
     * creates it, and cancelAutoRenewal skips the null case.
     */
    private WPENSubscriptionRenewer subscriptionRenewer;
    private Device publishingDevice;
    private Description publisher;
    /**
     * Filled once in the constructor and returned directly by getProperties, so callers see, and
     * can change, the same map that hasProperty and getProperty read.
     */
    private Map<String, Property> propertyMap;

    public Subscription(SubscriptionReply reply, WPENSubscriptionRenewer subscriptionRenewer,
            Device publishingDevice, Description publisher) {
        this.reply = reply;
        // Every getter reads through reply, so a null reply is rejected here and no object is
        // returned even though the field was already assigned.
        if (reply == null) {
            throw new IllegalArgumentException("Subscription object could not be created. Subscription Reply cannot be null.");
        }
        // A supplied renewer wins; otherwise one is built only when a device is known, with false
        // as its last argument, and with no device the field stays null until autoRenew.
        if (subscriptionRenewer != null) {
            this.subscriptionRenewer = subscriptionRenewer;
        } else if (publishingDevice != null) {
            this.subscriptionRenewer = new WPENSubscriptionRenewer(reply.subscriptionId,
                    reply.expirationTimeInMillis, publishingDevice, false);
        }
        this.publishingDevice = publishingDevice;
        this.publisher = publisher;
        this.propertyMap = new HashMap<String, Property>();
        // A null or empty list leaves the map empty; if two properties share a key the later one
        // replaces the earlier, e.g. keys a, b, a keep the second a.
        if (reply.subscribedProperties != null && reply.subscribedProperties.size() > 0) {
            for (Property property : reply.subscribedProperties) {
                propertyMap.put(property.key, property);
            }
        }
    }

    /**
     * Starts auto renewal on the object, so that the subscription is renewed when it is close to
     * expiring.
     */
    public void autoRenew() {
        // A lazily created renewer gets true as its last argument, unlike the false used by the
        // constructor, while an existing renewer is asked to start renewing directly.
        if (subscriptionRenewer == null) {
            subscriptionRenewer = new WPENSubscriptionRenewer(reply.subscriptionId,
                    reply.expirationTimeInMillis, publishingDevice, true);
        } else {
            subscriptionRenewer.autoRenew();
        }
    }

    /**
     * Cancels the subscription
     * 
     * @return The <code>ResultCode</code> representing the state after performing the cancel operation
     */
    public ResultCode cancel() {
        // Local renewal is stopped before the publisher is contacted, so it is already stopped
        // even if the remote cancel call throws.
        cancelAutoRenewal();
        return PropertySubscriberUtil.cancelSubscription(publishingDevice, reply.subscriptionId);
    }

    /**
     * Cancels the auto renewal of the subscription, if it was scheduled, and performs a no-op otherwise.
     */
    public void cancelAutoRenewal() {
        if (subscriptionRenewer != null) {
            subscriptionRenewer.cancelAutoRenewal();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Subscription)) {
            return false;
        }

        Subscription other = (Subscription) obj;
        // Only these three fields are compared, so two replies that differ in expiration, result
        // or properties still count as the same subscription.
        boolean result = nullSafeEquals(other.getId(), getId())
                && nullSafeEquals(other.getPublisher() == null ? null : other.getPublisher().getSid(),
                        getPublisher() == null ? null : getPublisher().getSid())
                && nullSafeEquals(other.getPublishingDevice() == null ? null : other.getPublishingDevice().getUuid(),
                        getPublishingDevice() == null ? null : getPublishingDevice().getUuid());

        return result;
    }

    private static boolean nullSafeEquals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * @return The <code>expirationTime</code> in milliseconds of the <code>Subscription</code>
     */
    public long getExpirationTimeInMillis() {
        return reply.expirationTimeInMillis;
    }

    /**
     * @return The unique <code>id</code> of the <code>Subscription</code>
     */
    public String getId() {
        return reply.subscriptionId;
    }

    /**
     * @return A map of Property key as String to Property, allowing you to
     * iterate over the properties in this <code>Subscription</code>.
     */
    public Map<String, Property> getProperties() {
        return propertyMap;
    }

    /**
     * Obtains the property identified by this key.
     * 
     * @param key
     *            a property identifier used to obtain the desired <code>Property</code>
     * @return the <code>Property</code> identified by <code>key</code>, or <code>null</code> if it does not exist
     */
    public Property getProperty(String key) {
        return propertyMap.get(key);
    }

    /**
     * @return The <code>Publisher</code> of the <code>Subscription</code>
     */
    public Description getPublisher() {
        return publisher;
    }

    /**
     * @return The <code>PublishingDevice</code> of the <code>Subscription</code>
     */
    public Device getPublishingDevice() {
        return publishingDevice;
    }

    /**
     * The result of the subscription request.
     * 
     * @return The <code>SubscriptionResult</code> of the initial <code>Subscription</code> request
     */
    public SubscriptionResult getSubscriptionResult() {
        return reply.result;
    }

    /**
     * The result reason of the subscription request.
     * 
     * @return A more detailed <code>SubscriptionResultReason</code> for the <code>SubscriptionResult</code>
     * of the initial <code>Subscription</code> request, if applicable
     */
    public SubscriptionResultReason getSubscriptionResultReason() {
        return reply.reason;
    }

    /**
     * Checks if the key already exists in a property.
     * 
     * @param key
     *            key to check if there is a <code>Property</code> associated with it
     * @return <code>true</code> if there is a <code>Property</code> associated with <code>key</code>, <code>false</code> otherwise
     */
    public boolean hasProperty(String key) {
        return propertyMap.containsKey(key);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, treating a null part as 0; e.g. an id hash h
        // with a null sid and uuid gives 961 * (31 + h), with int overflow wrapping.
        final int prime = 31;
        int result = 1;
        String id = getId();
        result = prime * result + (id == null ? 0 : id.hashCode());
        String publisherSid = getPublisher() == null ? null : getPublisher().getSid();
        result = prime * result + (publisherSid == null ? 0 : publisherSid.hashCode());
        String publishingDeviceUUID = getPublishingDevice() == null ? null
                : getPublishingDevice().getUuid();
        result = prime * result + (publishingDeviceUUID == null ? 0 : publishingDeviceUUID.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return reply + " : " + WhisperLinkUtil.printDeviceUuid(publishingDevice) + " : " + publisher;
    }
}
