package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Routes of the backend stand-in (see Backend): the recommended-content list (getRecommendList,
 * paged by offset), its votes (vote/up, vote/down) and play counts (handlePlaytimes), and files served by GET
 * /files/name (the items' pictures and the update file offered through preauth3).
 */
public class ContentRoutes {

	/** Items one getRecommendList answer holds at most. */
	public static final int PAGE = 10;
	/** Items of a fresh stand-in. */
	public static final int ITEMS = 25;

	/** A content item with its counts. */
	public static class Item {
		public int id, playFlag, playtimes, up, down;
		public String title, summary, image;
	}

	public static final List<Item> items = Collections.synchronizedList(new ArrayList<Item>());
	/** Files by name, served by GET /files/name. */
	public static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

	public static void install(Backend b) {
		items.clear();
		files.clear();
		for (int i = 1; i <= ITEMS; i++) {
			Item item = new Item();
			item.id = 100 + i;
			item.title = "Recommended story " + i;
			item.summary = "What story " + i + " is about, in one line.";
			item.playFlag = i % 2;
			item.playtimes = 10 * i;
			item.up = i;
			item.down = i / 2;
			item.image = "story" + i + ".png";
			files.put(item.image, png(new Color(40 * i % 256, 90, 200 - 7 * i)));
			items.add(item);
		}

		// offset counts the items the app already has: 0 starts at the first item, 10 at the eleventh.
		b.route("getRecommendList", (body, ex) -> {
			int start = Math.max(0, body.optInt("offset", 0));
			JSONArray list = new JSONArray();
			synchronized (items) {
				for (int i = start; i < items.size() && i < start + PAGE; i++) {
					Item item = items.get(i);
					JSONObject jo = new JSONObject();
					jo.put("id", item.id);
					jo.put("title", item.title);
					jo.put("summary", item.summary);
					jo.put("imageurl", b.url + "files/" + item.image);
					jo.put("playflag", item.playFlag);
					jo.put("playtimes", item.playtimes);
					jo.put("up", item.up);
					jo.put("down", item.down);
					list.put(jo);
				}
			}
			return list;
		});

		b.route("vote/up", (body, ex) -> count(body, 1));
		b.route("vote/down", (body, ex) -> count(body, 2));
		b.route("handlePlaytimes", (body, ex) -> count(body, 3));

		// GET /files/name; an unknown name answers 404
		b.route("files", (body, ex) -> {
			String path = ex.getRequestURI().getPath();
			return files.get(path.substring(path.lastIndexOf('/') + 1));
		});
	}

	/**
	 * Offers an update through preauth3 (Backend.update): the file name is served at
	 * /files/name with the given bytes, or not served at all when data is null.
	 */
	public static void offerUpdate(Backend b, String name, byte[] data) throws Exception {
		if (data != null) {
			files.put(name, data);
		}
		JSONObject update = new JSONObject();
		update.put("needupdate", "1");
		update.put("updateurl", b.url + "files/" + name);
		update.put("updatetitle", "New version");
		update.put("description", "A new version of the app is ready (" + (data == null ? 0 : data.length) + " bytes).");
		update.put("updateaction", "1");
		b.update = update;
	}

	/** The item a body's id names, or null (404). */
	public static Item item(int id) {
		synchronized (items) {
			for (Item item : items) {
				if (item.id == id) {
					return item;
				}
			}
		}
		return null;
	}

	// what: 1 up vote, 2 down vote, 3 one play; answers the item's counts
	private static JSONObject count(JSONObject body, int what) throws Exception {
		Item item = item(body.optInt("id", -1));
		if (item == null) {
			return null;
		}
		JSONObject jo = new JSONObject();
		synchronized (item) {
			if (what == 1) item.up++;
			if (what == 2) item.down++;
			if (what == 3) item.playtimes++;
			jo.put("id", item.id);
			jo.put("up", item.up);
			jo.put("down", item.down);
			jo.put("playtimes", item.playtimes);
		}
		return jo;
	}

	private static byte[] png(Color color) {
		BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 160, 90);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
