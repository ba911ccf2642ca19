/*
 * Stand-in for the YSDK anti-addiction SDK, which no registry serves: one instruction. ret 0 means
 * it is to be executed; type says how (1 prompt, 2 prompt then exit, 3 web page at url), and modal
 * 1 means closing it ends the app.
 */
package com.tencent.ysdk.module.antiaddiction.model;

public class AntiAddictRet {
    public final int ret;
    public final int type;
    public final String title;
    public final String content;
    public final int modal;
    public final String url;

    public AntiAddictRet(int ret, int type, String title, String content, int modal, String url) {
        this.ret = ret;
        this.type = type;
        this.title = title;
        this.content = content;
        this.modal = modal;
        this.url = url;
    }
}
