/*
 * Keeps one selected VPN config and one dispatch group in static fields, and mirrors them in the
 * "account" prefs as JSON text. getInstance loads prefs into memory on its first call only. After
 * that, memory changes only through the set methods or refresh, and prefs change only through the
 * save methods, so a caller that wants both updated must call both. All instances share the same
 * static state.
 */
package net.lanlanor.newgp.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;

import net.lanlanor.newgp.DispatchServer;
import net.lanlanor.newgp.VpnConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the VPN config the last preauth built (or the user picked) and the chosen dispatch group,
 * in memory and in prefs "account" (keys "vpnconfig" and "dispatch", JSON text).
 */
public class VpnManager {

	private static VpnManager instance;
	private static VpnConfig config;
	private static DispatchServer dispatch;

	public static synchronized VpnManager getInstance(Context context) {
		if (instance == null) {
			instance = new VpnManager();
			// Only the first call reads prefs; later calls return the same instance without
			// rereading.
			refresh(context);
		}
		return instance;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("account", Context.MODE_PRIVATE);
	}

	/** Reads the stored config and dispatch group back into memory. */
	public static synchronized void refresh(Context context) {
		SharedPreferences prefs = prefs(context);
		try {
			String c = prefs.getString("vpnconfig", "");
			// An absent or empty value means no config; malformed JSON text throws and lands in
			// the catch below.
			config = "".equals(c) ? null : VpnConfig.fromJson(new JSONObject(c));
			String d = prefs.getString("dispatch", "");
			if ("".equals(d)) {
				dispatch = null;
			} else {
				JSONObject json = new JSONObject(d);
				dispatch = new DispatchServer();
				dispatch.id = json.getInt("id");
				// A missing name becomes null and a missing defaultserver becomes 0, while a
				// missing id or type throws.
				dispatch.name = json.optString("name", null);
				dispatch.type = json.getInt("type");
				dispatch.defaultServer = json.optInt("defaultserver");
			}
		} catch (JSONException e) {
			// Any parse failure clears both values, even when only one of the two strings was bad,
			// so memory never keeps half of a stored pair.
			config = null;
			dispatch = null;
		}
	}

	public VpnConfig getConfig() {
		return config;
	}

	/**
	 * The list holds at most one element: the current config, or nothing when it is null.
	 */
	public Collection<VpnConfig> getConfigs() {
		ArrayList<VpnConfig> configs = new ArrayList<VpnConfig>();
		if (config != null)
			configs.add(config);
		return configs;
	}

	public DispatchServer getSelectedDispatch() {
		return dispatch;
	}

	public static synchronized void setVpnConfig(VpnConfig vpnConfig) {
		config = vpnConfig;
	}

	/**
	 * Writes prefs only; the in-memory config stays as it was until setVpnConfig or refresh.
	 */
	public static void saveVpnConfig(Context context, VpnConfig vpnConfig) {
		prefs(context).edit().putString("vpnconfig", vpnConfig.toJson().toString()).commit();
	}

	public static synchronized void setSelectedDispatch(DispatchServer server) {
		dispatch = server;
	}

	/**
	 * Writes the same keys refresh reads back, so a saved group returns through refresh with the
	 * same id, name, type and defaultserver; like saveVpnConfig, it touches prefs only.
	 */
	public static void saveSelectedDispatch(Context context, DispatchServer server) {
		JSONObject json = new JSONObject();
		try {
			json.put("id", server.id);
			json.put("name", server.name);
			json.put("type", server.type);
			json.put("defaultserver", server.defaultServer);
		} catch (JSONException e) {
		}
		prefs(context).edit().putString("dispatch", json.toString()).commit();
	}

	/** Drops the selected config (memory and prefs): the next connect takes preauth's anew. */
	public static synchronized void resetSelection(Context context) {
		// Only the config is dropped; the selected dispatch group stays in memory and in prefs.
		config = null;
		prefs(context).edit().remove("vpnconfig").commit();
	}
}
