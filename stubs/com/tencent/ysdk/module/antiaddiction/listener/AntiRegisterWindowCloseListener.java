/*
 * Stand-in for the YSDK anti-addiction SDK, which no registry serves: told when the real-name
 * window closes.
 */
package com.tencent.ysdk.module.antiaddiction.listener;

public interface AntiRegisterWindowCloseListener {
    void onWindowClose();
}
