package backend;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes of the backend stand-in (see Backend): the server groups. Seeds Backend.groups with free
 * (type 0) and VIP (type 1) groups and answers getconfig3 (the list the app's server screen shows)
 * and getpingconfig (the groups the app pings) from them.
 */
public class ServerRoutes {

	public static void install(Backend b) {
		group(b, 1, 0, "Japan Free", 1, "Japan", 3, 1);
		group(b, 2, 0, "Singapore Free", 2, "Singapore", 2, 0);
		group(b, 11, 1, "Hong Kong VIP", 3, "Hong Kong", 4, 0);
		group(b, 12, 1, "United States VIP", 4, "United States", 4, 0);
		group(b, 13, 1, "Germany VIP", 5, "Germany", 1, 0);

		// The group list; the first element also carries the list's md5 and the used-up dialog.
		b.route("getconfig3", (body, ex) -> {
			JSONArray list = new JSONArray();
			for (Backend.Group g : snapshot(b)) {
				list.put(new JSONObject().put("id", g.id).put("name", g.name).put("type", g.type)
						.put("level", g.level).put("defaultserver", g.defaultServer).put("ip", g.ip)
						.put("countryname", g.countryName).put("country", g.country));
			}
			if (list.length() > 0) {
				boolean usedUp = usedUp(b, b.account(body));
				JSONObject dialog = new JSONObject().put("dialog_title", "Traffic used up")
						.put("dialog_content", "Your VIP traffic is used up. Buy a plan to keep using VIP servers.")
						.put("dialog_button", "Buy a plan");
				list.getJSONObject(0).put("dispatchmd5", md5(b))
						.put("traffic_usedupdialog", new JSONObject()
								.put("trafficusedup_dialogshow", usedUp).put("dialog", dialog));
			}
			return list;
		});

		// The groups to ping: every group the list shows, at this stand-in's own listener (the
		// groups' ss-server starts only with the first preauth3).
		b.route("getpingconfig", (body, ex) -> {
			JSONArray list = new JSONArray();
			for (Backend.Group g : snapshot(b)) {
				list.put(new JSONObject().put("groupid", g.id).put("ip", g.ip).put("type", g.type)
						.put("port", String.valueOf(b.server.getAddress().getPort())));
			}
			return list;
		});
	}

	/** Whether VIP servers open the used-up dialog for this account. */
	static boolean usedUp(Backend b, Backend.Account a) {
		if (a != null && a.trafficLeft == 0) return true;
		if (a != null && a.vip) return false;
		for (Backend.Group g : snapshot(b)) {
			if (g.type == 1 && g.trafficUsedUp) return true;
		}
		return false;
	}

	/** md5 of everything the list shows, so any change of the groups changes it. */
	static String md5(Backend b) {
		StringBuilder s = new StringBuilder();
		for (Backend.Group g : snapshot(b)) {
			s.append(g.id).append('|').append(g.name).append('|').append(g.type).append('|').append(g.level)
					.append('|').append(g.country).append('|').append(g.countryName).append('|')
					.append(g.defaultServer).append('|').append(g.ip).append(';');
		}
		return DigestUtils.md5Hex(s.toString());
	}

	private static List<Backend.Group> snapshot(Backend b) {
		synchronized (b.groups) {
			return new ArrayList<Backend.Group>(b.groups);
		}
	}

	private static void group(Backend b, int id, int type, String name, int country, String countryName,
			int level, int defaultServer) {
		Backend.Group g = new Backend.Group();
		g.id = id;
		g.type = type;
		g.name = name;
		g.country = country;
		g.countryName = countryName;
		g.level = level;
		g.defaultServer = defaultServer;
		// free users have no VIP traffic: the VIP groups open the used-up dialog for them
		g.trafficUsedUp = type == 1;
		b.groups.add(g);
	}
}
