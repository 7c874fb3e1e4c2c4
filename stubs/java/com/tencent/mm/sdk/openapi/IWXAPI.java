/*
 * Stand-in for the WeChat SDK's IWXAPI (com.tencent.mm.sdk), which no registry serves: only the
 * members the app calls. See WXAPIFactory for what it answers.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

public interface IWXAPI {
	boolean registerApp(String appId);

	/** The WeChat API level of the installed app; 0 when WeChat is not installed. */
	int getWXAppSupportAPI();

	boolean sendReq(PayReq req);
}
