/*
 * Holds one VPN profile and converts it to and from JSON. toJson writes every field under a key of
 * the same name and fromJson reads them back with defaults, so a round trip keeps the values;
 * remotes become an array of ip/port objects. Missing keys never leave remotes or disallowedApps
 * null.
 */
package net.lanlanor.newgp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One VPN profile as ConfigParser reads it from the OpenVPN-style config text: the server's
 * label, the remote, the SOCKS proxy line (in configText), the tunnel's server and method, the
 * apps kept out of the VPN, and the account that signs in.
 */
public class VpnConfig {

	/**
	 * One remote endpoint. port is kept as text, just as fromJson reads it with optString.
	 */
	public static class Remote {
		public String ip;
		public String port;
	}

	/** The server's label (cfg_name). */
	public String configName;
	/** The whole config text the profile was read from (socks-proxy, remote ... lines). */
	public String configText = "";
	/**
	 * LinkedHashSet keeps insertion order and drops duplicate package names, and toJson writes
	 * them in that order.
	 */
	public Set<String> disallowedApps = new LinkedHashSet<String>();
	/** The tunnel's encryption method (config line "method"), handed to the tunnel as -m. */
	public String authToken;
	/** The config's "cipher" line; the tunnel gets it as its extra arguments. */
	public String cipherName;
	/** The tunnel server's address (config line "outerip"). */
	public String serverAddress;
	/** 1 when the config's "bypass" line is 1. */
	public int bypassEnabled;
	/** 0 free, 1 VIP (config line "servertype"). */
	public int serverType;
	/**
	 * Text flag: "0" by default, and also when the JSON has no such key.
	 */
	public String defaultFlag = "0";
	/** JSON text with extra fields of the server, e.g. "country". */
	public String extraInfo = "{}";
	/**
	 * Sign-in account. Both are null when the keys are absent from the JSON.
	 */
	public String username;
	public String password;
	/**
	 * Never null: empty by default, and sized to the JSON array in fromJson (0 when the array is
	 * missing).
	 */
	public Remote[] remotes = new Remote[0];

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		// If a put throws, the exception is dropped and the object is returned with only the
		// fields written before it.
		try {
			json.put("configName", configName);
			json.put("configText", configText);
			json.put("disallowedApps", new JSONArray(disallowedApps));
			json.put("authToken", authToken);
			json.put("cipherName", cipherName);
			json.put("serverAddress", serverAddress);
			json.put("bypassEnabled", bypassEnabled);
			json.put("serverType", serverType);
			json.put("defaultFlag", defaultFlag);
			json.put("extraInfo", extraInfo);
			json.put("username", username);
			json.put("password", password);
			JSONArray remoteArray = new JSONArray();
			for (Remote remote : remotes) {
				// Each remote becomes an {ip, port} object. A put with a null value leaves that
				// key out.
				remoteArray.put(new JSONObject().put("ip", remote.ip).put("port", remote.port));
			}
			json.put("remotes", remoteArray);
		} catch (JSONException e) {
		}
		return json;
	}

	public static VpnConfig fromJson(JSONObject json) {
		VpnConfig config = new VpnConfig();
		// The null default keeps a missing key as null rather than turning it into the empty
		// string.
		config.configName = json.optString("configName", null);
		// No default is given here, so a missing key yields the empty string.
		config.configText = json.optString("configText");
		JSONArray apps = json.optJSONArray("disallowedApps");
		// The loop condition also guards against a missing array, and each entry is read as text.
		for (int i = 0; apps != null && i < apps.length(); i++)
			config.disallowedApps.add(apps.optString(i));
		config.authToken = json.optString("authToken", null);
		config.cipherName = json.optString("cipherName", null);
		config.serverAddress = json.optString("serverAddress", null);
		// optInt yields 0 when the key is missing or not a number, and the same holds for
		// serverType.
		config.bypassEnabled = json.optInt("bypassEnabled");
		config.serverType = json.optInt("serverType");
		config.defaultFlag = json.optString("defaultFlag", "0");
		config.extraInfo = json.optString("extraInfo", "{}");
		config.username = json.optString("username", null);
		config.password = json.optString("password", null);
		JSONArray remoteArray = json.optJSONArray("remotes");
		// A missing "remotes" array gives an empty array, never null.
		int n = remoteArray == null ? 0 : remoteArray.length();
		config.remotes = new Remote[n];
		for (int i = 0; i < n; i++) {
			JSONObject r = remoteArray.optJSONObject(i);
			config.remotes[i] = new Remote();
			config.remotes[i].ip = r.optString("ip");
			config.remotes[i].port = r.optString("port");
		}
		return config;
	}
}
