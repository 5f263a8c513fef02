/*
 * Holds a synchronized, insertion-ordered set of UserStorage instances so that one clearUserData
 * call wipes each of them and then empties the set. registerUserStorage keeps at most one instance
 * per concrete class: a newcomer replaces an existing instance of the same class, and the old
 * one's data is cleared first if the two report different cache keys.
 */
package com.zendesk.sdk.storage;

import com.zendesk.logger.Logger;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/*package*/ class ZendeskSdkStorage implements SdkStorage {
    private static final String LOG_TAG = "ZendeskSdkStorage";

    private final Set<UserStorage> mUserStorage;

    /*package*/ ZendeskSdkStorage() {
        // The synchronized wrapper guards single calls; iteration still needs the explicit
        // synchronized blocks below.
        mUserStorage = Collections.synchronizedSet(new LinkedHashSet<UserStorage>());
    }

    @Override
    public void clearUserData() {
        if (mUserStorage == null) {
            Logger.w(LOG_TAG, "Additional user storage is null, returning...");
            return;
        }

        synchronized (mUserStorage) {
            for (UserStorage storage : mUserStorage) {
                if (storage != null) {
                    storage.clearUserData();
                }
            }
        }

        // After this, storages must be registered again to be cleared by a later call.
        mUserStorage.clear();
    }

    @Override
    public Set<UserStorage> getUserStorage() {
        // Read-only but live view, so later registrations and clears show through it.
        return Collections.unmodifiableSet(mUserStorage);
    }

    @Override
    public void registerUserStorage(UserStorage userStorage) {
        if (mUserStorage == null) {
            Logger.e(LOG_TAG, "Additional storage set is null, returning...");
            return;
        }

        if (userStorage == null) {
            Logger.e(LOG_TAG, "Supplied UserStorage is null, returning...");
            return;
        }

        synchronized (mUserStorage) {
            Iterator<UserStorage> iterator = mUserStorage.iterator();
            boolean removedDuplicate = false;

            while (iterator.hasNext() && !removedDuplicate) {
                UserStorage storage = iterator.next();
                if (storage != null && storage.getClass().equals(userStorage.getClass())) {
                    Logger.d(LOG_TAG, "There is already an instance of %s registered, will not add a duplicate", userStorage.getClass().getSimpleName());
                    // With equal cache keys the old instance's data is left in place for the
                    // newcomer; otherwise it is cleared before the instance is dropped.
                    if(!storage.getCacheKey().equals(userStorage.getCacheKey())) {
                        storage.clearUserData();
                    }
                    iterator.remove();
                    removedDuplicate = true;
                }
            }
        }

        // The add sits outside the synchronized block and relies on the synchronized set for this
        // single call.
        boolean modified = mUserStorage.add(userStorage);
        Logger.d(LOG_TAG, "Additional user storage size %s, modified %s", mUserStorage.size(), modified);
    }
}
