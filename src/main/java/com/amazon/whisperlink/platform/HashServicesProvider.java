package com.amazon.whisperlink.platform;

import com.amazon.whisperlink.service.Description;

import java.util.List;

/** Stores service lists under their hash, so a device's services can be recalled by hash. */
public interface HashServicesProvider {

    /** Stores the list; returns the row id, or -1 on failure. */
    long addHashServices(String hash, List<Description> services);

    boolean hasHash(String hash);

    List<Description> getServicesByHash(String hash);

    /** Keeps at most max hashes, dropping the oldest. */
    void countAndPurge(int max);
}
