/*
 * Registry of UserStorage parts, each clearable and keyed, beside a store-wide clearUserData call.
 */
package com.zendesk.sdk.storage;

import java.util.Set;

public interface SdkStorage {

    void registerUserStorage(UserStorage userStorage);

    Set<UserStorage> getUserStorage();

    void clearUserData();

    public interface UserStorage {

        void clearUserData();

        String getCacheKey();
    }

}
