/*
 * Stand-in for the app's HTTP server (both hosts the models name, 203.0.113.10:8809 and 203.0.113.1:8809,
 * are this one server) and for the restaurant search service behind survey.SurveyAPIWrapper (/survey/...).
 * JDK only. Users, posts, comments, likes, follows and friendships live in memory and come from requests;
 * ads, goods, travel offers, system messages, regions, nations and restaurants come from
 * stub-server-data.txt, images of that data from stub-server-media/ (both on the class path).
 * The verification SMS is a plain stand-in: the code is logged and kept for lastCode(phone).
 * It speaks HTTPS only, with a self-signed certificate for 127.0.0.1 and localhost from stub-server.p12 (a PKCS12
 * key store on the class path, password "changeit"; the tests trust it through surefire's argLine).
 */
package com.al.salam.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	private static final Charset UTF8 = StandardCharsets.UTF_8;
	private static final int SURVEY_PAGE_SIZE = 10;
	private static final double EARTH_RADIUS_M = 6378137;

	static class User {
		String uid, phone, password, loginKey, regionId;
		String nick = "", avatar = "", brief = "", gender = "", nation = "", address = "";
		Double lat, lon;
		int talkBg;
		final Set<String> follows = new LinkedHashSet<>(), friends = new LinkedHashSet<>();
		final Set<String> blocked = new HashSet<>(), invitedBy = new LinkedHashSet<>();
		final Set<Integer> collects = new LinkedHashSet<>();
	}

	static class Post {
		int pid, readCount;
		String uid, title, content, address, created, atids;
		boolean toFriends;
		final List<Media> files = new ArrayList<>();
		final Set<String> zans = new LinkedHashSet<>();
	}

	static class Comment {
		int cid, pid, replyId;
		String uid, content;
	}

	static class Media {
		String id, type, path, uid;
		byte[] bytes;
	}

	private final Map<String, User> users = new LinkedHashMap<>();
	private final TreeMap<Integer, Post> posts = new TreeMap<>();
	private final TreeMap<Integer, Comment> comments = new TreeMap<>();
	private final Map<String, Media> files = new HashMap<>();
	private final Map<String, byte[]> media = new ConcurrentHashMap<>();
	private final Map<String, String> codes = new ConcurrentHashMap<>();
	/** The feedback users sent, as "phone: content". */
	public final List<String> advice = new ArrayList<>();
	private int nextUid = 10001, nextPid = 1, nextCid = 1, nextFile = 1;

	private final List<String[]> ads = new ArrayList<>(), goods = new ArrayList<>(), travels = new ArrayList<>();
	private final List<String[]> msgs = new ArrayList<>(), foods = new ArrayList<>();
	private final Map<String, List<String[]>> cities = new HashMap<>();
	private final Map<String, String[]> regions = new HashMap<>();
	private final Map<String, String> nations = new HashMap<>();

	private final SecureRandom random = new SecureRandom();
	private HttpsServer http;
	private ExecutorService pool;

	public static StubServer start(int port) throws IOException {
		StubServer s = new StubServer();
		s.load();
		s.http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.http.setHttpsConfigurator(new HttpsConfigurator(tls()));
		s.http.createContext("/", s::handle);
		s.pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		s.http.setExecutor(s.pool);
		s.http.start();
		return s;
	}

	public String url() {
		return "https://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** The last verification code made for this phone, or null. */
	public String lastCode(String phone) {
		return codes.get(phone);
	}

	public static void main(String[] args) throws IOException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8809);
		System.out.println("StubServer listening on " + s.url());
	}

	private static SSLContext tls() throws IOException {
		char[] password = "changeit".toCharArray();
		try {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(resource("stub-server.p12"), password);
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private static void log(String msg) {
		System.out.println("[StubServer] " + msg);
	}

	// ---------------------------------------------------------------- data file

	private void load() throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(resource("stub-server-data.txt"), UTF8));
		for (String line; (line = r.readLine()) != null; ) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "ad": ads.add(f); break;
			case "goods": goods.add(f); break;
			case "travel": travels.add(f); break;
			case "msg": msgs.add(f); break;
			case "food": foods.add(f); break;
			case "nation": nations.put(f[1], f[2]); break;
			case "region":
				List<String[]> list = new ArrayList<>();
				if (!f[3].equals("0")) {
					list.add(new String[] {f[3], f[2]});
					regions.put(f[3], new String[] {f[2], f[2]});
				}
				String[] names = f[4].trim().isEmpty() ? new String[0] : f[4].trim().split(" +");
				for (int i = 0; i < names.length; i++) {
					String id = String.valueOf(Integer.parseInt(f[1]) * 1000 + i + 1);
					list.add(new String[] {id, names[i]});
					regions.put(id, new String[] {f[2], names[i]});
				}
				cities.put(f[1], list);
				break;
			default:
				throw new IOException("unknown record: " + line);
			}
		}
		r.close();
	}

	private static InputStream resource(String name) {
		return StubServer.class.getClassLoader().getResourceAsStream(name);
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			// a request path "//api/..." (ProfileModel's getMyPosts URL) parses as authority "api" + "/..."
			String path = (uri.getScheme() == null && uri.getRawAuthority() != null ? "/" + uri.getRawAuthority() : "")
					+ uri.getRawPath();
			path = path.replaceAll("/{2,}", "/");
			Map<String, String> q = form(uri.getRawQuery());
			byte[] body = readAll(ex.getRequestBody());
			Map<String, String> f = new HashMap<>();
			Map<String, Media> parts = new HashMap<>();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase().startsWith("multipart/form-data"))
				multipart(body, boundary(type), f, parts);
			else
				f = form(new String(body, UTF8));
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = host != null ? "https://" + host : url();

			if (path.startsWith("/media/") || path.equals("/icon.jpg")) {
				String name = path.substring(path.lastIndexOf('/') + 1);
				byte[] data = mediaBytes(name);
				if (data == null && name.matches(".*_500\\.[^.]+"))
					data = mediaBytes(name.replaceFirst("_500(\\.[^.]+)$", "$1"));
				if (data == null)
					send(ex, 404, "text/plain", "not found".getBytes(UTF8));
				else
					send(ex, 200, contentType(name), data);
				return;
			}
			Object answer;
			synchronized (this) {
				if (path.startsWith("/html/")) {
					String page = html(path, q);
					if (page == null)
						send(ex, 404, "text/html; charset=UTF-8", page("没有找到", "").getBytes(UTF8));
					else
						send(ex, 200, "text/html; charset=UTF-8", page.getBytes(UTF8));
					return;
				}
				try {
					answer = path.startsWith("/survey/") ? survey(path, q, base) : api(path, q, f, parts, base);
				} catch (RuntimeException e) {
					log("bad request " + path + ": " + e);
					answer = path.startsWith("/survey/") ? obj("status", "ERROR") : fail();
				}
			}
			if (answer == null)
				send(ex, 404, "text/plain", "not found".getBytes(UTF8));
			else
				send(ex, 200, "application/json; charset=UTF-8", json(answer).getBytes(UTF8));
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s == null || s.isEmpty())
			return m;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			m.put(decode(i < 0 ? pair : pair.substring(0, i)), decode(i < 0 ? "" : pair.substring(i + 1)));
		}
		return m;
	}

	private static String decode(String s) {
		try {
			s = URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			// a stray '%': keep the raw text
		}
		return s;
	}

	private static String boundary(String type) {
		String b = type.replaceFirst("(?i)^.*boundary=", "");
		if (b.contains(";"))
			b = b.substring(0, b.indexOf(';'));
		return b.replace("\"", "").trim();
	}

	/** A standard multipart/form-data body: text parts go to fields, file parts to parts (path = file name). */
	private static void multipart(byte[] body, String boundary, Map<String, String> fields, Map<String, Media> parts) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			int next = indexOf(body, delim, start);
			int head = indexOf(body, blank, start);
			if (next < 0 || head < 0 || head > next)
				break;
			String headers = new String(body, start, head - start, UTF8);
			byte[] content = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
			String name = attr(headers, "name"), file = attr(headers, "filename");
			if (name != null && file == null) {
				fields.put(name, new String(content, UTF8));
			} else if (name != null) {
				Media m = new Media();
				m.path = file;
				m.bytes = content;
				parts.put(name, m);
			}
			pos = next;
		}
	}

	private static String attr(String headers, String key) {
		Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private byte[] mediaBytes(String name) throws IOException {
		byte[] data = media.get(name);
		if (data == null && name.matches("[\\w.-]+")) {
			InputStream in = resource("stub-server-media/" + name);
			if (in != null) {
				data = readAll(in);
				in.close();
			}
		}
		return data;
	}

	private static String contentType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		switch (ext) {
		case "jpg": case "jpeg": return "image/jpeg";
		case "png": return "image/png";
		case "gif": return "image/gif";
		case "mp4": return "video/mp4";
		case "3gp": return "video/3gpp";
		case "mp3": return "audio/mpeg";
		case "amr": return "audio/amr";
		default: return "application/octet-stream";
		}
	}

	// ---------------------------------------------------------------- JSON writer

	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		write(b, o);
		return b.toString();
	}

	private static void write(StringBuilder b, Object o) {
		if (o instanceof Map) {
			b.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append(sep);
				string(b, e.getKey().toString());
				b.append(':');
				write(b, e.getValue());
				sep = ",";
			}
			b.append('}');
		} else if (o instanceof Collection) {
			b.append('[');
			String sep = "";
			for (Object e : (Collection<?>) o) {
				b.append(sep);
				write(b, e);
				sep = ",";
			}
			b.append(']');
		} else if (o instanceof Number || o instanceof Boolean) {
			b.append(o);
		} else {
			string(b, o == null ? "" : o.toString());
		}
	}

	private static void string(StringBuilder b, String s) {
		b.append('"');
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c < 0x20)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		}
		b.append('"');
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static Map<String, Object> ok(Object... kv) {
		Map<String, Object> m = obj("success", 1);
		m.putAll(obj(kv));
		return m;
	}

	private static Map<String, Object> fail() {
		return obj("success", 0);
	}

	private static Map<String, Object> fail(String errorCode) {
		return obj("success", 0, "error_code", errorCode);
	}

	// ---------------------------------------------------------------- endpoints

	private Map<String, Object> api(String path, Map<String, String> q, Map<String, String> f,
			Map<String, Media> parts, String base) {
		switch (path) {
		case "/api/user/sendVerfiyCode": return sendCode(f.get("phone"));
		case "/api/user/register": return register(f);
		case "/api/user/login": return login(f);
		case "/api/user/forgetPassword": return forgetPassword(f);
		case "/api/user/delete": return deleteUser(f);
		case "/api/post/read1": return readPost(null, q.get("pid"));
		case "/api/ads/list": return ok("list", ads(base));
		case "/api/region/getCities": return getCities(q.get("rid"));
		}
		User me = users.get(q.get("phone"));
		if (me == null || me.loginKey == null || !me.loginKey.equals(q.get("login_key"))) {
			log("not logged in: " + path + " phone=" + q.get("phone"));
			return path.startsWith("/api/") ? fail() : null;
		}
		// the body's phone names the other user (the query's phone is the caller)
		User other = users.get(f.get("phone"));
		Post post;
		switch (path) {
		case "/api/user/logout":
			me.loginKey = null;
			return ok();
		case "/api/user/editPassword":
			if (!me.password.equals(f.get("old_password")) || empty(f.get("new_password")))
				return fail();
			me.password = f.get("new_password");
			return ok();
		case "/api/user/advice":
			if (empty(f.get("content")))
				return fail();
			log("advice from " + me.phone + ": " + f.get("content"));
			advice.add(me.phone + ": " + f.get("content"));
			return ok();
		case "/api/user/editNickName":
			if (empty(f.get("nick_name")))
				return fail();
			me.nick = f.get("nick_name");
			return ok();
		case "/api/user/uploadAvatar":
			Media avatar = store(me, parts.get("avatar"), "pic");
			if (avatar == null)
				return fail();
			me.avatar = avatar.path;
			return ok("avatar", avatar.path);
		case "/api/user/freshLocation":
			me.lat = Double.valueOf(f.get("coordinate_x"));
			me.lon = Double.valueOf(f.get("coordinate_y"));
			me.address = nz(f.get("address"));
			return ok();
		case "/api/user/searchAround":
			return ok("users", nearby(me, Double.parseDouble(q.get("latitude")), Double.parseDouble(q.get("lontitude")), q));
		case "/api/user/block":
			User blocked = byUid(f.get("uid"));
			if (blocked == null || blocked == me)
				return fail();
			me.blocked.add(blocked.uid);
			return ok();
		case "/api/user/report":
			User reported = byUid(f.get("uid"));
			if (reported == null)
				return fail();
			log("report of " + reported.phone + " by " + me.phone + ": " + nz(f.get("content")));
			return ok();
		case "/api/user/follow":
			if (other == null || other == me)
				return fail();
			me.follows.add(other.uid);
			return ok();
		case "/api/user/unFollow":
			if (other == null)
				return fail();
			me.follows.remove(other.uid);
			return ok();
		case "/api/user/beComeFriend":
			if (other == null || other == me)
				return fail();
			if (me.friends.contains(other.uid))
				return fail("can_not_add_firend_twice");
			befriend(me, other);
			return ok();
		case "/api/user/deleteFriend":
			if (other == null || !me.friends.remove(other.uid))
				return fail();
			other.friends.remove(me.uid);
			return ok();
		case "/api/user/invite":
			if (other == null)
				return fail("user_not_exsit");
			if (other == me)
				return fail();
			other.invitedBy.add(me.uid);
			return ok();
		case "/api/user/accept":
			if (other == null || !me.invitedBy.contains(other.uid))
				return fail();
			befriend(me, other);
			return ok();
		case "/api/user/search":
			return other == null ? fail() : ok("user", simple(other));
		case "/api/user/searchUsers":
			List<Object> found = new ArrayList<>();
			for (String phone : nz(q.get("phones")).split(","))
				if (users.containsKey(phone.trim()))
					found.add(simple(users.get(phone.trim())));
			return ok("users", found);
		case "/api/user/profile":
			return ok("profile", profile(me, me));
		case "/api/user/getProfile":
			return other == null ? fail() : ok("profile", profile(other, me));
		case "/api/user/editProfile":
			return editProfile(me, f);
		case "/api/user/getMyFans":
			List<Object> fans = new ArrayList<>();
			for (User u : users.values())
				if (u.follows.contains(me.uid))
					fans.add(obj("avatar", u.avatar, "uid", u.uid, "phone", u.phone, "nick_name", u.nick,
							"hufan", me.follows.contains(u.uid)));
			return ok("fans", page(fans, q));
		case "/api/user/getMyFollowedUsers":
			List<Object> followed = new ArrayList<>();
			for (String uid : me.follows)
				followed.add(simple(byUid(uid)));
			return ok("followedUsers", page(followed, q));
		case "/api/user/getFriendAndFollowed":
			Set<String> both = new LinkedHashSet<>(me.friends);
			both.addAll(me.follows);
			List<Object> list = new ArrayList<>();
			for (String uid : both) {
				Map<String, Object> u = simple(byUid(uid));
				u.put("is_friend", me.friends.contains(uid));
				list.add(u);
			}
			return ok("users", page(list, q));
		case "/api/user/getLocalFriends":
			List<Object> friends = new ArrayList<>();
			for (String uid : me.friends)
				friends.add(simple(byUid(uid)));
			return ok("friends", friends);
		case "/api/user/getZanPingUsers":
			User target = empty(q.get("uid")) ? me : byUid(q.get("uid"));
			return target == null ? fail() : ok("users", page(zanPingUsers(target), q));

		case "/api/post/upload":
			Media file = store(me, parts.get("file"), f.get("type"));
			return file == null ? fail() : ok("file", obj("fileId", file.id));
		case "/api/post/create":
			return createPost(me, f);
		case "/api/post/delete":
			post = post(f.get("pid"));
			if (post == null || !post.uid.equals(me.uid))
				return fail();
			deletePost(post);
			return ok();
		case "/api/post/read":
			return readPost(me, q.get("pid"));
		case "/api/post/discover":
			List<Object> items = new ArrayList<>();
			for (Post p : page(select(me, x -> !x.toFriends), q))
				items.add(obj("pid", String.valueOf(p.pid), "title", p.title, "created", p.created,
						"images", paths(p, "pic"), "readCount", p.readCount));
			return ok("posts", items);
		case "/api/post/getPromoted":
			return ok("posts", feed(me, page(select(me, x -> !x.toFriends), q)));
		case "/api/post/getFriendsPosts":
			return ok("posts", feed(me, page(select(me, x -> x.uid.equals(me.uid) || me.friends.contains(x.uid)), q)));
		case "/api/post/search":
			final String keyword = nz(q.get("keyword")).trim().toLowerCase();
			List<Object> hits = feed(me, page(select(me, x -> !keyword.isEmpty() && !x.toFriends
					&& (x.title.toLowerCase().contains(keyword) || x.content.toLowerCase().contains(keyword))), q));
			// a search that finds nothing answers without the posts array
			return hits.isEmpty() ? ok() : ok("posts", hits);
		case "/api/post/collect":
			post = post(f.get("pid"));
			if (post == null)
				return fail();
			if (!me.collects.remove(post.pid))
				me.collects.add(post.pid);
			return ok();
		case "/api/post/myCollects":
			List<Post> collected = new ArrayList<>();
			for (Integer pid : me.collects)
				collected.add(0, posts.get(pid));
			return ok("posts", feed(me, page(collected, q)));
		case "/api/post/getMyPosts":
			return ok("posts", feed(me, page(select(me, x -> x.uid.equals(me.uid)), q)));
		case "/api/post/getUserPics":
			final User owner = empty(q.get("uid")) ? me : byUid(q.get("uid"));
			if (owner == null)
				return fail();
			List<String> images = new ArrayList<>();
			for (Post p : select(me, x -> x.uid.equals(owner.uid)))
				images.addAll(paths(p, "pic"));
			return ok("images", page(images, q));
		case "/api/post/zan":
			post = post(f.get("pid"));
			if (post == null)
				return fail();
			if (!post.zans.remove(me.uid))
				post.zans.add(me.uid);
			return ok();

		case "/api/comment/list":
			post = post(q.get("pid"));
			if (post == null)
				return fail();
			// a page holds whole threads: each top-level comment followed by its replies, oldest first
			List<List<Comment>> threads = new ArrayList<>();
			for (Comment c : comments.values())
				if (c.pid == post.pid && c.replyId == 0) {
					List<Comment> thread = new ArrayList<>();
					thread(c, thread);
					threads.add(thread);
				}
			List<Object> out = new ArrayList<>();
			for (List<Comment> thread : page(threads, q))
				for (Comment c : thread)
					out.add(comment(c));
			return ok("comments", out);
		case "/api/comment/create":
			post = post(f.get("pid"));
			if (post == null || empty(f.get("content")))
				return fail();
			return ok("comment", comment(addComment(me, post, f.get("content"), 0)));
		case "/api/comment/reply":
			post = post(f.get("pid"));
			Comment to = empty(f.get("reply_id")) ? null : comments.get(Integer.valueOf(f.get("reply_id")));
			if (post == null || to == null || to.pid != post.pid || empty(f.get("content")))
				return fail();
			addComment(me, post, f.get("content"), to.cid);
			return ok();

		case "/api/msg/list":
			List<Object> messages = new ArrayList<>();
			for (String[] r : msgs)
				messages.add(obj("title", r[1], "content", r[2], "is_read", false, "created", r[3], "updated", r[4]));
			return ok("list", page(messages, q));
		case "/api/goods/list":
			List<Object> shop = new ArrayList<>();
			for (String[] r : goods)
				shop.add(obj("tid", r[1], "title", r[2], "url", abs(base, r[3]), "zan_number", r[4], "pic", r[5],
						"has_zaned", false));
			return ok("list", shop);
		case "/api/travel/list":
			List<Object> offers = new ArrayList<>();
			for (String[] r : travels)
				offers.add(obj("tid", r[1], "title", r[2], "long_title", r[3], "phone", r[4], "price", r[5], "pic", r[6]));
			return ok("list", page(offers, q));
		}
		log("unknown path " + path);
		return null;
	}

	// ---------------------------------------------------------------- users

	private Map<String, Object> sendCode(String phone) {
		if (empty(phone))
			return fail();
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone, code);
		log("verification code for " + phone + ": " + code);
		return ok();
	}

	private boolean codeMatches(Map<String, String> f) {
		String code = codes.get(nz(f.get("phone")));
		return code != null && code.equals(f.get("verify_code"));
	}

	private Map<String, Object> register(Map<String, String> f) {
		String phone = f.get("phone"), password = f.get("password");
		if (empty(phone) || users.containsKey(phone) || !codeMatches(f) || empty(password)
				|| !password.equals(f.get("passwordRepeat")) || !"1".equals(f.get("agreeTerms")))
			return fail();
		User u = new User();
		if (!empty(f.get("coordinate_x")) && !empty(f.get("coordinate_y"))) {
			u.lat = Double.valueOf(f.get("coordinate_x"));
			u.lon = Double.valueOf(f.get("coordinate_y"));
		}
		u.uid = String.valueOf(nextUid++);
		u.phone = phone;
		u.password = password;
		u.loginKey = newKey();
		users.put(phone, u);
		log("registered " + phone + " uid " + u.uid);
		return ok("login_key", u.loginKey);
	}

	private Map<String, Object> login(Map<String, String> f) {
		User u = users.get(f.get("phone"));
		if (u == null || !u.password.equals(f.get("password")))
			return fail();
		if (u.loginKey == null)
			u.loginKey = newKey();
		return ok("login_key", u.loginKey, "avatar", u.avatar, "uid", u.uid, "talk_bg", u.talkBg);
	}

	/** No caller in the tree: phone, verify_code (from sendVerfiyCode), password (the new one), optional passwordRepeat. */
	private Map<String, Object> forgetPassword(Map<String, String> f) {
		User u = users.get(f.get("phone"));
		String password = f.get("password");
		if (u == null || !codeMatches(f) || empty(password)
				|| (f.containsKey("passwordRepeat") && !password.equals(f.get("passwordRepeat"))))
			return fail();
		u.password = password;
		u.loginKey = null;
		return ok();
	}

	/** No caller in the tree: phone and password of the account to delete. */
	private Map<String, Object> deleteUser(Map<String, String> f) {
		User u = users.get(f.get("phone"));
		if (u == null || !u.password.equals(f.get("password")))
			return fail();
		users.remove(u.phone);
		for (Post p : new ArrayList<>(posts.values()))
			if (p.uid.equals(u.uid))
				deletePost(p);
		for (Comment c : new ArrayList<>(comments.values()))
			if (c.uid.equals(u.uid))
				removeComment(c);
		for (Post p : posts.values())
			p.zans.remove(u.uid);
		for (User o : users.values()) {
			o.follows.remove(u.uid);
			o.friends.remove(u.uid);
			o.blocked.remove(u.uid);
			o.invitedBy.remove(u.uid);
		}
		return ok();
	}

	private String newKey() {
		return Long.toHexString(random.nextLong() | Long.MIN_VALUE) + Long.toHexString(random.nextLong() | Long.MIN_VALUE);
	}

	private User byUid(String uid) {
		for (User u : users.values())
			if (u.uid.equals(uid))
				return u;
		return null;
	}

	private static void befriend(User a, User b) {
		a.friends.add(b.uid);
		b.friends.add(a.uid);
		a.invitedBy.remove(b.uid);
		b.invitedBy.remove(a.uid);
	}

	private static Map<String, Object> simple(User u) {
		return obj("uid", u.uid, "phone", u.phone, "nick_name", u.nick, "avatar", u.avatar);
	}

	private int level(User u) {
		int count = 0;
		for (Post p : posts.values())
			if (p.uid.equals(u.uid))
				count++;
		return 1 + count / 10;
	}

	private Map<String, Object> profile(User u, User me) {
		int zanCount = 0, commentCount = 0, fans = 0;
		for (Post p : posts.values())
			if (p.uid.equals(u.uid))
				for (String z : p.zans)
					if (!z.equals(u.uid))
						zanCount++;
		for (Comment c : comments.values())
			if (posts.get(c.pid).uid.equals(u.uid) && !c.uid.equals(u.uid))
				commentCount++;
		for (User o : users.values())
			if (o.follows.contains(u.uid))
				fans++;
		String[] region = u.regionId == null ? null : regions.get(u.regionId);
		return obj("uid", u.uid, "nick_name", u.nick, "brief", u.brief, "level", level(u), "gender", u.gender,
				"avatar", u.avatar, "followed_by_me", me.follows.contains(u.uid), "followed", u.follows.contains(me.uid),
				"isFriend", me.friends.contains(u.uid), "followedCount", u.follows.size(), "followerCount", fans,
				"zanCount", zanCount, "commentCount", commentCount, "phone", u.phone,
				"region", region == null ? null : obj("city", obj("name", region[1]), "province", obj("name", region[0])),
				"nation", u.nation);
	}

	private Map<String, Object> editProfile(User me, Map<String, String> f) {
		if (f.containsKey("brief")) {
			me.brief = f.get("brief");
		} else if (f.containsKey("nation_id")) {
			String nation = nations.get(String.valueOf(Integer.parseInt(f.get("nation_id").trim())));
			if (nation == null)
				return fail();
			me.nation = nation;
		} else if (f.containsKey("region_id")) {
			if (!regions.containsKey(f.get("region_id")))
				return fail();
			me.regionId = f.get("region_id");
		} else if ("male".equals(f.get("gender")) || "female".equals(f.get("gender"))) {
			me.gender = f.get("gender");
		} else {
			return fail();
		}
		return ok();
	}

	private Map<String, Object> getCities(String rid) {
		List<String[]> list = cities.get(rid);
		if (list == null)
			return fail();
		List<Object> out = new ArrayList<>();
		for (String[] c : list)
			out.add(obj("rid", c[0], "name", c[1]));
		return ok("cities", out);
	}

	private List<Object> nearby(User me, final double lat, final double lon, Map<String, String> q) {
		List<User> list = new ArrayList<>();
		for (User u : users.values())
			if (u != me && u.lat != null && !me.blocked.contains(u.uid))
				list.add(u);
		Collections.sort(list, Comparator.comparingDouble(u -> distance(lat, lon, u.lat, u.lon)));
		List<Object> out = new ArrayList<>();
		for (User u : page(list, q))
			out.add(obj("uid", u.uid, "phone", u.phone, "nick_name", u.nick, "avatar", u.avatar,
					"coordinate_x", u.lat, "coordinate_y", u.lon));
		return out;
	}

	/** Users who liked or commented on posts of target (target excluded). */
	private List<Object> zanPingUsers(User target) {
		Map<String, Map<String, Object>> seen = new LinkedHashMap<>();
		for (Post p : posts.values())
			if (p.uid.equals(target.uid))
				for (String uid : p.zans)
					mark(seen, uid, "zan", target);
		for (Comment c : comments.values())
			if (posts.get(c.pid).uid.equals(target.uid))
				mark(seen, c.uid, "comment", target);
		return new ArrayList<Object>(seen.values());
	}

	private void mark(Map<String, Map<String, Object>> seen, String uid, String what, User target) {
		if (uid.equals(target.uid))
			return;
		Map<String, Object> e = seen.get(uid);
		if (e == null) {
			User u = byUid(uid);
			e = obj("uid", u.uid, "phone", u.phone, "zan", false, "comment", false, "nick_name", u.nick, "avatar", u.avatar);
			seen.put(uid, e);
		}
		e.put(what, true);
	}

	// ---------------------------------------------------------------- posts, media, comments

	private Media store(User me, Media part, String type) {
		if (part == null || part.bytes.length == 0 || !Arrays.asList("pic", "vedio", "sound").contains(type))
			return null;
		String ext = part.path.contains(".") ? part.path.substring(part.path.lastIndexOf('.') + 1) : "";
		if (!ext.matches("[A-Za-z0-9]{1,5}"))
			ext = type.equals("pic") ? "jpg" : type.equals("vedio") ? "mp4" : "amr";
		part.id = String.valueOf(nextFile++);
		part.type = type;
		part.uid = me.uid;
		part.path = "/media/u" + part.id + "." + ext;
		media.put(part.path.substring("/media/".length()), part.bytes);
		files.put(part.id, part);
		log("stored " + type + " " + part.path + " (" + part.bytes.length + " bytes) from " + me.phone);
		return part;
	}

	private Map<String, Object> createPost(User me, Map<String, String> f) {
		if (empty(f.get("content")))
			return fail();
		Post p = new Post();
		for (String id : nz(f.get("fileids")).split(",")) {
			if (id.trim().isEmpty())
				continue;
			Media m = files.get(id.trim());
			if (m == null || !m.uid.equals(me.uid))
				return fail();
			p.files.add(m);
		}
		p.pid = nextPid++;
		p.uid = me.uid;
		p.title = nz(f.get("title"));
		p.content = f.get("content");
		p.address = nz(f.get("address"));
		p.atids = nz(f.get("atids"));
		p.toFriends = "1".equals(f.get("post_to_friend"));
		p.created = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		posts.put(p.pid, p);
		log("post " + p.pid + " by " + me.phone + ": " + p.title);
		return ok();
	}

	private void deletePost(Post p) {
		posts.remove(p.pid);
		comments.values().removeIf(c -> c.pid == p.pid);
		for (User u : users.values())
			u.collects.remove(p.pid);
	}

	private Post post(String pid) {
		try {
			return posts.get(Integer.valueOf(pid.trim()));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Posts newest first, without those of users me blocked. */
	private List<Post> select(User me, Predicate<Post> pick) {
		List<Post> list = new ArrayList<>();
		for (Post p : posts.descendingMap().values())
			if (!me.blocked.contains(p.uid) && pick.test(p))
				list.add(p);
		return list;
	}

	private static List<String> paths(Post p, String type) {
		List<String> list = new ArrayList<>();
		for (Media m : p.files)
			if (m.type.equals(type))
				list.add(m.path);
		return list;
	}

	private Map<String, Object> owner(User o) {
		return obj("avatar", o.avatar, "level", level(o), "phone", o.phone, "nick_name", o.nick);
	}

	/** read (signed in, counts a read) and read1 (shared link, no sign-in). */
	private Map<String, Object> readPost(User me, String pid) {
		Post p = post(pid);
		if (p == null)
			return fail();
		if (me != null)
			p.readCount++;
		return ok("post", obj("pid", String.valueOf(p.pid), "uid", p.uid, "title", p.title, "content", p.content,
				"address", p.address, "created", p.created, "post_to_friend", p.toFriends,
				"images", paths(p, "pic"), "videos", paths(p, "vedio"), "audios", paths(p, "sound"),
				"owner", owner(byUid(p.uid))));
	}

	private List<Object> feed(User me, List<Post> list) {
		List<Object> out = new ArrayList<>();
		for (Post p : list) {
			User o = byUid(p.uid);
			List<Object> zans = new ArrayList<>();
			for (String uid : p.zans) {
				User z = byUid(uid);
				zans.add(obj("uid", z.uid, "phone", z.phone, "avatar", z.avatar));
			}
			List<Comment> all = new ArrayList<>();
			for (Comment c : comments.values())
				if (c.pid == p.pid)
					all.add(c);
			List<Object> recent = new ArrayList<>();
			for (Comment c : all.subList(Math.max(0, all.size() - 3), all.size()))
				recent.add(comment(c));
			out.add(obj("uid", p.uid, "pid", String.valueOf(p.pid), "created", p.created, "content", p.content,
					"address", p.address, "followed_by_me", me.follows.contains(o.uid),
					"followed_me", o.follows.contains(me.uid), "collected", me.collects.contains(p.pid),
					"owner", owner(o), "images", paths(p, "pic"), "videos", paths(p, "vedio"),
					"audios", paths(p, "sound"), "dianZanUsers", zans, "recentComments", recent));
		}
		return out;
	}

	private Comment addComment(User me, Post p, String content, int replyId) {
		Comment c = new Comment();
		c.cid = nextCid++;
		c.pid = p.pid;
		c.uid = me.uid;
		c.content = content;
		c.replyId = replyId;
		comments.put(c.cid, c);
		return c;
	}

	private void thread(Comment c, List<Comment> out) {
		out.add(c);
		for (Comment r : comments.values())
			if (r.replyId == c.cid)
				thread(r, out);
	}

	private void removeComment(Comment c) {
		if (comments.remove(c.cid) == null)
			return;
		for (Comment r : new ArrayList<>(comments.values()))
			if (r.replyId == c.cid)
				removeComment(r);
	}

	private Map<String, Object> comment(Comment c) {
		User u = byUid(c.uid);
		Map<String, Object> m = obj("uid", c.uid, "cid", String.valueOf(c.cid), "content", c.content,
				"reply_id", c.replyId == 0 ? "" : String.valueOf(c.replyId));
		if (c.replyId != 0) {
			User to = byUid(comments.get(c.replyId).uid);
			m.put("replyedUser", obj("nick_name", to.nick, "phone", to.phone));
		}
		m.put("owner", obj("avatar", u.avatar, "phone", u.phone, "nick_name", u.nick));
		return m;
	}

	// ---------------------------------------------------------------- data-file content

	private List<Object> ads(String base) {
		List<Object> list = new ArrayList<>();
		for (String[] r : ads)
			list.add(obj("aid", r[1], "pid", r[2], "title", r[3], "pic", r[4], "url", abs(base, r[5])));
		return list;
	}

	/** Restaurant search: GET /survey/search?latitude&longitude&category&page&radius, GET /survey/business?id. */
	private Map<String, Object> survey(String path, Map<String, String> q, String base) {
		if (path.equals("/survey/search")) {
			final double lat = Double.parseDouble(q.get("latitude")), lon = Double.parseDouble(q.get("longitude"));
			double radius = Double.parseDouble(q.get("radius"));
			String category = nz(q.get("category"));
			List<String[]> found = new ArrayList<>();
			for (String[] r : foods)
				if ((category.isEmpty() || category.equals(r[6]) || category.equals(r[7]))
						&& distance(lat, lon, Double.parseDouble(r[8]), Double.parseDouble(r[9])) <= radius)
					found.add(r);
			Collections.sort(found, Comparator.comparingDouble(r -> distance(lat, lon, Double.parseDouble(r[8]), Double.parseDouble(r[9]))));
			List<Object> out = new ArrayList<>();
			for (String[] r : page(found, SURVEY_PAGE_SIZE, empty(q.get("page")) ? 1 : Integer.parseInt(q.get("page")))) {
				Map<String, Object> b = business(r);
				b.put("distance", Math.round(distance(lat, lon, Double.parseDouble(r[8]), Double.parseDouble(r[9]))));
				b.put("photo_url", abs(base, r[13]));
				b.put("s_photo_url", abs(base, r[13]));
				out.add(b);
			}
			return obj("status", "OK", "businesses", out);
		}
		if (path.equals("/survey/business")) {
			for (String[] r : foods)
				if (r[1].equals(q.get("id"))) {
					Map<String, Object> b = business(r);
					b.put("photo_url", abs(base, r[13]));
					b.put("business_url", base + "/html/food?id=" + r[1]);
					b.put("hours", r[14]);
					b.put("popular_dishes", r[15]);
					b.put("specialties", r[16]);
					return obj("status", "OK", "businesses", Collections.singletonList(b));
				}
			return obj("status", "ERROR");
		}
		return null;
	}

	private static Map<String, Object> business(String[] r) {
		return obj("business_id", Integer.parseInt(r[1]), "name", r[2], "regions", Collections.singletonList(r[3]),
				"telephone", r[4], "address", r[5], "categories", Collections.singletonList(r[7]),
				"latitude", Double.parseDouble(r[8]), "longitude", Double.parseDouble(r[9]),
				"avg_rating", Double.parseDouble(r[10]), "avg_price", Double.parseDouble(r[11]),
				"review_count", Integer.parseInt(r[12]));
	}

	// ---------------------------------------------------------------- html pages

	private String html(String path, Map<String, String> q) {
		switch (path) {
		case "/html/about":
			return page("关于我们", "<p>一个为穆斯林朋友打造的社交应用：分享生活，结识朋友，寻找附近的清真餐厅和礼拜寺。</p>");
		case "/html/faq":
			return page("常见问题", "<h4>如何注册？</h4><p>输入手机号获取验证码，设置密码后即可注册。</p>"
					+ "<h4>如何修改密码？</h4><p>在“设置”中选择“修改密码”。</p>"
					+ "<h4>如何发布？</h4><p>点击底部的发布按钮，填写标题和内容，可以添加图片、视频和语音。</p>");
		case "/html/post":
			Post p = post(q.get("pid"));
			if (p == null)
				return null;
			StringBuilder b = new StringBuilder("<p>" + esc(p.content) + "</p>");
			for (String image : paths(p, "pic"))
				b.append("<img src=\"").append(image).append("\" width=\"100%\"/>");
			b.append("<p>").append(esc(byUid(p.uid).nick)).append(" ").append(p.created).append("</p>");
			b.append("<p><a href=\"salam://post?pid=").append(p.pid).append("\">在应用中打开</a></p>");
			return page(esc(p.title), b.toString());
		case "/html/goods":
			for (String[] r : goods)
				if (r[1].equals(q.get("tid")))
					return page(esc(r[2]), "<img src=\"" + r[5] + "\" width=\"100%\"/><p>" + r[4] + " 人喜欢</p>");
			return null;
		case "/html/food":
			for (String[] r : foods)
				if (r[1].equals(q.get("id")))
					return page(esc(r[2]), "<p>" + esc(r[5]) + "</p><p>电话：" + r[4] + "</p><p>营业时间：" + r[14] + "</p>");
			return null;
		}
		return null;
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
				+ title + "</h3>" + body + "</body></html>";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---------------------------------------------------------------- helpers

	/** The page asked for by page_size and page (from 1); the whole list when page_size is absent. */
	private static <T> List<T> page(List<T> list, Map<String, String> q) {
		if (empty(q.get("page_size")))
			return list;
		return page(list, Integer.parseInt(q.get("page_size")), empty(q.get("page")) ? 1 : Integer.parseInt(q.get("page")));
	}

	private static <T> List<T> page(List<T> list, int size, int page) {
		int from = Math.min(list.size(), Math.max(0, (page - 1) * size));
		return list.subList(from, Math.min(list.size(), from + size));
	}

	/** Great-circle distance in metres. */
	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * Math.asin(Math.sqrt(a)) * EARTH_RADIUS_M;
	}

	private static String abs(String base, String path) {
		return path.startsWith("/") ? base + path : path;
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}
}
