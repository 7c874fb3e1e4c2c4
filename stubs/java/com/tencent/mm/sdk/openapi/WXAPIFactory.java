/*
 * Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk), which no registry serves. The
 * API it makes answers as a phone without WeChat: support level 0, unless a test's own call sets
 * installedApi and WeChat (com.tencent.mm) is installed. A request it is handed opens nothing (no
 * WeChat app runs here), so no payment is made.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {

	/** The API level an installed WeChat answers; only a test sets it. */
	public static int installedApi = 0;

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return getWXAppSupportAPI() > 0;
			}

			@Override
			public int getWXAppSupportAPI() {
				try {
					context.getPackageManager().getApplicationInfo("com.tencent.mm", 0);
					return installedApi;
				} catch (PackageManager.NameNotFoundException e) {
					return 0;
				}
			}

			@Override
			public boolean sendReq(PayReq req) {
				return getWXAppSupportAPI() > 0;
			}
		};
	}
}
