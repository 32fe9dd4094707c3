/*
 * Stand-in for the app's backend, which can't be had here: the HTTP API (app_gateway.php, the
 * uploads, the image and view pages) on http://localhost (port 80) and https://localhost (port
 * 443, self-signed certificate in stubs/backend/backend.p12), and the chat WebSocket server on
 * ws://localhost:8090/. State is kept in memory, seeded from stubs/backend/users.json.
 * Tests call BackendServer.start(); main() runs it on its own. A test can also ask whether a user's Q
 * went over plain http (sentInClear) and give the API's next answers itself (answerNext).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.arnx.jsonic.JSON;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

@SuppressWarnings("unchecked")
public class BackendServer
{
	private static final String TAG = "BackendServer";
	public static final int HTTP_PORT = 80;
	public static final int HTTPS_PORT = 443;
	public static final int WEBSOCKET_PORT = 8090;
	private static final String DIR = "stubs/backend/";
	private static final int MAX_UPLOAD_KB = 5120;
	private static final long DAY = 24 * 3600;
	private static final Object LOCK = new Object();
	private static boolean sStarted = false;
	private static boolean sVerbose = false;

	// 状態 (all guarded by LOCK)
	private static Map<String, Object> sApp;
	private static Map<String, Object> sSettings;
	private static List<Object> sIdChanges;
	private static List<Object> sNotices;	// お知らせ (sendUserId -1) とサポート返信 (-2): 宛先は targetUserId
	private static final Map<String, Map<String, Object>> sUsers = new LinkedHashMap<String, Map<String, Object>>();
	private static final Set<String> sFriends = new HashSet<String>();		// "id>target"
	private static final Set<String> sBlocks = new HashSet<String>();		// "id>target"
	private static final Map<Integer, Msg> sMessages = new LinkedHashMap<Integer, Msg>();
	private static final Map<Integer, byte[]> sAlbums = new HashMap<Integer, byte[]>();
	private static final Map<Integer, String> sAlbumOwners = new HashMap<Integer, String>();
	private static final Map<Integer, byte[]> sThumbs = new HashMap<Integer, byte[]>();
	private static final Map<String, byte[]> sProfImages = new HashMap<String, byte[]>();
	private static final Map<String, byte[]> sCertifyImages = new HashMap<String, byte[]>();
	private static final Map<String, Set<Integer>> sPendingDeletes = new HashMap<String, Set<Integer>>();
	private static final List<Map<String, Object>> sSettles = new ArrayList<Map<String, Object>>();
	private static final Map<String, String> sDeviceTokens = new HashMap<String, String>();
	private static final Map<String, String> sAccess = new HashMap<String, String>();
	private static final Map<String, String> sReviewOffers = new HashMap<String, String>();
	private static final Set<String> sReviewClaimed = new HashSet<String>();
	private static final Map<String, Map<String, String>> sReferrers = new HashMap<String, Map<String, String>>();
	private static final List<Map<String, String>> sRecords = new ArrayList<Map<String, String>>();	// reports, gcm info, conversions
	private static final Map<String, WebSocket> sConnections = new HashMap<String, WebSocket>();
	private static final Set<String> sCleartext = new HashSet<String>();	// "path mode" of each request that carried a Q over plain http
	private static final Map<String, LinkedList<Object>> sAnswers = new HashMap<String, LinkedList<Object>>();	// a test's own next API answers, by mode
	private static int sNextMessageId = 1;
	private static int sNextAlbumId = 1;
	private static int sNextReviewId = 1;

	/** a chat message held by the server */
	private static class Msg
	{
		int id;
		String from;
		String to;
		String body;
		int album;
		int mode;
		String deviceChatId;
		String time;
		LocalDate day = LocalDate.now();
		boolean delivered;
		boolean read;
		boolean viewed;
		boolean deleted;

		Map<String, Object> toMap()
		{
			return map("messageId", String.valueOf(id), "douhouID", "0", "sendUserId", from,
					"sendUserName", sUsers.get(from).get("name"), "messageBody", body, "sendTime", time,
					"deviceChatId", deviceChatId, "albumID", String.valueOf(album), "mode", String.valueOf(mode),
					"targetUserId", to, "reviewAlertID", "0");
		}
	}

	public static void main(String[] args) throws Exception
	{
		sVerbose = true;
		start();
		Thread.currentThread().join();
	}

	/** Starts the three servers once; when the ports are taken, another instance already runs them. */
	public static synchronized void start()
	{
		if (sStarted)
			return;
		sStarted = true;
		InetAddress lo = InetAddress.getLoopbackAddress();
		try
		{
			HttpServer http;
			try
			{
				http = HttpServer.create(new InetSocketAddress(lo, HTTP_PORT), 0);
			}
			catch (BindException e)
			{
				System.out.println(TAG + ": port " + HTTP_PORT + " is taken: using the backend that runs there");
				return;
			}
			load();
			HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, HTTPS_PORT), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			for (HttpServer server : new HttpServer[] { http, https })
			{
				server.createContext("/", BackendServer::handle);
				server.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, TAG);
					t.setDaemon(true);
					return t;
				}));
				server.start();
			}
			ChatServer chat = new ChatServer(new InetSocketAddress(lo, WEBSOCKET_PORT));
			chat.start();
			chat.mStarted.await(10, TimeUnit.SECONDS);
			if (chat.mError != null)
				throw chat.mError;
			log("listening on http :" + HTTP_PORT + ", https :" + HTTPS_PORT + ", ws :" + WEBSOCKET_PORT);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("backend stand-in could not start", e);
		}
	}

	/** Whether a request to path with this mode carried a user's Q over plain http. */
	public static boolean sentInClear(String path, String mode)
	{
		synchronized (LOCK)
		{
			return sCleartext.contains(path + " " + mode);
		}
	}

	/** The API answers the next requests with this mode with these replies in turn (null: a 404, as a failing server), then as usual. */
	public static void answerNext(String mode, Object... replies)
	{
		synchronized (LOCK)
		{
			sAnswers.computeIfAbsent(mode, k -> new LinkedList<Object>()).addAll(Arrays.asList(replies));
		}
	}

	/** Drops the replies given to answerNext for mode that are still unused; how many they were. */
	public static int dropUnused(String mode)
	{
		synchronized (LOCK)
		{
			LinkedList<Object> unused = sAnswers.remove(mode);
			return unused == null ? 0 : unused.size();
		}
	}

	private static void load() throws IOException
	{
		Map<String, Object> data = JSON.decode(new String(Files.readAllBytes(Paths.get(DIR + "users.json")), StandardCharsets.UTF_8));
		sApp = (Map<String, Object>) data.get("app");
		sSettings = (Map<String, Object>) data.get("settings");
		sIdChanges = (List<Object>) data.get("idChanges");
		sNotices = (List<Object>) data.get("notices");
		for (Object user : (List<Object>) data.get("users"))
			sUsers.put(str(user, "id"), (Map<String, Object>) user);
	}

	private static SSLContext sslContext() throws Exception
	{
		char[] pass = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(DIR + "backend.p12"))
		{
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		// the first provider's TLS: Conscrypt inside Robolectric (the JDK's fails there on Conscrypt's EC parameters)
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		context.createSSLEngine();	// initialises the provider now, before a later Conscrypt could come first
		return context;
	}

	private static void log(String message)
	{
		if (sVerbose)
			System.out.println(TAG + ": " + message);
	}

	// ---------------------------------------------------------------- helpers

	private static Map<String, Object> map(Object... keyValues)
	{
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2)
			m.put((String) keyValues[i], keyValues[i + 1]);
		return m;
	}

	/** the value under key, matched as JSONIC matches bean properties (case and "_" aside) */
	private static Object get(Object map, String key)
	{
		for (Map.Entry<?, ?> e : ((Map<?, ?>) map).entrySet())
			if (e.getKey().toString().replace("_", "").equalsIgnoreCase(key))
				return e.getValue();
		return null;
	}

	private static String str(Object map, String key)
	{
		Object v = get(map, key);
		return v == null ? null : v.toString();
	}

	private static int num(Object v)
	{
		try
		{
			return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
		}
		catch (RuntimeException e)
		{
			return 0;
		}
	}

	private static long now()
	{
		return Instant.now().getEpochSecond();
	}

	/** the user's chat settings: the defaults with the user's own values over them */
	private static Map<String, Object> settings(Map<String, Object> u)
	{
		Map<String, Object> s = new LinkedHashMap<String, Object>(sSettings);
		if (u.get("settings") != null)
			s.putAll((Map<String, Object>) u.get("settings"));
		return s;
	}

	/** the user if id and Q match */
	private static Map<String, Object> auth(String id, String q)
	{
		Map<String, Object> u = id == null ? null : sUsers.get(id);
		return u != null && u.get("Q").equals(q) ? u : null;
	}

	private static boolean isSettleContinue(String id)
	{
		for (Map<String, Object> s : sSettles)
			if (id.equals(s.get("id")) && Boolean.TRUE.equals(s.get("Active")) && !"".equals(s.get("EndDate"))
					&& Long.parseLong((String) s.get("EndDate")) > now())
				return true;
		return false;
	}

	/** takes the price of key from the user; the NG code (708/709 plus add) when it may not go ahead */
	private static String charge(Map<String, Object> u, String key, boolean forced, int add)
	{
		Map<String, Object> s = settings(u);
		int cost = num(s.get(key));
		if (cost <= 0 || num(s.get("KakinMode")) != 2 || isSettleContinue(str(u, "id")))
			return null;
		if (num(u.get("point")) < cost)
			return String.valueOf(709 + add);
		if (!forced && num(get(u.get("notice"), "alertPoint")) == 1)
			return String.valueOf(708 + add);
		u.put("point", num(u.get("point")) - cost);
		return null;
	}

	// ---------------------------------------------------------------- HTTP

	private static void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = new LinkedHashMap<String, String>();
			String query = ex.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
					p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
			Map<String, byte[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
			String base = "http://" + ex.getRequestHeaders().getFirst("Host");
			Object reply;
			synchronized (LOCK)
			{
				if (!(ex instanceof HttpsExchange) && (p.containsKey("Q") || parts.containsKey("Q")))
					sCleartext.add(path + " " + (p.containsKey("mode") ? p.get("mode") : text(parts, "mode")));
				reply = route(path, p, parts, base);
			}
			log(ex.getRequestMethod() + " " + ex.getRequestURI() + (reply == null ? " -> 404" : ""));
			byte[] body;
			String type;
			if (reply instanceof byte[])
			{
				body = (byte[]) reply;
				type = path.endsWith(".png") ? "image/png" : "image/jpeg";
			}
			else if (reply instanceof String)
			{
				body = ((String) reply).getBytes(StandardCharsets.UTF_8);
				type = "text/html; charset=UTF-8";
			}
			else
			{
				body = (reply == null ? "not found" : JSON.encode(reply)).getBytes(StandardCharsets.UTF_8);
				type = reply == null ? "text/plain" : "application/json; charset=UTF-8";
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(reply == null ? 404 : 200, body.length);
			ex.getResponseBody().write(body);
		}
		finally
		{
			ex.close();
		}
	}

	/** multipart/form-data parts by name */
	private static Map<String, byte[]> multipart(String contentType, byte[] body)
	{
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		if (contentType == null || !contentType.contains("boundary="))
			return parts;
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
		String s = new String(body, StandardCharsets.ISO_8859_1);	// one char per byte
		Pattern name = Pattern.compile("name=\"([^\"]*)\"");
		int pos = s.indexOf(boundary);
		while (pos >= 0 && !s.startsWith("--", pos + boundary.length()))
		{
			int head = s.indexOf("\r\n\r\n", pos);
			int next = head < 0 ? -1 : s.indexOf("\r\n" + boundary, head);
			if (next < 0)
				break;
			Matcher m = name.matcher(s.substring(pos, head));
			if (m.find())
				parts.put(m.group(1), s.substring(head + 4, next).getBytes(StandardCharsets.ISO_8859_1));
			pos = next + 2;
		}
		return parts;
	}

	private static String text(Map<String, byte[]> parts, String name)
	{
		return parts.containsKey(name) ? new String(parts.get(name), StandardCharsets.UTF_8) : null;
	}

	private static Object route(String path, Map<String, String> p, Map<String, byte[]> parts, String base)
	{
		Matcher m;
		if (path.equals("/app_gateway.php"))
			return gateway(p, base);
		if (path.equals("/p/api_upload.asp"))
			return upload(parts);
		if (path.equals("/api_receive_album.php"))
			return receiveAlbum(p, parts);
		if ((m = Pattern.compile("/album/(image|thumb)/(\\d+)\\.jpg").matcher(path)).matches())
			return (m.group(1).equals("image") ? sAlbums : sThumbs).get(Integer.valueOf(m.group(2)));
		if ((m = Pattern.compile("/prof/(\\d+)\\.jpg").matcher(path)).matches())
			return sProfImages.get(m.group(1));
		if (path.equals("/prof/default.png"))
			return png("NoImage", 96, 96);
		// デザイン画像: 背景とサムネイルは単色の画像。ボタン画像は置かず、アプリは文字のボタンを出す
		if ((m = Pattern.compile("/site_img/appli_chat/\\d+/android/(\\w+)\\.png").matcher(path)).matches()
				&& !m.group(1).startsWith("Btn_"))
			return png(m.group(1), 64, 64);
		if (path.equals("/p/apl_chat_view_image.asp"))
			return viewImagePage(p);
		if (path.equals("/p/apl_thankspage.asp"))
		{
			sRecords.add(Map.of("type", "conversion", "os", "" + p.get("os"), "appid", "" + p.get("appid")));
			return "<html><body><p>Thank you for installing.</p></body></html>";
		}
		return null;
	}

	private static Object gateway(Map<String, String> p, String base)
	{
		String mode = p.getOrDefault("mode", "");
		if (sAnswers.containsKey(mode) && !sAnswers.get(mode).isEmpty())
			return sAnswers.get(mode).removeFirst();
		String id = p.get("id");
		Map<String, Object> u = auth(id, p.get("Q"));
		if ("api_settle_common".equals(p.get("filename")))
			return settle(mode, p, u);
		if ("gcminfo".equals(mode))
		{
			if (sUsers.containsKey(id))
				sRecords.add(Map.of("type", "gcminfo", "id", id, "info", "" + p.get("info")));
			return map("result", sUsers.containsKey(id));
		}
		if (u == null)
			return map("result", false, "retry", false);
		if ("regist_affiliate".equals(p.get("filename")))
		{
			Map<String, String> referrer = new LinkedHashMap<String, String>(p);
			referrer.keySet().removeAll(Arrays.asList("filename", "Q", "id", "Referrer"));
			sReferrers.put(id, referrer);
			return map("result", true);
		}
		String target = p.containsKey("targetid") ? p.get("targetid").split(",")[0].trim()
				: p.getOrDefault("uid", p.getOrDefault("tid", p.getOrDefault("targetId", "")));
		Map<String, Object> t = sUsers.get(target);
		switch (mode)
		{
			case "getAppActivitySettings":
			{
				Map<String, Object> data = settings(u);
				data.put("myUserName", u.get("name"));
				data.put("TargetUser_Friend", sFriends.contains(id + ">" + target) ? 1 : 0);
				data.put("TargetUser_Block", sBlocks.contains(id + ">" + target) ? 1 : 0);
				data.put("TargetUser_Comment", t == null ? "" : t.get("comment"));
				data.put("TargetUser_ProfileData", t == null ? ""
						: "性別," + (num(t.get("sex")) == 2 ? "女性" : "男性") + "\t年齢," + t.get("age") + "歳");
				data.put("Sum_Settle_Count", u.get("Sum_Settle_Count"));
				data.put("isSettleContinue", isSettleContinue(id));
				return map("result", true, "data", data);
			}
			case "init":
			{
				String[] latest = str(sApp, "LatestVersion").split("\\.");
				String[] have = p.getOrDefault("appver", "0").split("\\.");
				boolean old = false;
				for (int i = 0; i < latest.length; i++)
				{
					int diff = num(i < have.length ? have[i] : "0") - num(latest[i]);
					if (diff != 0)
					{
						old = diff < 0;
						break;
					}
				}
				return map("result", true, "data", map("AppOperating", sApp.get("AppOperating"), "CheckApp", sApp.get("CheckApp"),
						"IsMaintenance", sApp.get("IsMaintenance"), "needUpDate", old, "DLUrl", "",
						"certify_age", u.get("certify_age"), "CreditContinueRedirect", u.get("CreditContinueRedirect"),
						"usertype", u.get("usertype")));
			}
			case "readchat":
				for (String from : p.getOrDefault("targetid", "").split(","))
					for (Msg x : sMessages.values())
						if (id.equals(x.to) && from.trim().equals(x.from))
							x.read = true;
				return map("result", true);
			case "updateAccess":
				sAccess.put(id, p.get("access"));
				return map("result", true);
			case "getProfPath":
				return map("result", true, "data", map("myPath", profPath(base, u, true),
						"targetPath", t == null ? base + "/prof/default.png" : profPath(base, t, false)));
			case "addfriend":
			case "removefriend":
			case "blocked":
			case "unblocked":
				if (t == null || t == u)
					return map("result", false);
				Set<String> set = mode.contains("friend") ? sFriends : sBlocks;
				if (mode.startsWith("add") || mode.equals("blocked"))
					set.add(id + ">" + target);
				else
					set.remove(id + ">" + target);
				return map("result", true);
			case "reportdanger":
				sRecords.add(Map.of("type", "report", "id", id, "tid", target, "page", "" + p.get("page")));
				return map("result", t != null);
			case "addReviewPoint":
				if (!sReviewClaimed.contains(id) && p.getOrDefault("ReviewAlertID", "").equals(sReviewOffers.get(id)))
				{
					sReviewClaimed.add(id);
					u.put("point", num(u.get("point")) + num(sApp.get("ReviewPoint")));
					return map("result", true, "retry", false);
				}
				return map("result", false, "retry", false);
			case "GetChangeChatState":
			{
				List<Object> data = new ArrayList<Object>();
				for (Object c : sIdChanges)
					if (id.equals(str(c, "TargetUserID"))
							&& Arrays.asList(str(c, "BeforeUserID").split(",")).contains(p.get("FreeUserID")))
						data.add(c);
				return map("result", true, "data", data);
			}
			case "deletechathistory":
				// 相手からの未配信メッセージも消す
				for (Msg x : sMessages.values())
					if (id.equals(x.to) && target.equals(x.from))
						x.delivered = true;
				return map("result", true);
			case "setdevicetoken":
				sDeviceTokens.put(id, p.get("devicetoken"));
				return map("result", true);	// an empty token unregisters
		}
		return null;
	}

	private static String profPath(String base, Map<String, Object> u, boolean mine)
	{
		String id = str(u, "id");
		return sProfImages.containsKey(id) && (mine || num(u.get("OpenProfImage")) == 1)
				? base + "/prof/" + id + ".jpg" : base + "/prof/default.png";
	}

	// 課金 (https)
	private static Object settle(String mode, Map<String, String> p, Map<String, Object> u)
	{
		String payload = p.getOrDefault("Payload", "");
		Map<String, Object> found = null;
		for (Map<String, Object> s : sSettles)
			if (u != null && u.get("id").equals(s.get("id")) && (payload.equals(s.get("Payload")) || p.getOrDefault("OrderId", "").equals(s.get("OrderId"))))
				found = s;
		if (u == null)
			return map("Result", false, "EndDate", "", "ErrorCode", 4);
		switch (mode)
		{
			case "wallet_update":
				if (!"0".equals(p.get("ResCode")))
					return map("Result", false, "EndDate", "", "ErrorCode", 1);
				if (found != null)
					return map("Result", false, "EndDate", "", "ErrorCode", 3);
				u.put("Sum_Settle_Count", num(u.get("Sum_Settle_Count")) + 1);
				found = newSettle(u, p, !"".equals(p.getOrDefault("AutoRenewing", "")));
				return map("Result", true, "EndDate", found.get("EndDate"), "ErrorCode", 0);
			case "wallet_restore":
				if (found == null)
					found = newSettle(u, p, true);
				return map("Result", true, "EndDate", found.get("EndDate"), "ErrorCode", 0);
			case "wallet_continue_cancel_check":
				if (found == null || "".equals(found.get("EndDate")))
					return map("Result", false, "EndDate", "");
				if ("cancel".equals(p.get("type")))
				{
					found.put("Active", false);
					return map("Result", true, "EndDate", "");
				}
				found.put("EndDate", String.valueOf(Math.max(now(), Long.parseLong((String) found.get("EndDate"))) + period(p.getOrDefault("ProductID", (String) found.get("ProductID")))));
				return map("Result", true, "EndDate", found.get("EndDate"));
		}
		return null;
	}

	/** records a purchase: a subscription gets its end date, an item adds the points its product id ends in */
	private static Map<String, Object> newSettle(Map<String, Object> u, Map<String, String> p, boolean subscription)
	{
		String product = p.getOrDefault("ProductID", "");
		Map<String, Object> s = map("id", u.get("id"), "ProductID", product, "OrderId", p.getOrDefault("OrderId", ""),
				"Payload", p.getOrDefault("Payload", ""), "Token", p.getOrDefault("Token", ""), "Active", true,
				"EndDate", subscription ? String.valueOf(now() + period(product)) : "");
		if (!subscription)
			u.put("point", num(u.get("point")) + num(product.replaceAll("^.*?(\\d*)$", "$1")));
		sSettles.add(s);
		return s;
	}

	private static long period(String product)
	{
		return product.endsWith("year") || product.endsWith("_y") ? 365 * DAY : 30 * DAY;
	}

	private static Object upload(Map<String, byte[]> parts)
	{
		Map<String, Object> u = auth(text(parts, "id"), text(parts, "Q"));
		byte[] file = parts.get("upfile");
		if (u == null || file == null || file.length == 0)
			return map("result", "NG");
		if (file.length > MAX_UPLOAD_KB * 1024)
			return map("result", "SizeOver", "MaxSize", MAX_UPLOAD_KB);
		if ("age_certify".equals(text(parts, "mode")))
		{
			// 年齢認証画像を受け付けて認証済みにする
			sCertifyImages.put(str(u, "id"), file);
			u.put("certify_age", 1);
		}
		else
			sProfImages.put(str(u, "id"), file);
		return map("result", "OK", "OpenProfImage", num(u.get("OpenProfImage")));
	}

	private static Object receiveAlbum(Map<String, String> p, Map<String, byte[]> parts)
	{
		Map<String, Object> u = auth(p.get("id"), p.get("Q"));
		byte[] file = parts.get("upfile");
		if (u == null || file == null || file.length == 0 || file.length > MAX_UPLOAD_KB * 1024)
			return map("result", "NG");
		int album = sNextAlbumId++;
		sAlbums.put(album, file);
		sAlbumOwners.put(album, str(u, "id"));
		sThumbs.put(album, thumbnail(file, settings(u)));
		return map("result", "OK", "AlbumID", album);
	}

	private static Object viewImagePage(Map<String, String> p)
	{
		Map<String, Object> u = auth(p.get("id"), p.get("Q"));
		Msg x = sMessages.get(num(p.get("chatID")));
		if (u == null || x == null || x.deleted || x.album <= 0 || !(x.from.equals(p.get("id")) || x.to.equals(p.get("id"))))
			return null;
		return "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head>"
				+ "<body style=\"margin:0;background:#000\"><img src=\"/album/image/" + x.album
				+ ".jpg\" style=\"width:100%\"></body></html>";
	}

	/** a plain one-colour PNG; each name gets its own light colour */
	private static byte[] png(String name, int width, int height)
	{
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x808080 | (name.hashCode() & 0x7f7f7f)));
		g.fillRect(0, 0, width, height);
		g.dispose();
		return encode(img, "png");
	}

	/** the image scaled into the thumbnail size of the settings; the image itself if it can't be read */
	private static byte[] thumbnail(byte[] image, Map<String, Object> s)
	{
		try
		{
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(image));
			if (src == null)
				return image;
			double scale = Math.min(1.0, Math.min(num(s.get("ThumbnailImageMaxWidth")) / (double) src.getWidth(),
					num(s.get("ThumbnailImageMaxHeight")) / (double) src.getHeight()));
			BufferedImage dst = new BufferedImage(Math.max(1, (int) (src.getWidth() * scale)),
					Math.max(1, (int) (src.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = dst.createGraphics();
			g.drawImage(src, 0, 0, dst.getWidth(), dst.getHeight(), null);
			g.dispose();
			return encode(dst, "jpg");
		}
		catch (IOException e)
		{
			return image;
		}
	}

	private static byte[] encode(BufferedImage img, String format)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			ImageIO.write(img, format, out);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- WebSocket

	private static class ChatServer extends WebSocketServer
	{
		final CountDownLatch mStarted = new CountDownLatch(1);
		volatile Exception mError;

		ChatServer(InetSocketAddress address)
		{
			super(address);
			setReuseAddr(true);
			setConnectionLostTimeout(0);
			setDaemon(true);
		}

		@Override
		public void onStart()
		{
			mStarted.countDown();
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake)
		{
		}

		@Override
		public void onMessage(WebSocket conn, String message)
		{
			log("ws <- " + message);
			synchronized (LOCK)
			{
				try
				{
					chat(conn, JSON.decode(message));
				}
				catch (RuntimeException e)
				{
					log("ws error " + e);
				}
			}
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote)
		{
			synchronized (LOCK)
			{
				sConnections.values().remove(conn);
			}
		}

		@Override
		public void onError(WebSocket conn, Exception ex)
		{
			if (conn == null)
			{
				mError = ex;
				mStarted.countDown();
			}
		}
	}

	private static void send(WebSocket conn, Map<String, Object> message)
	{
		String text = JSON.encode(message);
		log("ws -> " + text);
		if (conn != null && conn.isOpen())
			conn.send(text);
	}

	private static void chat(WebSocket conn, Map<String, Object> m)
	{
		String process = str(m, "process");
		String id = str(m, "userId");
		Map<String, Object> u = id == null ? null : sUsers.get(id);
		if (process == null || u == null)
			return;	// heartbeat
		String q = str(m, "userQ");
		if ("auth".equals(process))
		{
			// 接続したユーザーへ通知設定を送る
			if (q == null || q.equals(u.get("Q")))
			{
				sConnections.put(id, conn);
				Map<String, Object> settings = map("process", "settings");
				settings.putAll((Map<String, Object>) u.get("notice"));
				send(conn, settings);
			}
			return;
		}
		if (!u.get("Q").equals(q))
			return;
		sConnections.put(id, conn);
		switch (process)
		{
			case "getMessage":
			{
				String from = str(m, "toId");
				List<Object> list = new ArrayList<Object>();
				for (Msg x : sMessages.values())
					if (id.equals(x.to) && !x.delivered && !x.deleted && (from == null || from.equals("-1") || from.equals(x.from)))
						list.add(x.toMap());
				for (Object n : sNotices)
					if (id.equals(str(n, "targetUserId")) && (from == null || from.equals("-1")))
						list.add(n);
				send(conn, map("process", "getMessageResult", "result", "OK", "messages", list));
				break;
			}
			case "getMessageSuccess":
				for (Object messageId : (List<?>) get(m, "messageIds"))
				{
					Msg x = sMessages.get(num(messageId));
					if (x != null && id.equals(x.to))
						x.delivered = true;
				}
				// お知らせは douhouID、サポート返信は supportID で受信完了になる
				sNotices.removeIf(n -> id.equals(str(n, "targetUserId")) && ("-1".equals(str(n, "sendUserId"))
						? ((List<?>) get(m, "campaignMessageIds")).contains(str(n, "douhouID"))
						: ((List<?>) get(m, "supportIds")).contains(str(n, "supportID"))));
				break;
			case "sendMessage":
				send(conn, sendMessage(u, m));
				break;
			case "viewChatImage":
				send(conn, viewChatImage(u, m));
				break;
			case "deleteThumbnail":
			{
				Matcher path = Pattern.compile("/album/thumb/(\\d+)\\.jpg").matcher("" + str(m, "serverFilePath"));
				if (path.matches() && !thumbnailNeeded(Integer.parseInt(path.group(1)), id))
					for (Msg x : sMessages.values())
						if (x.album == Integer.parseInt(path.group(1)) && (id.equals(x.from) || id.equals(x.to)))
							sThumbs.remove(x.album);
				break;
			}
			case "deleteMessageSend":
			case "DeleteMessageSend":
			{
				// 双方のログから消す: 相手には deleteMessage を送り、届くまで保留にする
				List<Object> deleted = new ArrayList<Object>();
				for (Object chatId : (List<?>) get(m, "dataList"))
				{
					Msg x = sMessages.get(num(chatId));
					if (x == null || !(id.equals(x.from) || id.equals(x.to)))
						continue;
					x.deleted = true;
					deleted.add(x.id);
					String other = id.equals(x.from) ? x.to : x.from;
					pendingDeletes(other).add(x.id);
					send(sConnections.get(other), map("process", "deleteMessage", "serverChatId", String.valueOf(x.id)));
				}
				send(conn, map("process", "deleteMessageSendResult", "result", "OK", "dataList", deleted));
				break;
			}
			case "deleteMessageSuccess":
			case "checkDeleteMessageSuccess":
				for (String chatId : ("" + str(m, "serverChatId")).split(","))
					pendingDeletes(id).remove(num(chatId));
				break;
			case "checkDeleteMessage":
				send(conn, map("process", "checkDeleteMessageResult", "result", "OK", "dataList", new ArrayList<Integer>(pendingDeletes(id))));
				break;
			case "checkUnsend":
			{
				// 端末の未送信メッセージのうち、サーバーが受け取っているもの
				List<Object> completed = new ArrayList<Object>();
				List<Integer> incompleted = new ArrayList<Integer>();
				for (Object item : (List<?>) get(m, "dataList"))
				{
					Msg found = null;
					for (Msg x : sMessages.values())
						if (id.equals(x.from) && x.deviceChatId.equals(str(item, "deviceChatID")) && x.to.equals(str(item, "targetUserID"))
								&& (x.album > 0 ? x.album == num(get(item, "albumID")) : x.body.equals(str(item, "msg"))))
							found = x;
					if (found == null)
						incompleted.add(num(get(item, "deviceChatID")));
					else
						completed.add(map("targetUserID", num(found.to), "serverChatID", found.id, "deviceChatID", num(found.deviceChatId),
								"msg", found.body, "albumID", found.album, "sendTime", found.time));
				}
				send(conn, map("process", "checkUnSendResult", "result", "OK", "complatedList", completed, "inComplatedID", incompleted));
				break;
			}
		}
	}

	private static Set<Integer> pendingDeletes(String id)
	{
		return sPendingDeletes.computeIfAbsent(id, k -> new HashSet<Integer>());
	}

	/** whether a recipient other than id has still to fetch the thumbnail of the album */
	private static boolean thumbnailNeeded(int album, String id)
	{
		for (Msg x : sMessages.values())
			if (x.album == album && !x.viewed && !x.deleted && !id.equals(x.to))
				return true;
		return false;
	}

	private static Map<String, Object> sendMessage(Map<String, Object> u, Map<String, Object> m)
	{
		String id = str(u, "id");
		int mode = num(get(m, "mode"));
		int album = num(get(m, "albumID"));
		String body = str(m, "message") == null ? "" : str(m, "message");
		String to = str(m, "toId");
		if (mode == 1)
		{
			// ランダム: 条件に合う相手を選ぶ
			List<String> candidates = new ArrayList<String>();
			int sex = num(get(m, "targetSex"));
			for (Map<String, Object> c : sUsers.values())
				if (!c.equals(u) && !"stop".equals(c.get("usertype")) && (sex == 0 || num(c.get("sex")) == sex)
						&& !sBlocks.contains(c.get("id") + ">" + id) && !sBlocks.contains(id + ">" + c.get("id")))
					candidates.add(str(c, "id"));
			to = candidates.isEmpty() ? null : candidates.get(new Random().nextInt(candidates.size()));
		}
		Map<String, Object> t = to == null ? null : sUsers.get(to);
		Map<String, Object> s = settings(u);
		boolean forced = num(get(m, "forced")) == 1;
		Map<String, Object> result = map("messageId", "0", "deviceChatId", str(m, "deviceChatID"), "sendUserId", id,
				"messageBody", body, "sendTime", "", "albumID", String.valueOf(album), "mode", String.valueOf(mode),
				"targetUserId", to == null ? "" : to, "reviewAlertID", "0");
		int sent = 0;
		int today = 0;
		int randomToday = 0;
		for (Msg x : sMessages.values())
			if (id.equals(x.from))
			{
				sent++;
				today += x.day.equals(LocalDate.now()) ? 1 : 0;
				randomToday += x.day.equals(LocalDate.now()) && x.mode == 1 ? 1 : 0;
			}
		String err;
		if (t == null || t == u || (album > 0 && !id.equals(sAlbumOwners.get(album))))
			err = "701";
		else if (sBlocks.contains(to + ">" + id))
			err = "703";
		else if (album == 0 && num(s.get("ChatLimitLength")) > 0 && body.length() > num(s.get("ChatLimitLength")))
			err = "713";
		else if (num(s.get("ChatLimitCount")) > 0 && today >= num(s.get("ChatLimitCount")))
			err = album > 0 ? "1714" : "714";
		else if (mode == 1 && num(s.get("RandomChatLimitCount")) > 0 && randomToday >= num(s.get("RandomChatLimitCount")))
			err = "716";
		else
			err = charge(u, album > 0 ? "KakinSendChatImagePoint" : mode == 1 ? "KakinRandomPoint" : "KakinPoint", forced, album > 0 ? 1000 : 0);
		if (err != null)
			return map("process", "sendMessageResult", "result", "NG", "errCode", err, "messages", List.of(result));

		Msg x = new Msg();
		x.id = sNextMessageId++;
		x.from = id;
		x.to = to;
		x.body = body;
		x.album = album;
		x.mode = mode;
		x.deviceChatId = "" + str(m, "deviceChatID");
		x.time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
		sMessages.put(x.id, x);
		result.put("messageId", String.valueOf(x.id));
		result.put("sendTime", x.time);
		// レビュー依頼: 受けるまで ReviewAlertCount 通ごとに
		if (!sReviewClaimed.contains(id) && (sent + 1) % Math.max(1, num(sApp.get("ReviewAlertCount"))) == 0)
		{
			sReviewOffers.put(id, String.valueOf(sNextReviewId++));
			result.put("reviewAlertID", sReviewOffers.get(id));
		}
		send(sConnections.get(to), map("process", "getMessageResult", "result", "OK", "messages", List.of(x.toMap())));
		return map("process", "sendMessageResult", "result", "OK", "errCode", "", "messages", List.of(result));
	}

	private static Map<String, Object> viewChatImage(Map<String, Object> u, Map<String, Object> m)
	{
		String id = str(u, "id");
		Msg x = sMessages.get(num(get(m, "serverChatID")));
		Map<String, Object> result = map("process", "viewChatImageResult", "result", "NG", "errCode", "1510",
				"deviceChatId", str(m, "deviceChatID"), "messageId", str(m, "serverChatID"), "reviewAlertID", "0");
		if (x == null || x.deleted || !sAlbums.containsKey(x.album) || !(id.equals(x.from) || id.equals(x.to)))
			return result;
		String err = id.equals(x.to) && !x.viewed ? charge(u, "KakinViewChatImagePoint", num(get(m, "forced")) == 1, 800) : null;
		if (err != null)
		{
			result.put("errCode", err);
			return result;
		}
		if (id.equals(x.to))
			x.viewed = true;
		if (!sThumbs.containsKey(x.album))
			sThumbs.put(x.album, thumbnail(sAlbums.get(x.album), settings(sUsers.get(sAlbumOwners.get(x.album)))));
		String path = "/album/thumb/" + x.album + ".jpg";
		result.putAll(map("result", "OK", "errCode", "", "filePath", path, "serverFilePath", path,
				"isThumbnailExisted", thumbnailNeeded(x.album, id)));
		return result;
	}
}
