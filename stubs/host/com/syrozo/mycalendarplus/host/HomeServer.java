/*
 * Replacement, for runs and tests only, of the app's home server and of Facebook's Graph API. It is
 * not the real service: an in-memory HTTP server on 127.0.0.1 that keeps real state until stop().
 *
 *   POST <home>/ajax/mobile.php   form-encoded UTF-8, "action" + the app's server params; "s" must
 *                                 be the app's signature of all the other params, or HTTP 403.
 *   GET  <home>/confirm?token=..  the confirmation link mailed to an account: confirms its email.
 *   GET  <graph>/me, me/friends, me/apprequests    served from a JSON data file (see graph.json;
 *                                 a birthday "+N" or "+N/YYYY" means N days from today);
 *   <graph>/<request id>?method=delete             removes that app request.
 *
 * Mail the server would send (confirmation links, temporary PINs, invites) is printed and kept in
 * outbox(). It uses org.json: the tests have it from the android-all jar; to run it on its own
 * (two phones sharing one server) put that jar on the class path:
 *   java -cp target/test-classes:<android-all.jar> com.syrozo.mycalendarplus.host.HomeServer 0 stubs/host/graph.json
 */
package com.syrozo.mycalendarplus.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeServer {
	static class User { String id, account, phoneHash, email, name, fbUid; int invited, fbImported; }

	static class Account {
		String id, email, pin, token;
		boolean confirmed;
		int step = 1;
		JSONObject profile = new JSONObject(), settings = new JSONObject();
		Map<String, JSONObject> calendar = new LinkedHashMap<>();
		Set<String> noDetect = new HashSet<>();   // emails an unlink asked not to auto-link again
	}

	/** A birthday request ("sms"/"email": from a user to a phone/email hash) or an answer to one ("answer": to a user). */
	static class Entry { String id, kind, from, to, name; JSONObject data; boolean done; }

	private static final Set<String> NEEDS_ACCOUNT = new HashSet<>(Arrays.asList("account_step", "account_anniversary",
			"account_profile", "account_resend_confirmation", "account_unlink", "account_reset", "account_calendar_sync",
			"account_calendar_get", "account_settings_save", "account_settings_get"));
	private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
	private static final String[] PROFILE = { "name", "birthday", "gender", "anniversary", "spouse_first_name",
			"spouse_last_name", "birth_year_private" };

	private final HttpServer http;
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Entry> entries = new LinkedHashMap<>();
	private final Map<String, Map<String, JSONObject>> notes = new HashMap<>();
	private final Map<String, Integer> counts = new HashMap<>();
	private final List<String> outbox = new ArrayList<>();
	private final JSONObject config = new JSONObject(), once = new JSONObject();
	private final SecureRandom random = new SecureRandom();
	private String smsMessage;
	private int nextId = 1000;
	private JSONObject me;
	private JSONArray friends, apprequests;

	private HomeServer(int port, File graphData) throws Exception {
		config.put("checklist", true).put("checklist_inviter", false).put("email_inviter", false)
				.put("contact_stats", false)
				.put("permissions", new JSONArray(Arrays.asList("user_birthday", "friends_birthday", "email", "publish_actions")));
		JSONObject g = new JSONObject(new String(Files.readAllBytes(graphData.toPath()), StandardCharsets.UTF_8));
		me = g.optJSONObject("me") != null ? g.getJSONObject("me") : new JSONObject();
		friends = g.optJSONArray("friends") != null ? g.getJSONArray("friends") : new JSONArray();
		apprequests = g.optJSONArray("apprequests") != null ? g.getJSONArray("apprequests") : new JSONArray();
		expandBirthday(me);
		for (int i = 0; i < friends.length(); i++) expandBirthday(friends.getJSONObject(i));

		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/m", ex -> serve(ex, true));
		http.createContext("/graph", ex -> serve(ex, false));
		http.start();
	}

	/** Starts the server on 127.0.0.1 (port 0: any free port) with the Graph data of that file. */
	public static HomeServer start(int port, File graphData) {
		try {
			return new HomeServer(port, graphData);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (Exception e) {
			throw new IllegalArgumentException("bad Graph data in " + graphData, e);
		}
	}

	public String homeUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/m"; }
	public String graphUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/graph"; }
	public void stop() { http.stop(0); }

	/** Sets a value of the config sent in the reply to "config" (checklist, email_inviter, request_text...). */
	public synchronized void setConfig(String key, Object value) {
		try { config.put(key, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
	}
	/** Adds a key to the next reply only, e.g. sendOnce("prompt_to_rate", "1") or ("new_version", "2.0"). */
	public synchronized void sendOnce(String key, Object value) {
		try { once.put(key, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
	}
	/** The SMS text format (with one %s for the link) that attempt_sms replies carry; null (default): none. */
	public synchronized void setSmsMessage(String format) { smsMessage = format; }
	/** Mail sent so far, each "to: ...\nsubject: ...\n\nbody". */
	public synchronized List<String> outbox() { return new ArrayList<>(outbox); }
	/** How many calls of that action were accepted. */
	public synchronized int count(String action) { return counts.getOrDefault(action, 0); }
	/** The mobile user ids known, in order of first call. */
	public synchronized List<String> mobileIds() { return new ArrayList<>(users.keySet()); }

	/** Mobile ids of the users that asked that phone hash for a birthday. */
	public synchronized List<String> requestsFor(String phoneHash) {
		List<String> ids = new ArrayList<>();
		for (Entry e : entries.values()) if (e.kind.equals("sms") && e.to.equals(phoneHash)) ids.add(e.from);
		return ids;
	}

	/** A copy of the account with that email (id, login_email, pin, email_confirmed, step, profile, calendar, settings), or null. */
	public synchronized JSONObject accountInfo(String email) {
		Account a = byEmail(email);
		if (a == null) return null;
		try {
			return new JSONObject(accountJson(a).toString()).put("pin", a.pin).put("profile", new JSONObject(a.profile.toString()))
					.put("calendar", new JSONArray(a.calendar.values())).put("settings", new JSONObject(a.settings.toString()));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Queues a notification for that mobile user's next "notifications" poll; data as NotificationUpdater reads it. */
	public synchronized void notify(String mobileId, String title, String message, JSONObject data) {
		notes.computeIfAbsent(mobileId, k -> new LinkedHashMap<>());
		String id = String.valueOf(nextId++);
		try {
			notes.get(mobileId).put(id, new JSONObject().put("id", id).putOpt("title", title).putOpt("message", message).putOpt("data", data));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		HomeServer s = start(port, new File(args.length > 1 ? args[1] : "stubs/host/graph.json"));
		System.out.println("home:  " + s.homeUrl());
		System.out.println("graph: " + s.graphUrl());
		System.out.println("(app settings: -Dmycalendar.home=" + s.homeUrl() + " -Dfacebook.graph=" + s.graphUrl() + ")");
	}

	// ---- HTTP

	private void serve(HttpExchange ex, boolean home) throws IOException {
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			synchronized (this) {
				if (home) home(ex, q, body); else graph(ex, q, body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "application/json", "{\"error\": " + JSONObject.quote(String.valueOf(e)) + "}");
		}
	}

	private void home(HttpExchange ex, Map<String, String> q, String body) throws Exception {
		String path = ex.getRequestURI().getPath();
		if (path.endsWith("/confirm")) {
			for (Account a : accounts.values()) {
				if (a.token != null && a.token.equals(q.get("token"))) {
					a.confirmed = true;
					send(ex, 200, "text/html", "<p>Your email " + a.email + " is confirmed.</p>");
					return;
				}
			}
			send(ex, 404, "text/html", "<p>Unknown or expired link.</p>");
		} else if (path.endsWith("/ajax/mobile.php") && ex.getRequestMethod().equals("POST")) {
			Map<String, String> p = form(body);
			String s = p.remove("s");
			if (s == null || !s.equals(signature(p))) {
				send(ex, 403, "application/json", new JSONObject().put("error", "bad signature").toString());
				return;
			}
			send(ex, 200, "application/json", act(p).toString());
		} else if (path.equals("/m") || path.equals("/m/")) {
			send(ex, 200, "text/html", "<p>Home server replacement. " + (q.containsKey("from") ? "Birthday request from user " + q.get("from") + "." : "") + "</p>");
		} else {
			send(ex, 404, "text/html", "<p>Not found.</p>");
		}
	}

	private void graph(HttpExchange ex, Map<String, String> q, String body) throws Exception {
		if (ex.getRequestMethod().equals("POST")) q.putAll(form(body));
		String path = ex.getRequestURI().getPath().substring("/graph".length()).replaceAll("/+", "/").replaceAll("^/|/$", "");
		Object reply = null;
		// Any access token in the query is ignored, and every call answers for the one user of the
		// data file; the Graph API itself refuses /me and its edges without a valid access token,
		// and it pages edge lists, which come back here whole with no paging object.
		if ("delete".equalsIgnoreCase(q.get("method")) || ex.getRequestMethod().equals("DELETE")) {
			for (int i = 0; i < apprequests.length(); i++) {
				if (path.equals(apprequests.getJSONObject(i).optString("id"))) { apprequests.remove(i); reply = true; break; }
			}
		} else if (path.equals("me")) reply = me;
		else if (path.equals("me/friends")) reply = new JSONObject().put("data", friends);
		else if (path.equals("me/apprequests")) reply = new JSONObject().put("data", apprequests);
		if (reply == null) {
			JSONObject err = new JSONObject().put("message", "Unknown path or object: /" + path).put("type", "GraphMethodException").put("code", 100);
			send(ex, 404, "application/json", new JSONObject().put("error", err).toString());
		} else {
			send(ex, 200, "application/json", reply.toString());
		}
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
	}

	// ---- home actions

	private JSONObject act(Map<String, String> p) throws JSONException {
		String action = p.getOrDefault("action", "");
		counts.merge(action, 1, Integer::sum);
		User u = p.get("id") == null && action.equals("config") ? new User() : user(p);   // no id issued for config alone
		Account a = u.account == null ? null : accounts.get(u.account);
		JSONObject r = new JSONObject();
		if (a == null && NEEDS_ACCOUNT.contains(action)) {
			r.put("error", "not linked to an account");
		} else switch (action) {
			case "config": r.put("config", config); break;
			case "detect":
				if (u.account == null) {
					JSONArray emails = array(p.get("emails"));
					for (int i = 0; i < emails.length() && u.account == null; i++) {
						Account found = byEmail(emails.optString(i));
						if (found != null && !found.noDetect.contains(emails.optString(i).toLowerCase())) u.account = found.id;
					}
				}
				// fall through
			case "first": case "load":
				r.put("contacts_invited", u.invited).put("fb_imported", u.fbImported);
				break;
			case "create_account": r.put("account_create", createAccount(u, p)); break;
			case "account_login": {
				Account found = byEmail(p.get("account_email"));
				JSONObject st = new JSONObject().put("success", false);
				if (found == null) st.put("message", "There is no account for " + p.get("account_email") + ".");
				else if (!found.pin.equals(p.get("password"))) st.put("message", "Wrong PIN, please try again.");
				else {
					u.account = found.id;
					st.put("success", true).put("message", "");
					r.put("account_settings", found.settings);
				}
				r.put("account_login", st);
				break;
			}
			case "account_step": a.step = integer(p.get("step"), a.step); break;
			case "account_anniversary": case "account_profile":
				profile(a, p);
				a.step = integer(p.get("step"), a.step);
				break;
			case "account_change_email": r.put("account_change_email", changeEmail(a, p)); break;
			case "account_forgot_password": {
				Account found = byEmail(p.get("account_email"));
				JSONObject st = new JSONObject().put("success", found != null);
				if (found == null) st.put("message", "There is no account for " + p.get("account_email") + ".");
				else {
					found.pin = String.format("%04d", random.nextInt(10000));
					mail(found.email, "Your temporary PIN", "Your temporary PIN is " + found.pin + ". Log in with it; it replaces your old PIN.");
				}
				r.put("account_forgot_password", st);
				break;
			}
			case "account_resend_confirmation": if (!a.confirmed) mailConfirmation(a); break;
			case "account_check_confirmation": break;
			case "account_unlink":
				JSONArray emails = array(p.get("emails"));
				for (int i = 0; i < emails.length(); i++) a.noDetect.add(emails.optString(i).toLowerCase());
				u.account = null;
				break;
			case "account_reset": a.calendar.clear(); a.settings = new JSONObject(); break;
			case "account_calendar_sync": {
				JSONArray add = array(p.get("calendar_add")), del = array(p.get("calendar_del"));
				for (int i = 0; i < add.length(); i++) {
					JSONObject c = add.optJSONObject(i);
					if (c != null && c.optString("id", "").length() > 0) a.calendar.put(c.getString("id"), c);
				}
				for (int i = 0; i < del.length(); i++) a.calendar.remove(del.optString(i));
				break;
			}
			case "account_calendar_get": r.put("account_calendar", new JSONArray(a.calendar.values())); break;
			case "account_settings_save": a.settings = object(p.get("settings")); break;
			case "account_settings_get": r.put("account_settings", a.settings); break;
			case "attempt_sms": case "attempt_emails": {
				JSONArray hashes = array(p.get("hashes"));
				for (int i = 0; i < hashes.length(); i++) request(u, action.equals("attempt_sms") ? "sms" : "email", hashes.optString(i), p.get("title"));
				r.put("hashes", hashes);
				if (smsMessage != null) r.put("message", smsMessage);
				break;
			}
			case "sent_sms": case "sent_emails": if (!p.containsKey("error")) u.invited += array(p.get("hashes")).length(); break;
			case "invite_emails": {
				JSONObject contacts = object(p.get("email_contacts"));
				String from = u.name != null ? u.name : "A friend";
				for (String email : contacts.keySet()) {
					mail(email, from + " wants to remember your birthday", "Hi " + contacts.optString(email) + ",\n" + from
							+ " would like to add your birthday to their calendar. Answer here: " + homeUrl() + "?src=email&from=" + u.id);
				}
				break;
			}
			case "fbimportresult": u.fbImported += integer(p.get("num"), 0); break;
			case "accepted": accepted(u, r); break;
			case "processed":
				for (String key : new String[] { "p2", "ir", "eir" }) {
					for (String id : list(p.get(key))) {
						Entry e = entries.get(id);
						if (e != null && mine(e, u)) e.done = true;
					}
				}
				break;
			case "import_response": r.put("success", importResponse(u, p)); break;
			case "notifications": r.put("notifications", new JSONObject(notes.getOrDefault(u.id, new HashMap<>()))); break;
			case "notifications_processed":
				for (String id : list(p.get("notifications"))) notes.getOrDefault(u.id, new HashMap<>()).remove(id);
				break;
			case "create_account_status": case "fbimportattempt": case "facebook_import_error": case "cstats2":
			case "cinviteresult": case "fbreq": case "fbreq_sent": case "upcoming_viewed":
				break;
			default: r.put("error", "unknown action: " + action);
		}
		r.put("id", u.id);
		a = u.account == null ? null : accounts.get(u.account);
		if (a != null) r.put("account", accountJson(a));
		for (String key : once.keySet()) r.put(key, once.get(key));
		once.keySet().clear();
		return r;
	}

	/** The caller by its "id" (a new one when missing, an unknown id taken over), updated from the params. */
	private User user(Map<String, String> p) {
		String id = p.get("id");
		if (id == null) id = String.valueOf(nextId++);
		User u = users.computeIfAbsent(id, k -> new User());
		u.id = id;
		if (p.get("phone_hash") != null) u.phoneHash = p.get("phone_hash");
		if (p.get("email") != null) u.email = p.get("email");
		if (p.get("name") != null) u.name = p.get("name");
		JSONObject fbMe = object(p.get("fb_me"));
		if (fbMe.has("id")) u.fbUid = fbMe.optString("id");
		return u;
	}

	private JSONObject createAccount(User u, Map<String, String> p) throws JSONException {
		String email = p.getOrDefault("account_email", "").trim(), pin = p.getOrDefault("password", "");
		JSONObject st = new JSONObject().put("success", false);
		if (!email.matches(EMAIL)) st.put("message", "Please enter a valid email address.");
		else if (!pin.matches("\\d{4}")) st.put("message", "Your PIN must be 4 digits.");
		else if (byEmail(email) != null) {
			st.put("account_exists", new JSONObject().put("login_email", email))
					.put("message", "An account already exists for " + email + ". Please log in.");
		} else {
			Account a = new Account();
			a.id = String.valueOf(nextId++);
			a.email = email;
			a.pin = pin;
			profile(a, p);
			accounts.put(a.id, a);
			u.account = a.id;
			mailConfirmation(a);
			st.put("success", true).put("message", "");
		}
		return st;
	}

	private JSONObject changeEmail(Account a, Map<String, String> p) throws JSONException {
		String email = p.getOrDefault("account_email", "").trim();
		Account other = byEmail(email);
		JSONObject st = new JSONObject().put("success", false);
		if (a == null) st.put("message", "You are not logged in to an account.");
		else if (!a.pin.equals(p.get("password"))) st.put("message", "Wrong PIN, please try again.");
		else if (!email.matches(EMAIL)) st.put("message", "Please enter a valid email address.");
		else if (other != null && other != a) st.put("message", "Another account already uses " + email + ".");
		else {
			if (!email.equalsIgnoreCase(a.email)) {
				a.email = email;
				a.confirmed = false;
				mailConfirmation(a);
			}
			st.put("success", true).put("message", "");
		}
		return st;
	}

	/** Records a birthday request from u to a phone (or email) hash, once while open, and tells users with that phone. */
	private void request(User u, String kind, String hash, String title) throws JSONException {
		if (hash == null || hash.isEmpty()) return;
		for (Entry e : entries.values()) if (!e.done && e.kind.equals(kind) && e.from.equals(u.id) && e.to.equals(hash)) return;
		Entry e = entry(kind, u.id, hash);
		e.name = u.name != null ? u.name : title;
		if (!kind.equals("sms")) return;
		for (User v : users.values()) {
			if (v != u && hash.equals(v.phoneHash)) {
				notify(v.id, e.name, (e.name != null ? e.name : "A friend") + " wants to add your birthday",
						new JSONObject().put("type", "importRequest").put("title_phone_hash", u.phoneHash).put("tab", "alerts"));
			}
		}
	}

	private void accepted(User u, JSONObject r) throws JSONException {
		JSONObject unprocessed = new JSONObject(), ir = new JSONObject(), eir = new JSONObject();
		for (Entry e : entries.values()) {
			if (e.done || !mine(e, u)) continue;
			if (e.kind.equals("answer")) unprocessed.put(e.id, new JSONObject().put("id", e.from).put("data", e.data));
			else {
				User from = users.get(e.from);
				(e.kind.equals("sms") ? ir : eir).put(e.id, new JSONObject().put("id", e.from).putOpt("name", e.name)
						.putOpt("phone_hash", from == null ? null : from.phoneHash));
			}
		}
		r.put("unprocessed_v2", unprocessed).put("import_requests", ir).put("email_import_requests", eir);
	}

	/** u answers from_id's request with a birthday: from_id gets it as a contact request and a notification. */
	private boolean importResponse(User u, Map<String, String> p) throws JSONException {
		User to = users.get(p.get("from_id"));
		int m = integer(p.get("birth_month"), 0), d = integer(p.get("birth_day"), 0), y = integer(p.get("birth_year"), 0);
		if (to == null || m < 1 || m > 12 || d < 1 || d > 31) return false;
		String name = u.name, first = null, last = null;
		if (name != null) {
			String[] parts = name.trim().split("\\s+", 2);
			first = parts[0];
			last = parts.length > 1 ? parts[1] : null;
		}
		JSONObject data = new JSONObject().putOpt("name", name).putOpt("first_name", first).putOpt("last_name", last)
				.put("birthday_date", m + "/" + d + (y > 0 ? "/" + y : "")).putOpt("phone_hash", u.phoneHash).putOpt("fb_uid", u.fbUid);
		entry("answer", u.id, to.id).data = data;
		for (Entry e : entries.values()) if (e.from.equals(to.id) && mine(e, u) && !e.kind.equals("answer")) e.done = true;
		String who = name != null ? name : "Your friend";
		notify(to.id, who, who + " added their birthday",
				new JSONObject().put("type", "message").putOpt("title_phone_hash", u.phoneHash).put("tab", "alerts"));
		return true;
	}

	/** Whether the entry is addressed to u: an answer to u's id, a request to u's phone hash or email hash. */
	private boolean mine(Entry e, User u) {
		if (e.kind.equals("answer")) return e.to.equals(u.id);
		if (e.kind.equals("sms")) return e.to.equals(u.phoneHash);
		return u.email != null && e.to.equals(md5(u.email.trim().toLowerCase()));
	}

	private Entry entry(String kind, String from, String to) {
		Entry e = new Entry();
		e.id = String.valueOf(nextId++);
		e.kind = kind;
		e.from = from;
		e.to = to;
		entries.put(e.id, e);
		return e;
	}

	private Account byEmail(String email) {
		for (Account a : accounts.values()) if (email != null && a.email.equalsIgnoreCase(email.trim())) return a;
		return null;
	}

	private static JSONObject accountJson(Account a) throws JSONException {
		return new JSONObject().put("id", a.id).put("login_email", a.email).put("email_confirmed", a.confirmed).put("step", a.step);
	}

	private static void profile(Account a, Map<String, String> p) throws JSONException {
		for (String key : PROFILE) if (p.containsKey(key)) a.profile.put(key, p.get(key));
	}

	private void mailConfirmation(Account a) {
		a.token = new BigInteger(64, random).toString(16);
		mail(a.email, "Please confirm your email", "Confirm your account's email by opening " + homeUrl() + "/confirm?token=" + a.token);
	}

	private void mail(String to, String subject, String body) {
		String m = "to: " + to + "\nsubject: " + subject + "\n\n" + body;
		outbox.add(m);
		System.out.println("[home server mail]\n" + m + "\n");
	}

	// ---- helpers

	/** The app's signature: md5 of the sorted "key=value..." pairs, first 4 hex digits as a decimal number. */
	static String signature(Map<String, String> params) {
		StringBuilder raw = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) raw.append(e.getKey()).append('=').append(e.getValue()).append("...");
		return String.valueOf(Integer.parseInt(md5(raw.toString()).substring(0, 4), 16));
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s == null || s.isEmpty()) return m;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	private static JSONArray array(String s) {
		try { return new JSONArray(s); } catch (Exception e) { return new JSONArray(); }
	}

	private static JSONObject object(String s) {
		try { return new JSONObject(s); } catch (Exception e) { return new JSONObject(); }
	}

	/** A comma-joined list of ids (as the app sends them), also accepting a JSON array. */
	private static List<String> list(String s) {
		List<String> l = new ArrayList<>();
		if (s != null) for (String id : s.replaceAll("[\\[\\]\"\\s]", "").split(",")) if (!id.isEmpty()) l.add(id);
		return l;
	}

	private static int integer(String s, int fallback) {
		try { return (int) Float.parseFloat(s); } catch (Exception e) { return fallback; }
	}

	/** A birthday "+N" or "+N/YYYY" becomes the date N days from today, "MM/DD" or "MM/DD/YYYY". */
	private static void expandBirthday(JSONObject o) throws JSONException {
		Matcher m = Pattern.compile("\\+(\\d+)(/\\d{4})?").matcher(o.optString("birthday", ""));
		if (m.matches()) {
			LocalDate d = LocalDate.now().plusDays(Integer.parseInt(m.group(1)));
			o.put("birthday", String.format("%02d/%02d", d.getMonthValue(), d.getDayOfMonth()) + (m.group(2) == null ? "" : m.group(2)));
		}
	}
}
