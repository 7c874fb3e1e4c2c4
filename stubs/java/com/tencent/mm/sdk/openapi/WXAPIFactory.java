/*
 * Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk), which no registry serves. The
 * API it makes answers as on a phone without WeChat: support level 0, and a request is not sent.
 * Only a test's own call may set otherwise (supportApi, then lastReq holds what was sent).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
	/** WeChat's API level; 0 = not installed. */
	public static int supportApi = 0;
	/** The last pay request handed to an installed WeChat. */
	public static PayReq lastReq = null;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return supportApi > 0;
			}

			@Override
			public int getWXAppSupportAPI() {
				return supportApi;
			}

			@Override
			public boolean sendReq(PayReq req) {
				if (supportApi == 0)
					return false;
				lastReq = req;
				return true;
			}
		};
	}
}
