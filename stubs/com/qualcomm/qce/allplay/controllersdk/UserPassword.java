// Stand-in for the AllPlay controller SDK (Qualcomm, jar + AllJoyn natives, not served): only the members the app calls.
package com.qualcomm.qce.allplay.controllersdk;

public class UserPassword {
    public String userName = null;
    public String password = null;

    public UserPassword() { }
}
