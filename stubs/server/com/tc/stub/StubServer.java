/*
 * Stand-in for the outside servers the app talks to: the guide service (yuanshisvcs, restsvcs,
 * commentsvcs), its download server, the weather server, the city-scope file and the Sina and
 * Tencent weibo services (sign-in and posting). Tests and the start runner start it in-process;
 * start() points the app at it through the system property ys.server. It answers by path only,
 * from its own data in stubs/server/data/ (relative to the working directory), and keeps its state
 * (favourites, issues, held package versions, weibo codes, tokens and posts) in memory.
 */
package com.tc.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer implements HttpHandler {
	private static final File DATA = new File("stubs/server/data");
	private static final List<String> SIGNED = Arrays.asList("/yuanshisvcs/poiquota", "/yuanshisvcs/setpoistatus",
			"/yuanshisvcs/issues", "/restsvcs/cgPoints", "/restsvcs/cgQuotas");
	private static final String DOWNLOAD = "/yuanshisvcs/download/";
	private static final String[] TYPES = { "basic", "offlineMap" };
	private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern(
			"EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

	/** Favourite counts per "poitype:poiid", poitype lower-case. */
	public final Map<String, Integer> favorites = new ConcurrentHashMap<String, Integer>();
	/** Feedback received by issues: {email, issue}. */
	public final List<String[]> issues = Collections.synchronizedList(new ArrayList<String[]>());
	/** Weibo posts received: {"sina" or "tencent", text, image size in bytes}. */
	public final List<String[]> posts = Collections.synchronizedList(new ArrayList<String[]>());
	/** Range starts of the signed download requests, per city id, in arrival order. */
	public final Map<String, List<Long>> rangeStarts = new ConcurrentHashMap<String, List<Long>>();
	/** When set, a download sends 64 bytes every chunkDelay milliseconds, so that a test can act half way. */
	public volatile int chunkDelay;

	// "id/type" -> the version held (the newest); initial: the versions of citylist.json
	private final Map<String, Integer> held = new ConcurrentHashMap<String, Integer>();
	private final Map<String, Integer> initial = new HashMap<String, Integer>();
	private final Map<String, byte[]> zips = new HashMap<String, byte[]>();
	// weibo sign-in: Sina authorization code -> its token; the tokens in force
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final long lastModified = System.currentTimeMillis() / 1000 * 1000;
	private HttpServer server;
	private ExecutorService executor;

	public static StubServer start() throws Exception {
		return start(0);
	}

	/** On the given port of this machine (0: a free one). */
	public static StubServer start(int port) throws Exception {
		StubServer s = new StubServer();
		JSONArray cities = new JSONObject(read("citylist.json")).getJSONArray("cities");
		for (int i = 0; i < cities.length(); i++) {
			JSONObject city = cities.getJSONObject(i);
			for (String type : TYPES) {
				if (city.optInt(type) > 0) {
					s.held.put(city.getString("id") + "/" + type, city.getInt(type));
				}
			}
		}
		s.initial.putAll(s.held);
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.server.createContext("/", s);
		s.executor = Executors.newCachedThreadPool();
		s.server.setExecutor(s.executor);
		s.server.start();
		System.setProperty("ys.server", "localhost:" + s.server.getAddress().getPort());
		return s;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
		System.clearProperty("ys.server");
	}

	/** Makes version the one held (the newest) for the city's package type ("basic", "offlineMap"). */
	public void publish(String cityId, String type, int version) {
		held.put(cityId + "/" + type, version);
	}

	/**
	 * The package as served: the files of data/city/<id>/ by sorted name, fixed time, file entries
	 * only; a version other than the list's also holds version.txt with that version.
	 */
	public synchronized byte[] zip(String id, String type, int version) throws IOException {
		String key = id + "/" + type + "/" + version;
		if (!zips.containsKey(key)) {
			Path root = new File(DATA, "city/" + id).toPath();
			Map<String, byte[]> files = new TreeMap<String, byte[]>();
			try (Stream<Path> walk = Files.walk(root)) {
				for (Path f : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
					files.put(root.relativize(f).toString().replace('\\', '/'), Files.readAllBytes(f));
				}
			}
			if (!Integer.valueOf(version).equals(initial.get(id + "/" + type))) {
				files.put("version.txt", String.valueOf(version).getBytes(StandardCharsets.UTF_8));
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				for (Map.Entry<String, byte[]> f : files.entrySet()) {
					ZipEntry entry = new ZipEntry(f.getKey());
					entry.setTime(1577836800000L);
					zip.putNextEntry(entry);
					zip.write(f.getValue());
					zip.closeEntry();
				}
			}
			zips.put(key, bytes.toByteArray());
		}
		return zips.get(key);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = new LinkedHashMap<String, String>();
			if (path.startsWith(DOWNLOAD)) {
				String[] pairs = path.substring(DOWNLOAD.length()).split("/");
				for (int i = 0; i + 1 < pairs.length; i += 2) {
					p.put(pairs[i], pairs[i + 1]);
				}
			} else {
				form(ex.getRequestURI().getRawQuery(), p);
				byte[] body = ex.getRequestBody().readAllBytes();
				Matcher boundary = Pattern.compile("multipart/form-data.*boundary=([^;\\s]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
				if (boundary.find()) {
					multipart(new String(body, StandardCharsets.ISO_8859_1), boundary.group(1), p);
				} else {
					form(new String(body, StandardCharsets.UTF_8), p);
				}
			}
			if ((path.startsWith(DOWNLOAD) || SIGNED.contains(path)) && !signed(p)) {
				send(ex, 403, null, new byte[0], 0);
			} else if (path.startsWith(DOWNLOAD)) {
				download(ex, p);
			} else {
				switch (path) {
				case "/yuanshisvcs/citylist":
					json(ex, cityList());
					break;
				case "/yuanshisvcs/package":
					Integer version = held.get(p.get("id") + "/" + p.get("type"));
					if (version == null) {
						send(ex, 404, null, new byte[0], 0);
					} else {
						json(ex, new JSONObject().put("detail", new JSONObject().put("modified", version)));
					}
					break;
				case "/yuanshisvcs/updatesize":
					json(ex, updateSizes(new JSONArray(p.get("json"))));
					break;
				case "/yuanshisvcs/poiquota":
					json(ex, poiQuota(URLDecoder.decode(p.get("ids"), StandardCharsets.UTF_8)));
					break;
				case "/yuanshisvcs/setpoistatus":
					final int change = "1".equals(p.get("incr")) ? 1 : -1;
					favorites.compute(p.get("poitype").toLowerCase() + ":" + p.get("poiid"),
							(k, n) -> Math.max(0, (n == null ? 0 : n) + change));
					json(ex, status("setpoistatus"));
					break;
				case "/yuanshisvcs/issues":
					issues.add(new String[] { p.get("email"), p.get("issue") });
					json(ex, status("issues"));
					break;
				case "/yuanshisvcs/notification":
					send(ex, 200, "application/json; charset=utf-8", read("notification.json").getBytes(StandardCharsets.UTF_8), 0);
					break;
				case "/restsvcs/cgPoints":
				case "/restsvcs/cgQuotas":
					cg(ex, path.substring("/restsvcs/".length()), p);
					break;
				case "/commentsvcs/time":
					json(ex, new JSONObject().put("time", String.valueOf(System.currentTimeMillis() / 1000)));
					break;
				case "/static/uploads/yuanshi/citylist.json":
					scopes(ex);
					break;
				case "/weather":
					JSONObject weather = new JSONObject(read("weather.json")).optJSONObject(String.valueOf(p.get("code")));
					if (weather == null) {
						send(ex, 404, null, new byte[0], 0);
					} else {
						json(ex, weather);
					}
					break;
				// weibo stand-ins. The sign-in page (the user signs in and allows) redirects with a code
				// (Sina) or with the token after "#" (Tencent).
				case "/oauth2/authorize":
				case "/cgi-bin/oauth2/authorize":
					// The real services first show a sign-in page and check client_id and
					// redirect_uri. Here every request is granted at once, to whatever
					// redirect_uri it names.
					String token = UUID.randomUUID().toString();
					String location = p.get("redirect_uri");
					if ("code".equals(p.get("response_type"))) {
						String code = UUID.randomUUID().toString();
						codes.put(code, token);
						location += "?code=" + code;
					} else {
						tokens.add(token);
						location += "#access_token=" + token + "&expires_in=604800&openid=" + token.hashCode();
					}
					ex.getResponseHeaders().set("Location", location);
					send(ex, 302, null, new byte[0], 0);
					break;
				case "/oauth2/access_token":
					// Only the code is checked. Sina's real token exchange also requires
					// client_id, client_secret, grant_type and redirect_uri.
					String issued = codes.remove(String.valueOf(p.get("code")));
					if (issued == null) {
						send(ex, 400, "application/json", new JSONObject().put("error", "invalid_grant").toString().getBytes(StandardCharsets.UTF_8), 0);
					} else {
						tokens.add(issued);
						json(ex, new JSONObject().put("access_token", issued).put("expires_in", 604800).put("uid", issued.hashCode()));
					}
					break;
				case "/2/statuses/upload.json":
				case "/api/t/add_pic":
					boolean sina = path.startsWith("/2/");
					if (!tokens.contains(p.get("access_token"))) {
						// Sina's real error body also carries error_code and request. Here both
						// services answer a 400 with only "error".
						send(ex, 400, "application/json", new JSONObject().put("error", "invalid_access_token").toString().getBytes(StandardCharsets.UTF_8), 0);
					} else {
						posts.add(new String[] { sina ? "sina" : "tencent", p.get(sina ? "status" : "content"), String.valueOf(p.get("pic").length()) });
						// Replies carry only ids and text. Sina's real upload reply is the whole
						// status, with its time and author among other fields.
						json(ex, sina ? new JSONObject().put("id", posts.size()).put("text", p.get("status"))
								: new JSONObject().put("ret", 0).put("data", new JSONObject().put("id", posts.size())));
					}
					break;
				default:
					send(ex, 404, null, new byte[0], 0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (ex.getResponseCode() == -1) {
				send(ex, 500, null, new byte[0], 0);
			}
		} finally {
			ex.close();
		}
	}

	private JSONObject cityList() throws Exception {
		JSONObject list = new JSONObject(read("citylist.json"));
		JSONArray cities = list.getJSONArray("cities");
		long time = list.getLong("time");
		for (int i = 0; i < cities.length(); i++) {
			JSONObject city = cities.getJSONObject(i);
			for (String type : TYPES) {
				Integer version = held.get(city.getString("id") + "/" + type);
				if (version != null) {
					city.put(type, version);
					city.put(type + "Size", zip(city.getString("id"), type, version).length);
					time = Math.max(time, version);
				}
			}
		}
		// A newer package makes a newer list.
		return list.put("time", time);
	}

	// in: [{"id":"32","packages":[{"type":"basic","current":c,"upgradeTo":u}, ...]}, ...]
	private JSONObject updateSizes(JSONArray in) throws Exception {
		JSONArray sizes = new JSONArray();
		for (int i = 0; i < in.length(); i++) {
			String id = in.getJSONObject(i).getString("id");
			JSONArray packages = in.getJSONObject(i).getJSONArray("packages");
			long size = 0;
			for (int j = 0; j < packages.length(); j++) {
				JSONObject pkg = packages.getJSONObject(j);
				Integer version = held.get(id + "/" + pkg.getString("type"));
				int upgradeTo = pkg.getInt("upgradeTo");
				if (version != null && version == upgradeTo && pkg.getInt("current") != upgradeTo) {
					size += zip(id, pkg.getString("type"), version).length;
				}
			}
			sizes.put(new JSONObject().put("id", id).put("size", size));
		}
		return new JSONObject().put("sizes", sizes);
	}

	// ids: "site:1,2;restaurant:3"
	private JSONObject poiQuota(String ids) throws Exception {
		JSONArray pois = new JSONArray();
		for (String group : ids.split(";")) {
			String[] type_ids = group.split(":");
			if (type_ids.length != 2) {
				return new JSONObject().put("error", "ids: " + group);
			}
			for (String id : type_ids[1].split(",")) {
				String key = type_ids[0].toLowerCase() + ":" + id.trim();
				pois.put(new JSONObject().put("poitype", type_ids[0]).put("poiid", Integer.parseInt(id.trim()))
						.put("favorite", favorites.getOrDefault(key, 0)).put("share", 0));
			}
		}
		JSONObject quota = status("poiquota");
		quota.getJSONObject("poiquota").put("pois", pois);
		return quota;
	}

	private void download(HttpExchange ex, Map<String, String> p) throws Exception {
		String id = p.get("id");
		String range = ex.getRequestHeaders().getFirst("Range");
		// Only the start of a Range such as bytes=100-199 is read. The end is ignored and the rest
		// of the package is sent, where HTTP would send only bytes 100 to 199.
		long start = range == null ? 0 : Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
		rangeStarts.computeIfAbsent(id, k -> Collections.synchronizedList(new ArrayList<Long>())).add(start);
		Integer version = held.get(id + "/" + p.get("type"));
		if (version == null || !version.toString().equals(p.get("upgradeTo"))) {
			send(ex, 404, null, new byte[0], 0);
			return;
		}
		byte[] zip = zip(id, p.get("type"), version);
		// A start past the end is clamped. For a 500-byte zip, bytes=600- gives an empty 206 with
		// Content-Range bytes 500-499/500, where HTTP answers 416.
		int from = (int) Math.min(start, zip.length);
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (zip.length - 1) + "/" + zip.length);
		if (chunkDelay == 0 || from == zip.length) {
			// The answer is always 206, even when no Range header came and HTTP would answer 200
			// with the whole body.
			send(ex, 206, "application/zip", zip, from);
			return;
		}
		ex.sendResponseHeaders(206, zip.length - from);
		for (int i = from; i < zip.length; i += 64) {
			ex.getResponseBody().write(zip, i, Math.min(64, zip.length - i));
			ex.getResponseBody().flush();
			Thread.sleep(chunkDelay);
		}
	}

	// cg.json: {"<cgid>":{"points":{"<pointtype>":"1=3,2=5"},"quotas":{"site":"1,2",...}}}
	private void cg(HttpExchange ex, String root, Map<String, String> p) throws Exception {
		JSONObject cg = new JSONObject(read("cg.json")).optJSONObject(String.valueOf(p.get("cgid")));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><" + root + "><status>OK</status>");
		if ("cgPoints".equals(root)) {
			String points = cg == null ? "" : cg.getJSONObject("points").optString(String.valueOf(p.get("pointtype")));
			xml.append("<points>").append(points.isEmpty() ? "0=0" : points).append("</points>");
		} else if (cg != null) {
			JSONObject quotas = cg.getJSONObject("quotas");
			for (Iterator<String> types = quotas.keys(); types.hasNext();) {
				String type = types.next();
				xml.append('<').append(type).append('>').append(quotas.getString(type)).append("</").append(type).append('>');
			}
		}
		xml.append("</").append(root).append('>');
		send(ex, 200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8), 0);
	}

	private void scopes(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(lastModified)));
		String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
		long sinceMillis = -1;
		try {
			sinceMillis = ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
		} catch (Exception e) {
			// absent or unreadable: send the file
		}
		if (sinceMillis >= lastModified) {
			ex.sendResponseHeaders(304, -1);
		} else {
			send(ex, 200, "application/json; charset=utf-8", read("cityscopes.json").getBytes(StandardCharsets.UTF_8), 0);
		}
	}

	/** As YSRequester.getMd5: t + prefix + sorted "k=v" of all but m and t joined by "&" + suffix. */
	private static boolean signed(Map<String, String> p) throws Exception {
		List<String> params = new ArrayList<String>();
		for (Map.Entry<String, String> e : p.entrySet()) {
			if (!e.getKey().equals("m") && !e.getKey().equals("t")) {
				params.add(e.getKey() + "=" + e.getValue());
			}
		}
		Collections.sort(params);
		String s = p.get("t") + "SIGN_PREFIX_PLACEHOLDER" + String.join("&", params) + "SIGN_SUFFIX_PLACEHOLDER";
		// The default charset, as the app's YSRequester.toMd5 uses.
		byte[] md5 = MessageDigest.getInstance("MD5").digest(s.getBytes());
		return p.get("t") != null && String.format("%032x", new BigInteger(1, md5)).equals(p.get("m"));
	}

	private static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
					i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	// text parts decoded as UTF-8; file parts kept one char a byte (ISO-8859-1), so their length is their size
	private static void multipart(String body, String boundary, Map<String, String> p) {
		for (String part : body.split(Pattern.quote("--" + boundary))) {
			int i = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (i >= 0 && name.find()) {
				String value = part.substring(i + 4, part.length() - 2);
				boolean file = part.substring(0, i).contains("filename=");
				p.put(name.group(1), file ? value : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}

	private static JSONObject status(String name) throws Exception {
		return new JSONObject().put(name, new JSONObject().put("status", "OK"));
	}

	private static String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
	}

	private static void json(HttpExchange ex, JSONObject json) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8), 0);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body, int from) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		int length = body.length - from;
		ex.sendResponseHeaders(code, length == 0 ? -1 : length);
		if (length > 0) {
			ex.getResponseBody().write(body, from, length);
		}
	}
}
