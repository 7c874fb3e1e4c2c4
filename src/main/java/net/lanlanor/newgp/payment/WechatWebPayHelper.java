/*
 * A pay channel that only hands the key "wechatweb" to OrderPayChannel and adds no behaviour of
 * its own.
 */
package net.lanlanor.newgp.payment;

import android.app.Activity;

/**
 * WeChat pay through its web page: the server's order page opens in the browser.
 */
public class WechatWebPayHelper extends OrderPayChannel {

    public WechatWebPayHelper(Activity activity) {
        super(activity, "wechatweb");
    }
}
