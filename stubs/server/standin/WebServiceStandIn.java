package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the app's web service (the server behind Globals.serverUrl, which cannot be had).
 * It answers ThreadUtil's POST at "/wechat": form field methodStr names
 * [{'bean class':'method'}], jsonParamStr is a JSON array whose first object holds the parameters.
 * All data lives in memory for the life of the process, seeded from stubs/server/seed.json (the
 * school catalog, its version, one app version, gift-winner log entries) and grown by what the app
 * sends. Every answer is computed from that data. A write answers [{"returnStr":"true"}] on
 * success and [{"returnStr":"false"}] when refused; [{"returnStr":"yes"}] means nothing new was
 * added (an action cleared or already there).
 */
public class WebServiceStandIn {
	static final String COMMON = "com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean";
	static final String USER = "com.welvivo.qcxx.sessionbean.member.impl.UserInfoSessionBean";
	static final String SHOWS = "com.welvivo.qcxx.sessionbean.show.impl.ShowsSessionBean";
	static final String TRUE = "[{\"returnStr\":\"true\"}]";
	static final String FALSE = "[{\"returnStr\":\"false\"}]";
	static final String YES = "[{\"returnStr\":\"yes\"}]";
	/** Name the app strips from a major that is not in the catalog (DeteShooleActivity's "-1" id). */
	static final String TEMP_PROF = "临时专业";

	/** School catalog rows {cdId, cdMc, cdParentId, cdType}: city 0, school 1, major 2. */
	public final List<Map<String, Object>> catalog = new CopyOnWriteArrayList<Map<String, Object>>();
	/** {userId, phoneNum, passWord, nickName, sign, headImg, sex, birthday, verityName, weight, regTime} */
	public final List<Map<String, Object>> users = new CopyOnWriteArrayList<Map<String, Object>>();
	/** {userClassId, userId, school, prof, inSchool, classes} */
	public final List<Map<String, Object>> userClasses = new CopyOnWriteArrayList<Map<String, Object>>();
	/** {showsId, userId, pubType, subType, pubContent, pubImgs, prepare2, pubTime, primaryId (class)} */
	public final List<Map<String, Object>> shows = new CopyOnWriteArrayList<Map<String, Object>>();
	/** {commentId, primaryId, commentType, meId, commentContent, commentTime} */
	public final List<Map<String, Object>> comments = new CopyOnWriteArrayList<Map<String, Object>>();
	/** {topicId, topicType, title, userId, pubTime} */
	public final List<Map<String, Object>> topics = new CopyOnWriteArrayList<Map<String, Object>>();
	/** {actionId, primaryId, actionType (1 follow, 2 like, 5 sign-up), meId, yourId, actionTime} */
	public final List<Map<String, Object>> actions = new CopyOnWriteArrayList<Map<String, Object>>();
	/** {orderId, userId, userName, phone, address, goodsId, price, num, orderTime} */
	public final List<Map<String, Object>> orders = new CopyOnWriteArrayList<Map<String, Object>>();
	/** {meId, yourId, actionMemo, requestTime} */
	public final List<Map<String, Object>> friendRequests = new CopyOnWriteArrayList<Map<String, Object>>();
	/** Texts given to the SMS gateway: {tel, param, flag, qunfa, sendTime} */
	public final List<Map<String, Object>> sms = new CopyOnWriteArrayList<Map<String, Object>>();
	/** The password-reset code last texted to each number; resetPassword takes it once. */
	private final Map<String, String> resetCodes = new LinkedHashMap<String, String>();
	/** Activity log (gift winners): {acId, userId, logTime, logMemo} */
	public final List<Map<String, Object>> acLog = new CopyOnWriteArrayList<Map<String, Object>>();
	/** Version of the school catalog. */
	public volatile int dataBaseVersion;
	/** The newest app: {code, name, url}; a url starting with "/" is under this server's url(). */
	public final Map<String, Object> appVersion = new LinkedHashMap<String, Object>();
	/** Text answered instead of the computed reply, by method name: a malformed reply from the real server. */
	public final Map<String, String> replies = new java.util.concurrent.ConcurrentHashMap<String, String>();

	/** Files answered to GET under /wechat/upload/ (the folder upload/ beside the seed file). */
	private File upload;
	private HttpServer http;
	private XmppStandIn xmpp;
	private long nextId = 1000;

	public static WebServiceStandIn start(int port) throws IOException {
		String seed = System.getProperty("standin.seed", "stubs/server/seed.json");
		WebServiceStandIn standIn = new WebServiceStandIn();
		standIn.load(new String(Files.readAllBytes(new File(seed).toPath()), StandardCharsets.UTF_8));
		standIn.upload = new File(new File(seed).getAbsoluteFile().getParentFile(), "upload");
		standIn.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		standIn.http.createContext("/wechat", ex -> {
			try {
				standIn.handle(ex);
			} finally {
				ex.close();
			}
		});
		standIn.http.start();
		return standIn;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port() + "/wechat";
	}

