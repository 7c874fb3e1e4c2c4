/*
 * Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk), which no registry serves. The
 * API it makes answers from the phone: the support level the installed WeChat (com.tencent.mm)
 * declares in its meta-data, 0 when WeChat is not installed. A request it is handed opens nothing
 * (no WeChat app runs here), so no payment is made.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return getWXAppSupportAPI() > 0;
			}

			@Override
			public int getWXAppSupportAPI() {
				try {
					ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.tencent.mm",
							PackageManager.GET_META_DATA);
					return info.metaData == null ? 0 : info.metaData.getInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION");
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
