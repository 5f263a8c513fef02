// Stand-in for the AllPlay controller SDK (Qualcomm, jar + AllJoyn natives, not served): only the members the app calls.
package com.qualcomm.qce.allplay.controllersdk;

public enum OnboardingState { WAITING_FOR_DEVICE, WAITING_TIMEOUT, CONNECTING_TO_NETWORK, CONNECTING_ERROR, CONNECTING_TIMEOUT, ONBOARDED, WIFI_OFF }
