// Stand-in for the Platinum UPnP SDK's device description (its Java half ships with the native
// library, which is not served): MediaServer.start takes one; the app calls none of its members.
package com.lanbevex.platinum;

public class Device {
}
