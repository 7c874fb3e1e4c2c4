package backend;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Routes of the backend stand-in (see Backend): accounts, passwords, email binding, plan status. */
public class AccountRoutes {

	/** Addresses a password reminder went to (getPassword), one per found account. */
	public static final List<String> passwordMails = Collections.synchronizedList(new ArrayList<String>());

	private static int next;
	private static final String MAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

	public static void install(Backend b) {
		passwordMails.clear();
		next = 0;

		// A body without a name gets a new account; a known name with its password gets the same one.
		b.route("register", (body, ex) -> {
			String name = body.optString("username", "");
			String password = body.optString("password", "");
			JSONObject r = new JSONObject();
			r.put("session_url", b.url);
			r.put("fileserver_port", String.valueOf(b.server.getAddress().getPort()));
			Backend.Account a;
			if (name.isEmpty()) {
				a = newAccount(b);
			} else {
				a = b.accounts.get(name);
				if (a == null) {
					r.put("result", false);
					r.put("error_message", "The account " + name + " does not exist.");
					return r;
				}
				if (!a.password.equals(password)) {
					r.put("result", false);
					r.put("error_message", "failed");
					r.put("error_message_detail", "Wrong password for " + name + ".");
					return r;
				}
			}
			r.put("result", true);
			r.put("username", a.username);
			r.put("password", a.password);
			return r;
		});

		b.route("bindemail", (body, ex) -> {
			Backend.Account a = b.account(body);
			String email = body.optString("email", "").trim();
			Backend.Account owner = byEmail(b, email);
			JSONObject r = new JSONObject();
			String error = null;
			if (a == null)
				error = "Unknown account.";
			else if (!email.matches(MAIL))
				error = "Not a valid email address: " + email;
			else if (owner != null && owner != a)
				error = "This email is bound to another account.";
			if (error == null)
				a.email = email;
			else
				r.put("errormessage", error);
			r.put("result", error == null);
			return r;
		});

		b.route("updatepassword", (body, ex) -> {
			Backend.Account a = b.account(body);
			String password = body.optString("password", "");
			boolean ok = a != null && !password.isEmpty();
			if (ok)
				a.password = password;
			return new JSONObject().put("result", ok);
		});

		b.route("getPassword", (body, ex) -> {
			Backend.Account a = byEmail(b, body.optString("emailaddress", "").trim());
			if (a != null)
				passwordMails.add(a.email);
			return new JSONObject().put("result", a != null);
		});

		b.route("saveRegisterFailedMail", (body, ex) -> {
			String email = body.optString("emailaddress", "").trim();
			return new JSONObject().put("result", email.matches(MAIL));
		});

		b.route("switchAccount", (body, ex) -> {
			JSONObject info = body.optJSONObject("userdeviceinfo");
			Backend.Account a = b.account(body);
			JSONObject r = new JSONObject();
			if (a == null || info == null || !a.password.equals(info.optString("password"))) {
				r.put("reply", "Wrong user name or password.");
			} else {
				r.put("reply", "ok");
				r.put("signcontinuousdays", 0);
			}
			return r;
		});

		b.route("getAccountStatus", (body, ex) -> {
			Backend.Account a = b.account(body);
			if (a == null)
				return null;
			long left = Math.max(0, a.planEnd - System.currentTimeMillis());
			JSONObject r = new JSONObject();
			r.put("remainedtraffic", a.trafficLeft < 0 ? "不限流量" : a.trafficLeft + "MB");
			r.put("timeplanstoptime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(a.planEnd)));
			r.put("daydifference", String.valueOf((left + 86399999L) / 86400000L));
			return r;
		});
	}

	/** A new account with a generated name and password and a 7-day trial plan. */
	public static Backend.Account newAccount(Backend b) {
		Backend.Account a = new Backend.Account();
		synchronized (AccountRoutes.class) {
			do {
				a.username = "u" + (100001 + next++);
			} while (b.accounts.containsKey(a.username));
		}
		a.password = Long.toString((long) (Math.random() * 1e9) + 100000000L, 36);
		a.planEnd = System.currentTimeMillis() + 7 * 86400000L;
		b.accounts.put(a.username, a);
		return a;
	}

	private static Backend.Account byEmail(Backend b, String email) {
		if (email.isEmpty())
			return null;
		synchronized (b.accounts) {
			for (Backend.Account a : b.accounts.values())
				if (email.equalsIgnoreCase(a.email))
					return a;
		}
		return null;
	}
}
