/*
 * Stand-in for the YSDK sign-in SDK, which no registry serves: the result of a login. flag 0 is
 * success; any other flag is a failure code, with msg where the SDK gives one.
 */
package com.tencent.ysdk.module.user;

public class UserLoginRet {
    public final int flag;
    public final String msg;
    public final String open_id;
    private final String accessToken;

    public UserLoginRet(int flag, String msg, String openId, String accessToken) {
        this.flag = flag;
        this.msg = msg;
        this.open_id = openId;
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
