/*
 * Stand-in for the YSDK sign-in SDK, which no registry serves: a user-relation result, which the
 * app only logs.
 */
package com.tencent.ysdk.module.user;

public class UserRelationRet {
}