	/** Gives every known user an XMPP account, and every later registration too. */
	public synchronized void attachXmpp(XmppStandIn x) {
		xmpp = x;
		for (Map<String, Object> u : users) {
			xmppAccount(s(u, "userId"), s(u, "passWord"));
		}
	}

	public void stop() {
		http.stop(0);
	}

	/** The stored user with that id (= phone number), or null. */
	public Map<String, Object> user(String userId) {
		for (Map<String, Object> u : users) {
			if (s(u, "userId").equals(userId)) {
				return u;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private void load(String text) {
		Map<String, Object> seed = (Map<String, Object>) JSONSerializer.toJSON(text);
		dataBaseVersion = i(seed, "dataBaseVersion", 0);
		appVersion.putAll((Map<String, Object>) seed.get("appVersion"));
		for (Object o : (List<Object>) seed.get("catalog")) {
			catalog.add((Map<String, Object>) o);
		}
		for (Object o : (List<Object>) seed.get("acLog")) {
			acLog.add((Map<String, Object>) o);
		}
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
			serveFile(ex);
			return;
		}
		Map<String, String> form = new LinkedHashMap<String, String>();
		parseForm(ex.getRequestURI().getRawQuery(), form);
		parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), form);
		String reply;
		int status = 200;
		try {
			Map<String, Object> m = first(form.get("methodStr"));
			String bean = m.isEmpty() ? "" : m.keySet().iterator().next();
			String method = s(m, bean);
			reply = call(bean, method, first(form.get("jsonParamStr")));
			if (reply == null) {
				status = 404;
				reply = "unknown method " + bean + ":" + method;
			}
		} catch (RuntimeException e) {
			status = 500;
			reply = String.valueOf(e);
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** Plain file serving from upload/ for GET /wechat/upload/...; 404 for a file that is not there. */
	private void serveFile(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		File f = new File(upload, path.startsWith("/wechat/upload/") ? path.substring("/wechat/upload/".length()) : "");
		if (!"GET".equalsIgnoreCase(ex.getRequestMethod()) || !f.isFile()
				|| !f.getCanonicalPath().startsWith(upload.getCanonicalPath() + File.separator)) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		byte[] out = Files.readAllBytes(f.toPath());
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static void parseForm(String body, Map<String, String> form) {
		if (body == null || body.isEmpty()) {
			return;
		}
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			b.write(buf, 0, n);
		}
		return b.toByteArray();
	}

	/** The first object of the JSON array in text (or the object itself); empty when there is none. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> first(String text) {
		Object parsed = text == null || text.trim().isEmpty() ? null : JSONSerializer.toJSON(text);
		if (parsed instanceof List && !((List<Object>) parsed).isEmpty()) {
			parsed = ((List<Object>) parsed).get(0);
		}
		return parsed instanceof Map ? (Map<String, Object>) parsed : new LinkedHashMap<String, Object>();
	}

	synchronized String call(String bean, String method, Map<String, Object> p) {
		if (replies.containsKey(method)) {
			return replies.get(method);
		}
		if (COMMON.equals(bean)) {
			switch (method) {
			case "getCurrVersion": return getCurrVersion(p);
			case "listCommonData": return listCommonData(p);
			case "listOfClass": return listOfClass(p);
			case "proAndCollageMain": return proAndCollageMain(p);
			case "saveCommonAction": return saveCommonAction(p);
			case "listOfCommonAction": return listOfCommonAction(p);
			case "commentList": return commentList(p);
			case "saveComment": return saveComment(p);
			case "listCommonTopic": return listCommonTopic(p);
			case "saveCommonTopic": return saveCommonTopic(p);
			case "acLogList": return acLogList(p);
			case "getServerTime": return JSONArray.fromObject(list(map("serverTime", now()))).toString();
			default: return null;
			}
		}
		if (USER.equals(bean)) {
			switch (method) {
			case "login": return login(p);
			case "register": return register(p);
			case "resetPassword": return resetPassword(p);
			case "getUserInfo": return getUserInfo(p);
			case "updateUserInfo": return updateUserInfo(p);
			case "requestFriend": return requestFriend(p);
			case "saveUserClassWeb": return saveUserClassWeb(p);
			case "saveUserOrder": return saveUserOrder(p);
			case "sendMsg": return sendMsg(p);
			default: return null;
			}
		}
		if (SHOWS.equals(bean)) {
			switch (method) {
			case "listOfShows": return listOfShows(p);
			case "saveShows": return saveShows(p);
			case "deleteShows": return deleteShows(p);
			default: return null;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- CommonDataSessionBean

	/** {versionType:'dataBase'} gives the catalog version; {version:code} the newer app or false. */
	private String getCurrVersion(Map<String, Object> p) {
		if ("dataBase".equals(s(p, "versionType"))) {
			return JSONArray.fromObject(list(map("version", dataBaseVersion))).toString();
		}
		if (i(appVersion, "code", 0) > i(p, "version", 0)) {
			String url = s(appVersion, "url");
			return JSONArray.fromObject(list(map("version", s(appVersion, "name"),
					"url", url.startsWith("/") ? url() + url : url))).toString();
		}
		return FALSE;
	}

	/** cdType '-1' lists the whole catalog, another value only rows of that type. */
	private String listCommonData(Map<String, Object> p) {
		String type = s(p, "cdType");
		List<Object> rows = new ArrayList<Object>();
		for (Map<String, Object> c : catalog) {
			if (type.isEmpty() || "-1".equals(type) || type.equals(s(c, "cdType"))) {
				rows.add(map("cdId", s(c, "cdId"), "cdMc", s(c, "cdMc"), "cdParentId", s(c, "cdParentId"),
						"cdType", i(c, "cdType", 0)));
			}
		}
		return JSONArray.fromObject(rows).toString();
	}

	/**
	 * flag 0 (nearby) and 1 (join a class): every class of that prof and year; flag 2: the one
	 * class named by prof (id or name), inSchool and classes. Each class is keyed
	 * "class,follows,likes,followedByMe,likedByMe" and holds its members.
	 */
	private String listOfClass(Map<String, Object> p) {
		int flag = i(p, "flag", 0);
		String me = s(p, "userId").isEmpty() ? s(p, "visitUserId") : s(p, "userId");
		String prof = s(p, "prof");
		String inSchool = s(p, "inSchool");
		String classes = s(p, "classes");
		Map<String, Object> myClass = currentClass(user(me));
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> uc : userClasses) {
			if (!s(uc, "classes").isEmpty() && s(uc, "inSchool").equals(inSchool) && profMatches(s(uc, "prof"), prof)
					&& (flag != 2 || s(uc, "classes").equals(classes)) && user(s(uc, "userId")) != null) {
				found.add(uc);
			}
		}
		// A major named rather than given by id may exist at several schools: keep the viewer's.
		if (catalogRow(prof) == null && myClass != null) {
			List<Map<String, Object>> same = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> uc : found) {
				if (s(uc, "school").equals(s(myClass, "school"))) {
					same.add(uc);
				}
			}
			if (!same.isEmpty()) {
				found = same;
			}
		}
		found.sort(Comparator.comparing((Map<String, Object> uc) -> s(uc, "classes")));
		Map<String, List<Object>> groups = new LinkedHashMap<String, List<Object>>();
		for (Map<String, Object> uc : found) {
			groups.computeIfAbsent(classKey(uc), k -> new ArrayList<Object>()).add(member(uc));
		}
		if (flag == 2 && groups.isEmpty()) {
			groups.put(prof + inSchool + classes, new ArrayList<Object>());
		}
		Map<String, Object> classList = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, List<Object>> g : groups.entrySet()) {
			String k = g.getKey();
			String name = g.getValue().isEmpty() ? classes : s(head(g.getValue()), "classes");
			classList.put(name + "," + countActions(k, 1) + "," + countActions(k, 2) + ","
					+ (findAction(k, 1, me) != null ? 1 : 0) + "," + (findAction(k, 2, me) != null ? 1 : 0), g.getValue());
		}
		String profId = found.isEmpty() ? prof : s(found.get(0), "prof");
		String school = !found.isEmpty() ? s(found.get(0), "school")
				: catalogRow(profId) != null ? s(catalogRow(profId), "cdParentId")
				: myClass != null ? s(myClass, "school") : "";
		return JSONArray.fromObject(list(map("schoolName", cdMc(school), "profName", profName(profId),
				"inSchool", inSchool, "classes", classes, "userClassList", classList))).toString();
	}

	/** The classes of prof+inSchool ranked by their shows (秀秀榜) and by follows and likes (人气榜). */
	private String proAndCollageMain(Map<String, Object> p) {
		String primaryId = s(p, "primaryId");
		Map<String, Map<String, Object>> rows = new TreeMap<String, Map<String, Object>>();
		for (Map<String, Object> uc : userClasses) {
			String k = classKey(uc);
			if (s(uc, "classes").isEmpty() || !(s(uc, "prof") + s(uc, "inSchool")).equals(primaryId)
					|| user(s(uc, "userId")) == null) {
				continue;
			}
			Map<String, Object> row = rows.get(k);
			if (row == null) {
				int showCount = 0;
				for (Map<String, Object> sh : shows) {
					if (k.equals(s(sh, "primaryId")) && i(sh, "pubType", 0) == 0) {
						showCount++;
					}
				}
				row = map("classes", s(uc, "classes"), "inSchool", s(uc, "inSchool"), "inSchoolName", s(uc, "inSchool"),
						"prof", s(uc, "prof"), "profName", profName(s(uc, "prof")), "schoolName", cdMc(s(uc, "school")),
						"memberCount", 0, "showCount", showCount, "followCount", countActions(k, 1),
						"likeCount", countActions(k, 2));
				rows.put(k, row);
			}
			row.put("memberCount", i(row, "memberCount", 0) + 1);
		}
		List<Map<String, Object>> byShows = new ArrayList<Map<String, Object>>(rows.values());
		byShows.sort(Comparator.comparingInt((Map<String, Object> r) -> -i(r, "showCount", 0)));
		List<Map<String, Object>> byFans = new ArrayList<Map<String, Object>>(rows.values());
		byFans.sort(Comparator.comparingInt((Map<String, Object> r) -> -(i(r, "followCount", 0) + i(r, "likeCount", 0))));
		return JSONArray.fromObject(list(map("秀秀榜", byShows, "人气榜", byFans))).toString();
	}

	/**
	 * Sets (isZan absent or 'true') or clears (isZan 'false') one action of me_id on primary_id:
	 * "true" when a new one was recorded, "yes" when cleared or already there.
	 */
	private String saveCommonAction(Map<String, Object> p) {
		String primaryId = s(p, "primary_id");
		int type = i(p, "action_type", 0);
		String me = s(p, "me_id");
		if (primaryId.isEmpty() || type == 0 || user(me) == null) {
			return FALSE;
		}
		Map<String, Object> old = findAction(primaryId, type, me);
		if ("false".equals(s(p, "isZan"))) {
			if (old != null) {
				actions.remove(old);
			}
			return YES;
		}
		if (old != null) {
			return YES;
		}
		actions.add(map("actionId", id(), "primaryId", primaryId, "actionType", type, "meId", me,
				"yourId", s(p, "your_id"), "actionTime", now()));
		return TRUE;
	}

	/** Who did actionType (default 2, like) on primaryId, newest first, paged. */
	private String listOfCommonAction(Map<String, Object> p) {
		List<Object> rows = new ArrayList<Object>();
		for (Map<String, Object> a : actionsOn(s(p, "primaryId"), i(p, "actionType", 2))) {
			rows.add(actionRow(a));
		}
		return JSONArray.fromObject(page(rows, p)).toString();
	}

	/** Comments on primaryId (a show, topic or class), newest first, paged. */
	private String commentList(Map<String, Object> p) {
		List<Object> rows = new ArrayList<Object>();
		for (Map<String, Object> c : commentsOn(s(p, "primaryId"))) {
			rows.add(commentRow(c));
		}
		return JSONArray.fromObject(page(rows, p)).toString();
	}

	private String saveComment(Map<String, Object> p) {
		String primaryId = s(p, "primary_id");
		String content = s(p, "comment_content").trim();
		String me = s(p, "me_id");
		if (primaryId.isEmpty() || content.isEmpty() || user(me) == null) {
			return FALSE;
		}
		String time = s(p, "comment_time");
		comments.add(map("commentId", s(p, "comment_id").isEmpty() ? id() : s(p, "comment_id"), "primaryId", primaryId,
				"commentType", s(p, "comment_type"), "meId", me, "commentContent", content,
				"commentTime", time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d") ? time : now()));
		return TRUE;
	}

	/**
	 * Topics of topicType; title searches within titles, userId keeps one author's. orderby 1 puts
	 * the most commented first, otherwise newest first.
	 */
	private String listCommonTopic(Map<String, Object> p) {
		int type = i(p, "topicType", 0);
		String title = s(p, "title").trim();
		String author = s(p, "userId");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int n = topics.size() - 1; n >= 0; n--) {
			Map<String, Object> t = topics.get(n);
			Map<String, Object> u = user(s(t, "userId"));
			if (u == null || i(t, "topicType", 0) != type || !s(t, "title").contains(title)
					|| !(author.isEmpty() || author.equals(s(t, "userId")))) {
				continue;
			}
			rows.add(map("topicId", s(t, "topicId"), "topicType", type, "title", s(t, "title"), "pubTime", s(t, "pubTime"),
					"userId", s(u, "userId"), "nickName", s(u, "nickName"), "headImg", s(u, "headImg"),
					"num", commentsOn(s(t, "topicId")).size()));
		}
		if (i(p, "orderby", 0) == 1) {
			rows.sort(Comparator.comparingInt((Map<String, Object> r) -> -i(r, "num", 0)));
		}
		return JSONArray.fromObject(page(new ArrayList<Object>(rows), p)).toString();
	}

	private String saveCommonTopic(Map<String, Object> p) {
		String title = s(p, "title").trim();
		if (title.isEmpty() || user(s(p, "userId")) == null) {
			return FALSE;
		}
		topics.add(map("topicId", id(), "topicType", i(p, "topicType", 0), "title", title, "userId", s(p, "userId"),
				"pubTime", now()));
		return TRUE;
	}

	private String acLogList(Map<String, Object> p) {
		String acId = s(p, "acId");
		List<Object> rows = new ArrayList<Object>();
		for (Map<String, Object> a : acLog) {
			if (acId.isEmpty() || acId.equals(s(a, "acId"))) {
				rows.add(new LinkedHashMap<String, Object>(a));
			}
		}
		return JSONArray.fromObject(rows).toString();
	}

	// ---------------------------------------------------------------- UserInfoSessionBean

	private String login(Map<String, Object> p) {
		Map<String, Object> u = user(s(p, "phoneNum"));
		if (u == null || s(p, "passWord").isEmpty() || !s(u, "passWord").equals(s(p, "passWord"))) {
			return FALSE;
		}
		return JSONArray.fromObject(list(userInfo(u))).toString();
	}

	/** A new user with one class entry for school, prof and year, no class yet; false if the number is taken. */
	private String register(Map<String, Object> p) {
		String phone = s(p, "phoneNum").trim();
		String password = s(p, "passWord");
		if (phone.isEmpty() || password.isEmpty() || user(phone) != null) {
			return FALSE;
		}
		String ucId = id();
		userClasses.add(map("userClassId", ucId, "userId", phone, "school", s(p, "school"), "prof", s(p, "prof"),
				"inSchool", s(p, "inSchool"), "classes", ""));
		users.add(map("userId", phone, "phoneNum", phone, "passWord", password, "nickName", s(p, "nickName"),
				"sign", "", "headImg", "", "sex", i(p, "sex", 0), "birthday", "", "verityName", "",
				"weight", ucId, "regTime", now()));
		xmppAccount(phone, password);
		return TRUE;
	}

	private String resetPassword(Map<String, Object> p) {
		Map<String, Object> u = user(s(p, "phoneNum"));
		if (u == null || s(p, "passWord").isEmpty() || !s(p, "code").equals(resetCodes.get(s(p, "phoneNum")))) {
			return FALSE;
		}
		resetCodes.remove(s(p, "phoneNum"));
		u.put("passWord", s(p, "passWord"));
		xmppAccount(s(u, "userId"), s(u, "passWord"));
		return TRUE;
	}

	private String getUserInfo(Map<String, Object> p) {
		Map<String, Object> u = user(s(p, "userId"));
		return u == null ? FALSE : JSONArray.fromObject(list(userInfo(u))).toString();
	}

	/** columnName nick_name, sign, verity_name or birthday set to columnValue. */
	private String updateUserInfo(Map<String, Object> p) {
		Map<String, Object> u = user(s(p, "userId"));
		String value = s(p, "columnValue").trim();
		String field;
		switch (s(p, "columnName")) {
		case "nick_name": field = "nickName"; break;
		case "sign": field = "sign"; break;
		case "verity_name": field = "verityName"; break;
		case "birthday": field = "birthday"; break;
		default: return FALSE;
		}
		if (u == null || (value.isEmpty() && !field.equals("sign"))) {
			return FALSE;
		}
		u.put(field, value);
		return TRUE;
	}

	private String requestFriend(Map<String, Object> p) {
		if (user(s(p, "meId")) == null || user(s(p, "yourId")) == null || s(p, "actionMemo").trim().isEmpty()) {
			return FALSE;
		}
		friendRequests.add(map("meId", s(p, "meId"), "yourId", s(p, "yourId"), "actionMemo", s(p, "actionMemo"),
				"requestTime", now()));
		return TRUE;
	}

	/** Puts the user's current class entry into class "classes" (of prof), which joins or creates it. */
	private String saveUserClassWeb(Map<String, Object> p) {
		Map<String, Object> u = user(s(p, "userId"));
		String classes = s(p, "classes").trim();
		if (u == null || classes.isEmpty()) {
			return FALSE;
		}
		Map<String, Object> uc = currentClass(u);
		if (uc == null) {
			uc = map("userClassId", id(), "userId", s(u, "userId"), "school", "", "prof", "", "inSchool", "", "classes", "");
			userClasses.add(uc);
		}
		if (!s(p, "prof").isEmpty()) {
			uc.put("prof", s(p, "prof"));
		}
		uc.put("classes", classes);
		u.put("weight", s(uc, "userClassId"));
		return TRUE;
	}

	private String saveUserOrder(Map<String, Object> p) {
		int num = i(p, "num", 0);
		if (user(s(p, "userId")) == null || s(p, "goodsId").isEmpty() || s(p, "address").trim().isEmpty() || num <= 0) {
			return FALSE;
		}
		orders.add(map("orderId", id(), "userId", s(p, "userId"), "userName", s(p, "userName"), "phone", s(p, "phone"),
				"address", s(p, "address"), "goodsId", s(p, "goodsId"), "price", s(p, "price"), "num", num,
				"orderTime", now()));
		return TRUE;
	}

	/** The SMS gateway: records the text; for flag 'forget' makes the reset code itself and refuses a number no user has. */
	private String sendMsg(Map<String, Object> p) {
		String tel = s(p, "tel").trim();
		if ("forget".equals(s(p, "flag")) && user(tel) != null) {
			resetCodes.put(tel, String.valueOf(new SecureRandom().nextInt(9000) + 1000));
			p.put("param", resetCodes.get(tel));
		}
		if (tel.isEmpty() || s(p, "param").isEmpty()) {
			return FALSE;
		}
		if ("forget".equals(s(p, "flag")) && user(tel) == null) {
			return FALSE;
		}
		sms.add(map("tel", tel, "param", s(p, "param"), "flag", s(p, "flag"), "qunfa", s(p, "qunfa"), "sendTime", now()));
		return TRUE;
	}

	// ---------------------------------------------------------------- ShowsSessionBean

	/**
	 * Shows of pubType (0 when absent), filtered by subType, publisher's sex (-1 = all), searchText
	 * (content or nick name), primaryId (a class name of the viewer's prof and year) and
	 * myShowUserId; orderBy 1 puts the most liked first, otherwise newest first; paged.
	 */
	private String listOfShows(Map<String, Object> p) {
		String viewer = s(p, "userId");
		int pubType = i(p, "pubType", 0);
		int subType = i(p, "subType", -1);
		int sex = i(p, "sex", -1);
		String text = s(p, "searchText").trim();
		String owner = s(p, "myShowUserId");
		String classKey = null;
		if (p.containsKey("primaryId")) {
			Map<String, Object> uc = currentClass(user(viewer));
			classKey = s(p, "primaryId").isEmpty() || uc == null ? "\u0000"
					: s(uc, "prof") + s(uc, "inSchool") + s(p, "primaryId");
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int n = shows.size() - 1; n >= 0; n--) {
			Map<String, Object> sh = shows.get(n);
			Map<String, Object> u = user(s(sh, "userId"));
			if (u == null || i(sh, "pubType", 0) != pubType
					|| (subType != -1 && i(sh, "subType", 0) != subType)
					|| (sex != -1 && i(u, "sex", -1) != sex)
					|| (!text.isEmpty() && !s(sh, "pubContent").contains(text) && !s(u, "nickName").contains(text))
					|| (classKey != null && !classKey.equals(s(sh, "primaryId")))
					|| (!owner.isEmpty() && !owner.equals(s(sh, "userId")))) {
				continue;
			}
			rows.add(showRow(sh, viewer));
		}
		if (i(p, "orderBy", 0) == 1) {
			rows.sort(Comparator.comparingInt((Map<String, Object> r) -> -i(r, "topCount", 0)));
		}
		return JSONArray.fromObject(page(new ArrayList<Object>(rows), p)).toString();
	}

	/** A show or class activity (pub_type 2) in the publisher's current class. */
	private String saveShows(Map<String, Object> p) {
		Map<String, Object> u = user(s(p, "user_id"));
		String content = s(p, "pub_content").trim();
		String imgs = p.containsKey("pub_imgs") ? s(p, "pub_imgs") : s(p, "pubImgs");
		if (u == null || (content.isEmpty() && imgs.isEmpty())) {
			return FALSE;
		}
		Map<String, Object> uc = currentClass(u);
		shows.add(map("showsId", id(), "userId", s(u, "userId"), "pubType", i(p, "pub_type", 0),
				"subType", p.containsKey("sub_type") ? i(p, "sub_type", 0) : i(p, "subType", 0), "pubContent", content,
				"pubImgs", imgs, "prepare2", s(p, "prepare2"), "pubTime", now(),
				"primaryId", uc == null || s(uc, "classes").isEmpty() ? "" : classKey(uc)));
		return TRUE;
	}

	private String deleteShows(Map<String, Object> p) {
		String id = s(p, "showsId");
		for (Map<String, Object> sh : shows) {
			if (s(sh, "showsId").equals(id)) {
				shows.remove(sh);
				comments.removeAll(commentsOn(id));
				actions.removeIf(a -> id.equals(s(a, "primaryId")));
				return TRUE;
			}
		}
		return FALSE;
	}

	// ---------------------------------------------------------------- rows

	/** The user object the screens parse. */
	private Map<String, Object> userInfo(Map<String, Object> u) {
		List<Object> ucs = new ArrayList<Object>();
		for (Map<String, Object> uc : userClasses) {
			if (s(uc, "userId").equals(s(u, "userId"))) {
				Map<String, Object> school = catalogRow(s(uc, "school"));
				ucs.add(map("userClassId", s(uc, "userClassId"),
						"schoolInfo", map("cdId", s(uc, "school"), "cdMc", cdMc(s(uc, "school")),
								"cdParentId", school == null ? "" : s(school, "cdParentId")),
						"profInfo", map("cdId", s(uc, "prof"), "cdMc", profName(s(uc, "prof"))),
						"inSchool", s(uc, "inSchool"), "classes", s(uc, "classes")));
			}
		}
		return map("userId", s(u, "userId"), "phoneNum", s(u, "phoneNum"), "nickName", s(u, "nickName"),
				"sign", s(u, "sign"), "headImg", s(u, "headImg"), "age", age(s(u, "birthday")), "sex", i(u, "sex", 0),
				"birthday", s(u, "birthday"), "verityName", s(u, "verityName"), "weight", s(u, "weight"),
				"userClasses", ucs);
	}

	private Map<String, Object> member(Map<String, Object> uc) {
		return map("userClassId", s(uc, "userClassId"), "userId", s(uc, "userId"), "school", s(uc, "school"),
				"prof", s(uc, "prof"), "inSchool", s(uc, "inSchool"), "classes", s(uc, "classes"),
				"userInfo", userInfo(user(s(uc, "userId"))));
	}

	private Map<String, Object> showRow(Map<String, Object> sh, String viewer) {
		String id = s(sh, "showsId");
		boolean activity = i(sh, "pubType", 0) == 2;
		List<Map<String, Object>> likes = actionsOn(id, 2);
		List<Map<String, Object>> signUps = actionsOn(id, 5);
		List<Map<String, Object>> cs = commentsOn(id);
		List<Object> likeRows = new ArrayList<Object>();
		for (int n = 0; n < likes.size() && n < 9; n++) {
			likeRows.add(actionRow(likes.get(n)));
		}
		List<Object> signUpRows = new ArrayList<Object>();
		for (int n = 0; n < signUps.size() && n < 9; n++) {
			signUpRows.add(actionRow(signUps.get(n)));
		}
		List<Object> firstComment = new ArrayList<Object>();
		if (!cs.isEmpty()) {
			firstComment.add(commentRow(cs.get(0)));
		}
		return map("showsId", id, "userId", s(sh, "userId"), "pubType", i(sh, "pubType", 0),
				"subType", i(sh, "subType", 0), "pubContent", s(sh, "pubContent"), "pubImgs", s(sh, "pubImgs"),
				"prepare2", s(sh, "prepare2"), "pubTime", s(sh, "pubTime"),
				"prepare1", findAction(id, activity ? 5 : 2, viewer) != null ? 1 : 0,
				"topCount", likes.size(), "commentCount", cs.size(), "bmCount", signUps.size(),
				"actionList", likeRows, "bmList", signUpRows, "commentList", firstComment,
				"userInfo", userInfo(user(s(sh, "userId"))));
	}

	private Map<String, Object> actionRow(Map<String, Object> a) {
		return map("actionId", s(a, "actionId"), "primaryId", s(a, "primaryId"), "actionType", i(a, "actionType", 0),
				"meId", s(a, "meId"), "yourId", s(a, "yourId"), "actionTime", s(a, "actionTime"),
				"userInfo", userInfo(user(s(a, "meId"))));
	}

	private Map<String, Object> commentRow(Map<String, Object> c) {
		return map("commentId", s(c, "commentId"), "primaryId", s(c, "primaryId"), "commentType", s(c, "commentType"),
				"meId", s(c, "meId"), "commentContent", s(c, "commentContent"), "commentTime", s(c, "commentTime"),
				"userInfo", userInfo(user(s(c, "meId"))));
	}

	// ---------------------------------------------------------------- lookups

	/** Newest first, only those whose user still exists. */
	private List<Map<String, Object>> actionsOn(String primaryId, int type) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (int n = actions.size() - 1; n >= 0; n--) {
			Map<String, Object> a = actions.get(n);
			if (s(a, "primaryId").equals(primaryId) && i(a, "actionType", 0) == type && user(s(a, "meId")) != null) {
				out.add(a);
			}
		}
		return out;
	}

	private int countActions(String primaryId, int type) {
		return actionsOn(primaryId, type).size();
	}

	private Map<String, Object> findAction(String primaryId, int type, String me) {
		for (Map<String, Object> a : actions) {
			if (s(a, "primaryId").equals(primaryId) && i(a, "actionType", 0) == type && s(a, "meId").equals(me)) {
				return a;
			}
		}
		return null;
	}

	/** Newest first, only those whose user still exists. */
	private List<Map<String, Object>> commentsOn(String primaryId) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (int n = comments.size() - 1; n >= 0; n--) {
			Map<String, Object> c = comments.get(n);
			if (s(c, "primaryId").equals(primaryId) && user(s(c, "meId")) != null) {
				out.add(c);
			}
		}
		return out;
	}

	/** The class entry named by the user's weight, else the user's last one. */
	private Map<String, Object> currentClass(Map<String, Object> u) {
		if (u == null) {
			return null;
		}
		Map<String, Object> last = null;
		for (Map<String, Object> uc : userClasses) {
			if (s(uc, "userId").equals(s(u, "userId"))) {
				if (s(uc, "userClassId").equals(s(u, "weight"))) {
					return uc;
				}
				last = uc;
			}
		}
		return last;
	}

	/** A class is known by prof + inSchool + classes, as the app keys it. */
	private static String classKey(Map<String, Object> uc) {
		return s(uc, "prof") + s(uc, "inSchool") + s(uc, "classes");
	}

	private boolean profMatches(String profId, String wanted) {
		return profId.equals(wanted) || (!wanted.isEmpty() && profName(profId).equals(wanted));
	}

	private Map<String, Object> catalogRow(String cdId) {
		for (Map<String, Object> c : catalog) {
			if (s(c, "cdId").equals(cdId)) {
				return c;
			}
		}
		return null;
	}

	private String cdMc(String cdId) {
		Map<String, Object> c = catalogRow(cdId);
		return c == null ? "" : s(c, "cdMc");
	}

	/** A major id missing from the catalog is DeteShooleActivity's fallback: a temporary major. */
	private String profName(String profId) {
		Map<String, Object> c = catalogRow(profId);
		return c != null ? s(c, "cdMc") : profId.isEmpty() ? "" : TEMP_PROF;
	}

	private void xmppAccount(String user, String password) {
		if (xmpp != null) {
			try {
				xmpp.addUser(user, password);
			} catch (Exception e) {
				throw new IllegalStateException("XMPP account for " + user + " failed", e);
			}
		}
	}

	// ---------------------------------------------------------------- small helpers

	private String id() {
		return String.valueOf(nextId++);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** Whole years since a "yyyy-MM-dd..." birthday, 0 when there is none. */
	static int age(String birthday) {
		try {
			Calendar b = Calendar.getInstance();
			b.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(birthday));
			Calendar now = Calendar.getInstance();
			int years = now.get(Calendar.YEAR) - b.get(Calendar.YEAR);
			if (now.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR)) {
				years--;
			}
			return Math.max(years, 0);
		} catch (Exception e) {
			return 0;
		}
	}

	/** One page (1-based "page", "pageSize" default 10) of rows. */
	private static List<Object> page(List<Object> rows, Map<String, Object> p) {
		int size = i(p, "pageSize", 10);
		int from = (Math.max(i(p, "page", 1), 1) - 1) * size;
		return from >= rows.size() ? new ArrayList<Object>() : new ArrayList<Object>(rows.subList(from, Math.min(rows.size(), from + size)));
	}

	/** A value as text: "" when absent or null, whole numbers without a decimal point. */
	static String s(Map<String, Object> m, String key) {
		Object v = m == null ? null : m.get(key);
		if (v == null || v instanceof JSONNull) {
			return "";
		}
		if (v instanceof Double && ((Double) v) == Math.rint((Double) v) && !((Double) v).isInfinite()) {
			return String.valueOf(((Double) v).longValue());
		}
		return v.toString();
	}

	static int i(Map<String, Object> m, String key, int def) {
		Object v = m == null ? null : m.get(key);
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		try {
			return Integer.parseInt(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> head(List<Object> l) {
		return (Map<String, Object>) l.get(0);
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int n = 0; n < kv.length; n += 2) {
			m.put((String) kv[n], kv[n + 1]);
		}
		return m;
	}

	static List<Object> list(Object... items) {
		List<Object> l = new ArrayList<Object>();
		for (Object o : items) {
			l.add(o);
		}
		return l;
	}
}
