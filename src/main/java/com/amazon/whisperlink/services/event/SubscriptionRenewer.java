/*
 * Schedules one one-shot renewal task on a java.util.Timer shortly before the subscription
 * expires, treating the expiration as a delay counted from the autoRenew call. The task comes from
 * getAutoRenewalTask, which returns null here, so nothing is scheduled unless a subclass supplies
 * a task. Both autoRenew and cancelAutoRenewal lock on the instance, and autoRenew first cancels
 * any earlier timer, so at most one timer is pending.
 */
package com.amazon.whisperlink.services.event;

import com.amazon.whisperlink.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Class that wraps the auto renewal of subscription functionality for <code>WPEN</code> {@link Subscription}s.
 */
public class SubscriptionRenewer {
    private static final String TAG = "SubscriptionRenewer";
    protected Timer autoRenewalTimer;
    protected String subscriptionId;
    protected long expirationTimeInMillis;
    /**
     * Margin taken off the expiration so the task runs before the subscription lapses.
     */
    protected static final long RENEWAL_THRESHOLD_TIME_IN_MILLIS = 1000;

    public SubscriptionRenewer(String subscriptionId, long expirationTimeInMillis, boolean autoRenewRequested) {
        this.subscriptionId = subscriptionId;
        this.expirationTimeInMillis = expirationTimeInMillis;
    }

    /**
     * Starts auto renewal on the object, scheduling the renewal task shortly before the subscription
     * expires.
     */
    public void autoRenew() {
        synchronized (this) {
            Log.info(TAG, "Starting auto renewal for :" + subscriptionId);
            // A cancelled Timer cannot accept new tasks, so the old one is dropped and a fresh
            // Timer is built below.
            cancelAutoRenewal();
            TimerTask autoRenewalTask = getAutoRenewalTask();
            if (autoRenewalTask == null || expirationTimeInMillis <= 0) {
                Log.warning(TAG, "Either Auto Renewal Task not set [" + autoRenewalTask + "] or expiration time is not valid " + expirationTimeInMillis + ". Cannot auto-renew");
                return;
            }

            autoRenewalTimer = new Timer();
            // E.g. an expiration of 5000 runs the task after 4000 ms, while 800, being at or below
            // the 1000 ms margin, is used unchanged.
            long renewalTime = (expirationTimeInMillis > RENEWAL_THRESHOLD_TIME_IN_MILLIS) ? expirationTimeInMillis
                    - RENEWAL_THRESHOLD_TIME_IN_MILLIS
                    : expirationTimeInMillis;
            autoRenewalTimer.schedule(autoRenewalTask, renewalTime);
        }
    }

    /**
     * Cancels the auto renewal of the subscription, if it was scheduled, and performs a no-op otherwise.
     */
    public void cancelAutoRenewal() {
        synchronized (this) {
            if (autoRenewalTimer != null) {
                autoRenewalTimer.cancel();
                autoRenewalTimer = null;
            }
        }
    }

    // Subclasses supply the renewal task; without one no renewal is scheduled
    public TimerTask getAutoRenewalTask() {
        return null;
    }

}
