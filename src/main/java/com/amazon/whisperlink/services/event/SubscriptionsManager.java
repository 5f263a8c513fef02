/*
 * Keeps an in-memory, insertion-ordered list of Subscription objects and answers lookups by
 * publishing device uuid and publisher sid, optionally narrowed to a property key. Every method
 * locks on the manager instance, either by being synchronized or through a synchronized(this)
 * block, so list changes and scans never overlap. manage adds a subscription unless an equal one
 * is held; unmanageSubscriptions drops every match after stopping its auto renewal; cancelAll
 * cancels each held subscription with its publisher but leaves it in the list. Lookups return the
 * first match.
 */
package com.amazon.whisperlink.services.event;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionsManager {
    private static final String TAG = "SubscriptionManager";

    private List<Subscription> subscriptions;

    public SubscriptionsManager() {
        this.subscriptions = new ArrayList<Subscription>();
    }

    /**
     * Cancels all subscriptions from subscriptions to publishers on other devices that are managed in this
     * <code>SubscriptionsManager</code>.
     */
    public void cancelAll() {
        synchronized (this) {
            Log.debug(TAG, "this=" + this);
            for (Subscription subscription : subscriptions) {
                // Each cancel stops local renewal and then contacts the publisher, all while the
                // manager's lock is held.
                subscription.cancel();
            }
        }
    }

    /**
     * Obtains the first <code>Subscription</code> to the <code>pub</code> provided by the <code>publishingDevice</code>
     * 
     * @param publishingDevice
     * @param pub
     * @return the Subscription if found, null otherwise
     */
    public synchronized  Subscription getSubscription(Device publishingDevice, Description pub) {
        Log.debug(TAG, "this=" + this);
        return getSubscription(publishingDevice, pub, null);
    }

    /**
     * Obtains the first <code>Subscription</code> to the <code>pub</code> or the <code>propertyName</code> provided by
     * the <code>publishingDevice</code>
     * 
     * @param publishingDevice
     * @param pub
     * @param propertyName
     * @return the Subscription if found, null otherwise
     */
    public synchronized Subscription getSubscription(Device publishingDevice, Description pub, String propertyName) {
        Log.debug(TAG, "this=" + this);
        // A null device or publisher finds nothing, and a null uuid or sid on the query makes
        // every entry skip, so the result is null as well.
        if (publishingDevice == null || pub == null) {
            return null;
        }

        String publishingDeviceUUID = publishingDevice.uuid;
        String pubSid = pub.sid;
        for (Subscription subscription : subscriptions) {
            // An entry matches when uuid and sid are equal and, if propertyName is given, it holds
            // that key; with propertyName null any subscription to the same sid on that device
            // matches.
            if (publishingDeviceUUID == null
                    || pubSid == null
                    || !publishingDeviceUUID.equals(subscription.getPublishingDevice().uuid)
                    || !pubSid.equals(subscription.getPublisher().sid)
                    || (propertyName != null && !subscription.hasProperty(propertyName))) {
                continue;
            }

            return subscription;
        }

        return null;
    }

    /**
     * Checks if there is already a subscription to this service on this device
     * 
     * @param publishingDevice
     * @param pub
     * @return true if such a subscription is managed, false otherwise
     */
    public synchronized boolean isSubscribed(Device publishingDevice, Description pub) {
        boolean doesPublisherExist = false;

        Log.debug(TAG, "this=" + this);

        // A null device answers false at once; a null uuid or sid on the query never passes the
        // check below, so the result stays false.
        if (publishingDevice == null) {
            Log.info("WPEN.SubscriptionsManager", "Null device - isSubscribed");
            return false;
        }

        Log.debug("WPEN.SubscriptionsManager", "Device uuid=" + publishingDevice.uuid
                + ", Publiher=" + pub.sid);

        for (Subscription element : subscriptions) {

            final String pubUUID = publishingDevice.uuid;
            final String pubSid = pub.sid;

            Log.debug("WPEN.SubscriptionsManager", "Subscription : Device uuid="
                    + element.getPublishingDevice().uuid + ", sid=" + element.getPublisher().sid);

            // Stops at the first entry with the same uuid and sid; property keys play no part
            // here.
            if (pubUUID != null && pubSid != null
                    && pubUUID.equals(element.getPublishingDevice().uuid)
                    && pubSid.equals(element.getPublisher().sid)) {
                doesPublisherExist = true;
                break;
            }
        }

        return doesPublisherExist;
    }

    /**
     * Manages the <code>subscription</code> in this <code>SubscriptionsManager</code>
     * 
     * @param subscription
     */
    public synchronized void manage(Subscription subscription) {

        Log.debug(TAG, "Managing subscription=" + subscription);

        // A null subscription or a missing id is rejected, since the id is part of the equality
        // used to detect duplicates.
        if (subscription == null || StringUtil.isEmpty(subscription.getId())) {
            throw new IllegalArgumentException("Malformed subscription : Subscription ID is not present :" + subscription);
        }

        // contains uses Subscription.equals, so a second object with the same id, sid and uuid is
        // not added and the first one stays managed.
        if(!this.subscriptions.contains(subscription)) {
            this.subscriptions.add(subscription);
        }
    }

    /**
     * Unmanages all the <code>Subscriptions</code> to the publisher <code>pub</code> provided by the
     * <code>publishingDevice</code>, cancelling their auto renewal.
     * 
     * @param publishingDevice
     * @param pub
     */
    public void unmanageSubscriptions(Device publishingDevice, Description pub) {
        synchronized (this) {
            Log.debug(TAG, "this=" + this);
            if (publishingDevice == null || pub == null) {
                return;
            }
            // Matches are collected and removed afterwards, because removing from the list inside
            // the for-each loop would throw ConcurrentModificationException.
            List<Subscription> subscriptionsToRemove = new ArrayList<Subscription>();

            for (Subscription subscription : subscriptions) {
                String publishingDeviceUUID = publishingDevice.uuid;
                String pubSid = pub.sid;
                if (publishingDeviceUUID != null && publishingDeviceUUID.equals(subscription.getPublishingDevice().uuid)
                    && pubSid != null && pubSid.equals(subscription.getPublisher().sid)) {

                    // Only auto renewal is stopped; unlike cancelAll, no cancel request goes to
                    // the publisher.
                    subscription.cancelAutoRenewal();                    
                    subscriptionsToRemove.add(subscription);
                }
            }

            Log.debug(TAG, "#subscriptions to remove" + subscriptionsToRemove.size());
            this.subscriptions.removeAll(subscriptionsToRemove);
        }
    }
}
