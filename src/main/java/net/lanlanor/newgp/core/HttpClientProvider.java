package net.lanlanor.newgp.core;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The OkHttp client settings of the app's own checks.
 */
public class HttpClientProvider {

	public OkHttpClient.Builder createClientBuilder(Context ctx) {
		return new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS);
	}
}
