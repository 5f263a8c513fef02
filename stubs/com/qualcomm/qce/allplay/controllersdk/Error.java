// Stand-in for the AllPlay controller SDK (Qualcomm, jar + AllJoyn natives, not served): only the members the app calls.
package com.qualcomm.qce.allplay.controllersdk;

public enum Error { NONE, REQUEST, NETWORK, FORMAT, STREAM, AUTHENTICATION, MEDIA_RULES_ENGINE, INVALID_OBJECT, VOLUME_DISABLED, NOT_CONNECTED, CONNECTION_IN_PROGRESS }
