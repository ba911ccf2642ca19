/*
 * Stand-in for the YSDK sign-in SDK, which no registry serves: the platforms a login can use.
 */
package com.tencent.ysdk.framework.common;

public enum ePlatform {
    Guest
}
