package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Routes of the backend stand-in (see Backend): feedback cases, known to the phone by their ids
 * (a user may write before registering). A case holds its messages (owner 0 = user, 1 = service).
 * The stand-in's service answers each user message at once, so the case has an answer the user
 * has not read until the conversation is loaded again.
 */
public class FeedbackRoutes {

	public static class Case {
		public int id;
		public String title, createTime;
		public final List<JSONObject> messages = new ArrayList<JSONObject>();
		public boolean unread;
	}

	public static final List<Case> cases = Collections.synchronizedList(new ArrayList<Case>());
	private static int nextId;

	public static void install(Backend b) {
		cases.clear();
		nextId = 1001;

		// {userdeviceinfo, content} -> {caseid, title, createtime}
		b.route("feedback", (body, ex) -> {
			String content = body.optString("content", "");
			if (content.isEmpty()) return new JSONObject().put("result", false);
			Case c = new Case();
			synchronized (cases) {
				c.id = nextId++;
				cases.add(c);
			}
			c.title = content.length() > 30 ? content.substring(0, 30) : content;
			c.createTime = now();
			add(c, content);
			return new JSONObject().put("result", true).put("caseid", c.id).put("title", c.title)
					.put("createtime", c.createTime);
		});

		// {userdeviceinfo, caseid, content} -> {result}
		b.route("feedbackreply", (body, ex) -> {
			Case c = find(body);
			String content = body.optString("content", "");
			if (c == null || content.isEmpty()) return new JSONObject().put("result", false);
			add(c, content);
			return new JSONObject().put("result", true);
		});

		// {userdeviceinfo, caseid} -> {feedbackdetail:[{owner, content, caseid, createtime}]}; read now
		b.route("feedbackdetail", (body, ex) -> {
			Case c = find(body);
			if (c == null) return new JSONObject().put("result", false);
			c.unread = false;
			return new JSONObject().put("feedbackdetail", new JSONArray(c.messages));
		});

		b.route("deletefeedback", (body, ex) -> {
			Case c = find(body);
			if (c != null) cases.remove(c);
			return new JSONObject().put("result", c != null);
		});

		// {userdeviceinfo, caseids} -> {cases:[{caseid, title, createtime, status (1 = unread answer)}]}
		// for those of the ids that still exist
		b.route("feedbacklist", (body, ex) -> {
			JSONArray list = new JSONArray();
			JSONArray ids = body.optJSONArray("caseids");
			for (int i = 0; ids != null && i < ids.length(); i++) {
				Case c = find(ids.optInt(i));
				if (c != null) list.put(new JSONObject().put("caseid", c.id).put("title", c.title)
						.put("createtime", c.createTime).put("status", c.unread ? 1 : 0));
			}
			return new JSONObject().put("cases", list);
		});
	}

	/** The user's message and the service's answer to it. */
	private static void add(Case c, String content) throws Exception {
		int n = c.messages.size() / 2 + 1;
		c.messages.add(message(c, 0, content));
		c.messages.add(message(c, 1, "Case " + c.id + ", message " + n + ": we received \""
				+ (content.length() > 40 ? content.substring(0, 40) + "..." : content)
				+ "\" and are looking into it."));
		c.unread = true;
	}

	private static JSONObject message(Case c, int owner, String content) throws Exception {
		return new JSONObject().put("owner", owner).put("content", content).put("caseid", c.id)
				.put("createtime", now());
	}

	private static Case find(JSONObject body) {
		return find(body.optInt("caseid"));
	}

	public static Case find(int id) {
		synchronized (cases) {
			for (Case c : cases) if (c.id == id) return c;
		}
		return null;
	}

	private static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		return f.format(new Date());
	}
}
