// Stand-in for the AllPlay controller SDK (Qualcomm, jar + AllJoyn natives, not served): only the members the app calls.
package com.qualcomm.qce.allplay.controllersdk;

public enum ConnectionState { CONNECTED, CONNECTING, DISCONNECTED, WIFI_OFF, CONNECTING_ERROR, CONNECTING_TIMEOUT, DISCOVERING_DEVICE_TIMEOUT }
