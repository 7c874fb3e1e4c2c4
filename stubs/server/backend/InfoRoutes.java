package backend;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Routes of the backend stand-in (see Backend): general info (getGeneral), the FAQ list (question)
 * and the FAQ pages and download page it serves as HTML.
 */
public class InfoRoutes {

	/** The service's mail address that getGeneral hands out (VpnAbout copies it). */
	public static String serviceMail = "service@newgp.example";

	/** FAQ topic (the app's key prefix) -> {title, page text}. */
	public static final Map<String, String[]> faq = new LinkedHashMap<String, String[]>();

	public static void install(Backend b) {
		faq.clear();
		faq.put("connect", new String[] {"The connection keeps dropping",
				"Pick another server on the connect tab and connect again; a server with a stronger signal holds better."});
		faq.put("order", new String[] {"I paid but my plan did not change",
				"Payments take up to a few minutes. Open My orders to see the state of each order, then write to us with the order number."});
		faq.put("use", new String[] {"I did not get the mail to bind my address",
				"Check the spam folder, then bind the address again from Account security."});
		faq.put("plan", new String[] {"Does the VIP plan use my mobile data?",
				"The VPN carries your traffic over your own connection, so mobile data is still counted by your carrier."});

		// {userdeviceinfo(, nginx0, nginx0_2, nginx1)} -> the account's mail state and the service's links
		b.route("getGeneral", (body, ex) -> {
			Backend.Account a = b.account(body);
			b.deviceId = body.optString("nginx0_2", b.deviceId);
			return new JSONObject()
					.put("emailvalidate", a != null && !a.email.isEmpty() ? "1" : "0")
					.put("emailusername", a != null ? a.username : "unknown")
					.put("share_url", b.url + "download")
					.put("pre_obscure_url", b.url + "pre")
					.put("post_obscure_url", b.url + "post")
					.put("similar_vpn_url", b.url + "similar")
					.put("recommend_content_web_format", "false")
					.put("recommend_content_web_format_address", "")
					.put("showqq", "0")
					.put("qq", "")
					.put("help_url", b.url + "faq")
					.put("pinginterval", "300")
					.put("email", serviceMail)
					.put("score_store_address", "market://details?id=net.lanlanor.newgp")
					.put("recommend_google_sku", "");
		});

		// -> scroll, scrolltext and each topic's title (<topic>faq) and page (<topic>url)
		b.route("question", (body, ex) -> {
			JSONObject o = new JSONObject().put("scroll", true).put("scrolltext", faq.get("connect")[0]);
			for (Map.Entry<String, String[]> e : faq.entrySet()) {
				o.put(e.getKey() + "faq", e.getValue()[0]).put(e.getKey() + "url", b.url + "faq/" + e.getKey());
			}
			return o;
		});

		// GET faq/<topic> -> the page
		b.route("faq", (body, ex) -> {
			String path = ex.getRequestURI().getPath();
			String[] page = faq.get(path.substring(path.lastIndexOf('/') + 1));
			if (page == null) return null;
			return "<html><head><title>" + page[0] + "</title></head><body><h1>" + page[0] + "</h1><p>"
					+ page[1] + "</p></body></html>";
		});

		// the download address (AppConfig.downloadAddress, share_url) the app copies and shares
		b.route("download", (body, ex) -> "<html><head><title>Download</title></head><body><a href=\"" + b.url
				+ "download\">Download the app</a></body></html>");
	}
}
