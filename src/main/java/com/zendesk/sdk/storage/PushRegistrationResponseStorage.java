/*
 * Declares user-scoped storage of one push registration response, with a presence check and
 * removal, plus UserStorage clearing.
 */
package com.zendesk.sdk.storage;

import com.zendesk.sdk.model.push.PushRegistrationResponse;

public interface PushRegistrationResponseStorage extends SdkStorage.UserStorage {

    void storePushRegistrationResponse(PushRegistrationResponse pushRegistrationResponse);

    PushRegistrationResponse getPushRegistrationResponse();

    boolean hasStoredPushRegistrationResponse();

    void removePushRegistrationResponse();
}
