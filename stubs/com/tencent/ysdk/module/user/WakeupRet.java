/*
 * Stand-in for the YSDK sign-in SDK, which no registry serves: the user the app was woken up for.
 */
package com.tencent.ysdk.module.user;

public class WakeupRet {
    public final String open_id;

    public WakeupRet(String openId) {
        this.open_id = openId;
    }
}
