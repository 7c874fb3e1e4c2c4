/*
 * Supplies only the channel name "alipayweb"; the inherited pay opens the server's payurl in the
 * browser.
 */
package net.lanlanor.newgp.payment;

import android.app.Activity;

/**
 * Alipay through its web page: the server's order page opens in the browser.
 */
public class AlipayWebPayHelper extends OrderPayChannel {

    public AlipayWebPayHelper(Activity activity) {
        super(activity, "alipayweb");
    }
}
