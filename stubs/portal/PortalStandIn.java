/*
 * 门户服务器的替身（stand-in）：应用自己的门户服务器无法获得，这里按客户端的需要（见 PORTAL.md），
 * 用 JDK 自带的 com.sun.net.httpserver 做一个可运行的小型替代，供运行与测试使用。
 * Stand-in for the app's portal server, for runs and tests.
 * 用户、会话、好友、消息、爆料与上传的文件只保存在内存中；静态文件与样例数据来自数据目录 stubs/portal/data。
 * 启动：java -cp target/classes portal.PortalStandIn <port> <dataDir>
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class PortalStandIn {

	/** 每日签到所得积分，与 scorerule.txt 一致 */
	static final int CHECKIN_SCORE = 10;
	/** 最后一次访问在此时间内的用户算在线（心跳最长 60 秒一次） */
	static final long ONLINE_MS = 150 * 1000L;
	static final int PAGE_NEWS = 10, PAGE_VOD = 6;
	static final String COOKIE = "jrsid", HOST = "http://127.0.0.1";
	static final String XML_TYPE = "text/xml; charset=utf-8", TEXT_TYPE = "text/plain; charset=utf-8";
	static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
	static final String[] CANNED = {"", "用户未登录，您需要登录才能进行此操作", "用户不存在", "用户名重复", "密码错误",
			"认证失败", "帐号错误", "电子邮件错误", "您今天已经签到", "评分失败"};
	static final DateTimeFormatter YMD = DateTimeFormatter.BASIC_ISO_DATE;

	/** 命令出错：code 为 error，消息为 errmsg */
	static class Err extends Exception {
		final int code;
		Err(int code, String msg) { super(msg); this.code = code; }
		Err(int code) { this(code, CANNED[code]); }
	}

	static class User {
		int uid, score, playing = -1;	// playing: 心跳中正在收听的节目 pgmid，-1 表示未收听
		String checkin = "";				// 最后签到的日期
		long seen;							// 最后访问时间
		final Map<String, String> f = new HashMap<String, String>();			// 帐号、密码摘要与资料
		final Map<Integer, Long> friends = new LinkedHashMap<Integer, Long>();	// 好友 uid -> 成为好友的时间（秒）
		final Set<Integer> requests = new LinkedHashSet<Integer>();			// 待处理的好友请求（请求者 uid）
		final Set<Integer> recs = new HashSet<Integer>();						// 顶过的节目（踩过的记为 -pgmid）
		final List<String> msgs = new ArrayList<String>();						// 待随心跳送出的消息
	}

	static class Upload {
		int id, uid, blocks;
		String path;
		boolean done;
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
	}

	static class News {
		int id, uid, time, topic, type, add, sub;
		String content = "", path = "";
		final Map<Integer, Integer> votes = new HashMap<Integer, Integer>();
	}

	private final File data;
	private final Element seed;
	private final HttpServer server;
	private final ExecutorService pool;
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<String, User> accounts = new HashMap<String, User>();
	private final Map<String, User> sessions = new HashMap<String, User>();
	private final Map<String, Upload> uploads = new HashMap<String, Upload>();
	private final Map<Integer, byte[]> avatars = new HashMap<Integer, byte[]>();
	private final List<News> news = new ArrayList<News>();
	private int nextUid = 1, nextId = 1;

	/** 在 127.0.0.1 的 port 端口（0 为任一空闲端口）启动，数据来自 dataDir */
	public static PortalStandIn start(int port, File dataDir) {
		try {
			return new PortalStandIn(port, dataDir);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	private PortalStandIn(int port, File dataDir) throws IOException {
		data = dataDir.getCanonicalFile();
		seed = file("portal.xml");
		for (Element e : all(seed, "user")) {
			User u = newUser(0, a(e, "account"), a(e, "password"), a(e, "nickname"));
			for (int i = 0; i < e.getAttributes().getLength(); i++)
				u.f.put(e.getAttributes().item(i).getNodeName(), e.getAttributes().item(i).getNodeValue());
			u.score = num(a(e, "score"));
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "portal-stand-in");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File dir = new File(args.length > 1 ? args[1] : "stubs/portal/data");
		PortalStandIn s = start(port, dir);
		System.out.println("portal stand-in on 127.0.0.1:" + s.port() + ", data " + dir.getAbsolutePath());
	}

	private void handle(HttpExchange ex) {
		try {
			route(ex);
		} catch (Exception e) {
			e.printStackTrace();
			try { send(ex, 500, TEXT_TYPE, utf8("error: " + e)); } catch (IOException ignored) {}
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex) throws Exception {
		String p = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		boolean post = "POST".equals(ex.getRequestMethod());
		byte[] body = ex.getRequestBody().readAllBytes();
		if (p.equals("/tvportal/svrip.php")) {
			send(ex, 200, TEXT_TYPE, utf8("127.0.0.1:" + port()));
			return;
		}
		if (p.equals("/tvportal/app/android.php")) {
			version(ex);
			return;
		}
		if (p.equals("/tvportal/portal.php")) {
			String m = q.getOrDefault("m", ""), f = q.getOrDefault("f", "");
			if (!post && m.equals("vod")) {
				send(ex, 200, XML_TYPE, utf8(vodList()));
				return;
			}
			if (post && (m.equals("jradio") || m.equals("breaknews") || m.equals("vod"))) {
				synchronized (this) {
					if (f.equals("upload") && !m.equals("vod"))
						frame(ex, sessionUser(ex), body, m.equals("jradio") ? 1 : 0);
					else
						command(ex, m, body);
				}
				return;
			}
		}
		else if (p.matches("/tvportal/p/\\d{4}/\\d{2}/\\d{8}\\.xml") && !post) {
			LocalDate d = date(p.substring(p.length() - 12, p.length() - 4));
			if (d != null) {
				serve(ex, utf8(day(d)), XML_TYPE);
				return;
			}
		}
		else if (p.equals("/tvportal/p/calendar.xml") && !post) {
			StringBuilder b = new StringBuilder(XML_HEAD + "<tianjing_radio><calendar>\n");
			for (LocalDate d : days())
				b.append(el("record", "date", d)).append('\n');
			serve(ex, utf8(b.append("</calendar></tianjing_radio>\n").toString()), XML_TYPE);
			return;
		}
		byte[] b = post ? null : fetch(p);
		if (b != null)
			serve(ex, b, type(p, b));
		else
			send(ex, 404, TEXT_TYPE, utf8("not found: " + p));
	}

	/** 版本检测：data/app/version.txt 第一行为版本，第二行为 data/app 下的 APK 文件名，其后为更新说明 */
	private void version(HttpExchange ex) throws IOException {
		File f = new File(data, "app/version.txt");
		if (!f.isFile()) {
			send(ex, 404, TEXT_TYPE, utf8("no version"));
			return;
		}
		String[] l = new String(Files.readAllBytes(f.toPath()), UTF_8).trim().split("\r?\n", 3);
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null || host.isEmpty())
			host = "127.0.0.1:" + port();
		send(ex, 200, TEXT_TYPE, utf8(l[0].trim() + "\n" + "http://" + host + "/tvportal/app/" + (l.length > 1 ? l[1].trim() : "")
				+ "\n" + (l.length > 2 ? l[2] : "")));
	}

	/** 内存中的头像与上传文件，数据目录中的文件；回放、点播与音乐的媒体缺省时用 tvstm/sample.<扩展名> */
	private byte[] fetch(String p) throws IOException {
		synchronized (this) {
			if (p.matches("/tvstm/img/user/avatar/\\d+\\.png"))
				return avatars.get(num(p.replaceAll("\\D", "")));
			Upload u = uploads.get(p);
			if (u != null)
				return u.done ? u.buf.toByteArray() : null;
		}
		if (p.contains("..") || !p.startsWith("/tvstm/") && !p.startsWith("/tvportal/p/") && !p.startsWith("/tvportal/app/"))
			return null;
		File f = new File(data, p.startsWith("/tvportal/app/") ? "app/" + p.substring(14) : p.substring(1));
		if (!f.isFile() && p.matches("/tvstm/(rec|vod|music)/.+\\.\\w+"))
			f = new File(data, "tvstm/sample" + p.substring(p.lastIndexOf('.')));
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	// ------------------------------------------------------------------ 命令

	private void command(HttpExchange ex, String m, byte[] body) throws IOException {
		Element req;
		try {
			req = parse(body);
		} catch (IllegalArgumentException e) {
			send(ex, 400, TEXT_TYPE, utf8("bad request"));
			return;
		}
		String cmd = a(req, "cmd"), out = null, msg = "";
		Element rd = child(req, "req-data");
		User me = sessionUser(ex);
		if (me != null)
			me.seen = System.currentTimeMillis();
		int err = 0;
		try {
			out = m.equals("jradio") ? jradio(ex, cmd, rd, me) : m.equals("breaknews") ? breaknews(cmd, rd, me) : vod(cmd, rd);
		} catch (Err e) {
			err = e.code;
			msg = e.getMessage();
		}
		send(ex, 200, XML_TYPE, utf8(XML_HEAD + "<response" + attrs("cmd", cmd, "error", err, "version", "1.0")
				+ (err != 0 ? attrs("errmsg", msg) : "") + (out == null ? "/>" : ">" + out + "</response>")));
	}

	private String jradio(HttpExchange ex, String cmd, Element rd, User me) throws Err, IOException {
		Element e = first(rd);
		switch (cmd) {
		case "regist": {
			String acc = a(e, "account").trim();
			if (acc.isEmpty() || acc.matches(".*\\s.*"))
				throw new Err(6);
			if (accounts.containsKey("0:" + acc))
				throw new Err(3);
			newUser(0, acc, a(e, "password"), a(e, "nickname"));
			return null;
		}
		case "login": {
			int type = num(a(e, "type"));
			String acc = a(e, "account").trim();
			User u = accounts.get(type + ":" + acc);
			if (acc.isEmpty())
				throw new Err(6);
			if (type != 0 && type != 2)
				throw new Err(5);
			if (type == 2 && u == null) {	// 新浪微博用户首次登录即建帐号
				u = newUser(2, acc, a(e, "password"), a(e, "nickname"));
				u.f.put("sex", a(e, "gender"));
				u.f.put("avatar", a(e, "avatar"));
				u.f.put("sn_weibo", acc);
			}
			if (u == null)
				throw new Err(2);
			if (type == 0 && !u.f.get("password").equalsIgnoreCase(a(e, "password")))
				throw new Err(4);
			String tok = UUID.randomUUID().toString().replace("-", "");
			sessions.put(tok, u);
			u.seen = System.currentTimeMillis();
			ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + tok + "; path=/");
			return data(userEl(u, u, "uid account nickname score rank checkin title status signmsg"));
		}
		case "logout":
			sessions.remove(token(ex));
			return null;
		case "get_userinfo": {
			User u = users.get(num(a(e, "uid")));
			if (u == null)
				throw new Err(2);
			return data(userEl(u, me, "uid account nickname sex birthday email mobile career sn_weibo sn_qq sn_renren avatar"
					+ " score title status is_friend rank signmsg"));
		}
		case "reset_password": {	// 替身不发邮件，只核对帐号与邮箱
			User u = accounts.get("0:" + a(e, "account").trim());
			if (u == null)
				throw new Err(2);
			if (a(e, "email").isEmpty() || !a(e, "email").equalsIgnoreCase(u.f.getOrDefault("email", "")))
				throw new Err(7);
			return null;
		}
		case "get_ranklist": {
			List<String> l = new ArrayList<String>();
			for (User u : ranking())
				l.add(userEl(u, me, "uid nickname rank score avatar title online"));
			return page(null, l, e);
		}
		case "get_listenerlist": {
			int pg = num(a(e, "pgmid"));
			List<String> l = new ArrayList<String>();
			for (User u : users.values())
				if (online(u) && u.playing >= 0 && (pg == 0 || u.playing == pg))
					l.add(userEl(u, me, "uid username nickname rank score is_friend avatar signmsg title online"));
			return page("listener-list", l, e);
		}
		case "search_pgm": {
			String kw = a(e, "keyword"), cat = a(e, "category");
			List<String> l = new ArrayList<String>();
			for (Element p : all(file("tvportal/p/pgmlist.xml"), "pgm"))
				if ((cat.isEmpty() || cat.equals(a(p, "category"))) && (a(p, "name") + a(p, "comment") + a(p, "dj")).contains(kw))
					l.add(el("pgm", "uid", a(p, "pgmid"), "name", a(p, "name"), "play_time", a(p, "playtime").replace(":", ""),
							"play_mode", a(p, "playmode"), "comment", a(p, "comment"), "type", a(p, "category")));
			return page("search-result", l, e);
		}
		case "search_play": {	// 有回放的日子里该节目的各次播出，新的在前
			List<String> l = new ArrayList<String>();
			for (LocalDate d : days().descendingSet()) {
				int k = 0;
				for (Element c : all(parse(utf8(day(d))), "channel"))
					for (Element p : all(c, "pgm")) {
						k++;
						if (a(p, "pgmid").equals(a(e, "pgmid")) && !a(p, "url").isEmpty())
							l.add(el("play", "playid", d.toEpochDay() * 100 + k, "chnid", a(c, "id"), "name", a(p, "name"),
									"url", a(p, "url").replaceFirst("^http://[^/]*", ""), "presenter", a(p, "presenters"),
									"time", start(d, a(p, "time")).atZone(ZoneId.systemDefault()).toEpochSecond()));
					}
			}
			return page("search-result", l, e);
		}
		}
		if (me == null)
			throw new Err(1);
		switch (cmd) {
		case "set_userinfo":
			for (String k : "nickname sex signmsg birthday career mobile email".split(" "))
				if (e != null && e.hasAttribute(k))
					me.f.put(k, e.getAttribute(k));
			return null;
		case "set_password":
			if (!me.f.get("password").equalsIgnoreCase(a(e, "password_old")))
				throw new Err(4);
			me.f.put("password", a(e, "password_new"));
			return null;
		case "upload_req": {
			int id = nextId++;
			Upload u = newUpload("/tvstm/upload/" + id + "." + ext(a(e, "name"), "jpg"), me);
			u.id = id;
			return data(el("file", "id", u.id, "path", u.path));
		}
		case "set_useravatar": {
			Upload u = uploads.get(a(e, "avatar"));
			if (u == null || u.uid != me.uid || !u.done)
				throw new Err(10, "头像文件没有上传");
			avatars.put(me.uid, u.buf.toByteArray());
			return null;
		}
		case "checkin":
			if (LocalDate.now().toString().equals(me.checkin))
				throw new Err(8);
			me.checkin = LocalDate.now().toString();
			me.score += CHECKIN_SCORE;
			return null;
		case "get_friendlist": {
			List<String> l = new ArrayList<String>();
			for (int uid : me.friends.keySet())
				l.add(userEl(users.get(uid), me, "uid nickname rank score avatar title signmsg createtime online"));
			return page("friend-list", l, e);
		}
		case "friend": {
			User o = users.get(num(a(e, "to_uid")));
			if (o == null || o == me)
				throw new Err(2);
			String op = a(e, "op");
			if (op.equals("add")) {
				if (!me.friends.containsKey(o.uid) && o.requests.add(me.uid))
					o.msgs.add(msg(10, me, nick(me) + " 请求加您为好友"));
			} else if (op.equals("agree") || op.equals("refuse")) {
				if (!me.requests.remove(o.uid))
					throw new Err(10, "没有该用户的好友请求");
				if (op.equals("agree")) {
					long t = System.currentTimeMillis() / 1000;
					me.friends.put(o.uid, t);
					o.friends.put(me.uid, t);
				}
			} else if (op.equals("del")) {
				if (me.friends.remove(o.uid) == null)
					throw new Err(10, "对方不是您的好友");
				o.friends.remove(me.uid);
			} else
				throw new Err(10, "未知操作：" + op);
			return null;
		}
		case "recommend": {
			int pg = num(a(e, "pgmid"));
			String op = a(e, "do");
			if (!op.equals("add") && !op.equals("subtract") || !me.recs.add(op.equals("add") ? pg : -pg))
				throw new Err(9);
			return null;
		}
		case "heartbeat": {
			Element pl = child(rd, "playing");
			me.playing = pl != null && pl.hasAttribute("chnid") ? num(a(pl, "pgmid")) : -1;
			for (Element m : all(child(rd, "chat-msgs"), "msg")) {
				User o = users.get(num(a(m, "to_uid")));
				if (o != null)
					o.msgs.add(msg(20, me, a(m, "text")));
			}
			String out = "<rsp-data><msgs>" + String.join("", me.msgs) + "</msgs></rsp-data>";
			me.msgs.clear();
			return out;
		}
		}
		throw new Err(10, "未知命令：" + cmd);
	}

	private String breaknews(String cmd, Element rd, User me) throws Err {
		if (cmd.equals("get_topiclist"))
			return topics("bn-topic");
		if (me == null)
			throw new Err(1);
		switch (cmd) {
		case "upfile": {	// 为每个文件分配远端路径，随后由分块上传写入
			String folder = "/tvstm/bn/" + LocalDate.now().format(YMD);
			StringBuilder b = new StringBuilder();
			for (Element f : all(rd, "file")) {
				String name = a(child(rd, "files"), "time") + "_" + (nextId++) + "." + ext(a(f, "endwith"), "dat");
				newUpload(folder + "/" + name, me);
				b.append(el("file", "file", name));
			}
			return "<rsp-data><files" + attrs("folder", folder) + ">" + b + "</files></rsp-data>";
		}
		case "set": {
			Element n = child(rd, "news"), m = child(n, "media");
			if (n == null)
				throw new Err(10, "没有爆料内容");
			News x = new News();
			x.id = news.size() + 1;
			x.uid = me.uid;
			x.time = (int) (System.currentTimeMillis() / 1000);
			x.topic = num(a(n, "topic"));
			x.content = child(n, "content") == null ? "" : child(n, "content").getTextContent().trim();
			Upload u = uploads.get(a(m, "file"));
			if (u != null && u.uid == me.uid && u.done) {
				x.type = num(a(m, "type"));
				x.path = u.path;
			}
			news.add(x);
			return null;
		}
		case "query": {
			Element q = child(rd, "query");
			boolean mine = a(q, "only_me").equals("1"), byTime = a(q, "orderby").isEmpty() || a(q, "orderby").equals("time");
			String topic = a(q, "topic");
			List<News> l = new ArrayList<News>();
			for (News x : news)
				if (mine ? x.uid == me.uid : topic.isEmpty() || topic.equals("" + x.topic))
					l.add(x);
			l.sort(Comparator.comparingInt((News x) -> byTime ? 0 : x.add - x.sub).thenComparingInt(x -> x.id).reversed());
			int idx = Math.max(0, num(a(q, "page_index")));
			StringBuilder b = new StringBuilder("<rsp-data><page" + attrs("page_count", (l.size() + PAGE_NEWS - 1) / PAGE_NEWS, "page_index", idx) + ">");
			for (News x : l.subList(Math.min(l.size(), idx * PAGE_NEWS), Math.min(l.size(), idx * PAGE_NEWS + PAGE_NEWS))) {
				String url = x.path.isEmpty() ? "" : HOST + x.path;
				b.append(el("breaknews", "id", x.id, "uid", x.uid, "username", nick(users.get(x.uid)), "time", x.time,
						"state", x.uid == me.uid ? 1 : me.friends.containsKey(x.uid) ? 2 : 0, "topic_id", x.topic, "content", x.content,
						"media_type", x.type, "media_image", x.type == 3 ? url : x.type == 1 ? HOST + "/tvportal/p/img/video.png" : "",
						"media_url", url, "recommend_add", x.add, "recommend_sub", x.sub, "my_recommand", x.votes.getOrDefault(me.uid, 0)));
			}
			return b.append("</page></rsp-data>").toString();
		}
		case "recommend": {
			Element r = child(rd, "recommend");
			int id = num(a(r, "id"));
			if (id < 1 || id > news.size())
				throw new Err(10, "爆料不存在");
			News x = news.get(id - 1);
			if (x.uid == me.uid || x.votes.containsKey(me.uid))
				throw new Err(9);
			boolean add = a(r, "op").equals("add");
			x.votes.put(me.uid, add ? 1 : -1);
			if (add) x.add++; else x.sub++;
			return null;
		}
		}
		throw new Err(10, "未知命令：" + cmd);
	}

	private String vod(String cmd, Element rd) throws Err {
		if (cmd.equals("get_topiclist"))
			return topics("vod-topic");
		if (!cmd.equals("query_vod"))
			throw new Err(10, "未知命令：" + cmd);
		int mt = num(a(rd, "media_type")), idx = Math.max(0, num(a(rd, "page_index")));
		List<Element> l = new ArrayList<Element>();
		for (Element v : all(seed, "vod"))
			if (a(v, "topic_id").equals(a(rd, "topic_id")) && (mt <= 0 || num(a(v, "media_type")) == mt))
				l.add(v);
		StringBuilder b = new StringBuilder("<rsp-data" + attrs("page_index", idx, "page_count", (l.size() + PAGE_VOD - 1) / PAGE_VOD,
				"topic_id", a(rd, "topic_id")) + ">");
		for (Element v : l.subList(Math.min(l.size(), idx * PAGE_VOD), Math.min(l.size(), idx * PAGE_VOD + PAGE_VOD)))
			b.append("<vod").append(attrsOf(v)).append("/>");
		return b.append("</rsp-data>").toString();
	}

	private String vodList() {
		StringBuilder b = new StringBuilder(XML_HEAD + "<vod-list>\n");
		for (Element v : all(seed, "vod"))
			if (a(v, "media_type").equals("1"))
				b.append(el("vod", "id", a(v, "id"), "name", a(v, "name"), "comment", a(v, "comment"), "from", a(v, "from"),
						"time", a(v, "time"), "image", a(v, "media_image"), "video", a(v, "media_url"))).append('\n');
		return b.append("</vod-list>\n").toString();
	}

	private String topics(String tag) {
		StringBuilder b = new StringBuilder("<rsp-data>");
		for (Element t : all(seed, tag))
			b.append("<topic").append(attrsOf(t)).append("/>");
		return b.append("</rsp-data>").toString();
	}

	/** 上传帧：一行 key=value;… 加 \r\n，其后是数据块。base 为首块的 step_seq（头像 1，爆料 0） */
	private void frame(HttpExchange ex, User me, byte[] body, int base) throws IOException {
		int n = 0;
		while (n + 1 < body.length && !(body[n] == '\r' && body[n + 1] == '\n'))
			n++;
		Map<String, String> h = new HashMap<String, String>();
		for (String kv : new String(body, 0, n, ISO_8859_1).split(";"))
			if (kv.indexOf('=') > 0)
				h.put(kv.substring(0, kv.indexOf('=')).trim(), kv.substring(kv.indexOf('=') + 1).trim());
		byte[] blk = Arrays.copyOfRange(body, Math.min(n + 2, body.length), body.length);
		Upload u = uploads.get(h.getOrDefault("file", ""));
		String md5 = h.getOrDefault("md5", "");
		int size = num(h.get("size_file")), id = num(h.get("id"));
		int err = me == null ? 1 : u == null || u.uid != me.uid || u.done || id != 0 && id != u.id ? 2
				: num(h.get("step_seq")) != u.blocks + base || num(h.get("size_block")) != blk.length
				|| !md5.isEmpty() && !md5.equalsIgnoreCase(md5(blk)) || u.buf.size() + blk.length > size ? 5 : 0;
		if (err == 0) {
			u.buf.write(blk);
			u.blocks++;
			u.done = u.buf.size() == size;
		}
		send(ex, err == 0 ? 200 : 400, TEXT_TYPE, utf8("error=" + err));
	}

	// ------------------------------------------------------------------ 用户

	private User newUser(int type, String acc, String pw, String nick) {
		User u = new User();
		u.uid = nextUid++;
		u.f.put("account", acc);
		u.f.put("password", pw);
		u.f.put("nickname", nick.isEmpty() ? acc : nick);
		users.put(u.uid, u);
		accounts.put(type + ":" + acc, u);
		return u;
	}

	private Upload newUpload(String path, User me) {
		Upload u = new Upload();
		u.path = path;
		u.uid = me.uid;
		uploads.put(path, u);
		return u;
	}

	private String token(HttpExchange ex) {
		for (String h : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>()))
			for (String c : h.split(";"))
				if (c.trim().startsWith(COOKIE + "="))
					return c.trim().substring(COOKIE.length() + 1);
		return "";
	}

	private synchronized User sessionUser(HttpExchange ex) {
		return sessions.get(token(ex));
	}

	/** 按积分从高到低的排名 */
	private List<User> ranking() {
		List<User> l = new ArrayList<User>(users.values());
		l.sort((x, y) -> x.score != y.score ? y.score - x.score : x.uid - y.uid);
		return l;
	}

	static boolean online(User u) {
		return System.currentTimeMillis() - u.seen < ONLINE_MS;
	}

	static String nick(User u) {
		return u == null ? "" : u.f.get("nickname");
	}

	/** 等级称号，与 scorerule.txt 一致 */
	static String title(int score) {
		return score >= 500 ? "金牌听友" : score >= 200 ? "铁杆听友" : score >= 50 ? "忠实听友" : "新听友";
	}

	private String userEl(User u, User me, String keys) {
		StringBuilder b = new StringBuilder("<user");
		for (String k : keys.split(" ")) {
			Object v;
			switch (k) {
			case "uid": v = u.uid; break;
			case "username": v = u.f.get("account"); break;
			case "score": v = u.score; break;
			case "rank": v = ranking().indexOf(u) + 1; break;
			case "title": v = title(u.score); break;
			case "status": case "checkin": v = LocalDate.now().toString().equals(u.checkin) ? 1 : 0; break;
			case "is_friend": v = me != null && me.friends.containsKey(u.uid) ? 1 : 0; break;
			case "createtime": v = me == null ? 0 : me.friends.getOrDefault(u.uid, 0L); break;
			case "online": v = online(u) ? 1 : 0; break;
			case "avatar": v = avatars.containsKey(u.uid) ? "/tvstm/img/user/avatar/" + u.uid + ".png" : u.f.getOrDefault(k, ""); break;
			default: v = u.f.getOrDefault(k, "");
			}
			b.append(attrs(k, v));
		}
		return b.append("/>").toString();
	}

	static String msg(int type, User from, String text) {
		return el("msg", "type", type, "from_uid", from.uid, "from_nickname", nick(from), "text", text,
				"time", System.currentTimeMillis() / 1000);
	}

	/** 一页用户或节目；分页属性在 wrapper 上，wrapper 为 null 时在 rsp-data 上 */
	static String page(String wrapper, List<String> l, Element e) {
		int cnt = num(a(e, "page_cnt")) > 0 ? num(a(e, "page_cnt")) : 12, idx = Math.max(0, num(a(e, "page_index")));
		int from = Math.min(l.size(), idx * cnt);
		String at = attrs("total", l.size(), "page_cnt", (l.size() + cnt - 1) / cnt, "page_index", idx);
		String items = String.join("", l.subList(from, Math.min(l.size(), from + cnt)));
		return wrapper == null ? "<rsp-data" + at + ">" + items + "</rsp-data>"
				: "<rsp-data><" + wrapper + at + ">" + items + "</" + wrapper + "></rsp-data>";
	}

	static String data(String s) {
		return "<rsp-data>" + s + "</rsp-data>";
	}

	// ------------------------------------------------------------------ 节目单

	/** 某天的节目单：数据目录中有文件就用文件，否则按 pgmlist.xml 与 portal.xml 的频道生成 */
	private String day(LocalDate d) throws IOException {
		File f = new File(data, "tvportal/p/" + d.format(DateTimeFormatter.ofPattern("yyyy/MM/yyyyMMdd")) + ".xml");
		if (f.isFile())
			return new String(Files.readAllBytes(f.toPath()), UTF_8);
		Map<String, String> djs = new HashMap<String, String>();
		for (Element j : all(file("tvportal/p/dj.xml"), "dj")) {
			djs.put(a(j, "name"), a(j, "uid"));
			djs.put(a(j, "stage_name"), a(j, "uid"));
		}
		List<Element> pgms = all(file("tvportal/p/pgmlist.xml"), "pgm");
		pgms.sort(Comparator.comparing((Element p) -> start(d, a(p, "playtime"))));
		LocalDateTime now = LocalDateTime.now();
		StringBuilder b = new StringBuilder(XML_HEAD + "<portal><channel-list>\n");
		for (Element c : all(seed, "channel")) {
			b.append("<channel").append(attrsOf(c)).append(">\n");
			List<Element> l = new ArrayList<Element>();
			for (Element p : pgms)
				if (a(p, "chnid").equals(a(c, "id")) && runs(a(p, "playmode"), d.getDayOfWeek().getValue()))
					l.add(p);
			for (int i = 0; i < l.size(); i++) {
				Element p = l.get(i);
				String t = a(p, "playtime");
				LocalDateTime end = i + 1 < l.size() ? start(d, a(l.get(i + 1), "playtime")) : d.plusDays(1).atTime(4, 30);
				StringJoiner dj = new StringJoiner(",");
				for (String s : a(p, "dj").split("[,，、\\s]+"))
					if (djs.containsKey(s))
						dj.add(djs.get(s));
				String url = end.isAfter(now) ? "" : HOST + "/tvstm/rec/" + d.format(YMD) + "/" + a(c, "id") + "_" + t.replace(":", "") + ".mp3";
				b.append('\t').append(el("pgm", "pgmid", a(p, "pgmid"), "name", a(p, "name"), "time", t, "downable", 1,
						"presenters", dj, "url", url)).append('\n');	// 录音在节目结束后才有
			}
			b.append("</channel>\n");
		}
		return b.append("</channel-list></portal>\n").toString();
	}

	/** 节目播出的日期：周一至周五、周末（周六、周日），其余每天 */
	static boolean runs(String mode, int dow) {
		return mode.contains("周一至周五") ? dow <= 5 : mode.contains("周末") || mode.contains("周六") ? dow >= 6 : true;
	}

	/** 节目日以 4:30 为界，之前的时间属于次日凌晨 */
	static LocalDateTime start(LocalDate d, String hm) {
		String[] x = hm.split(":");
		int h = num(x[0]), m = x.length > 1 ? num(x[1]) : 0;
		LocalDateTime s = d.atTime(h % 24, m % 60);
		return h * 100 + m < 430 ? s.plusDays(1) : s;
	}

	/** 有回放的日子：今天与之前六天，加上数据目录中到今天为止的节目单文件 */
	private TreeSet<LocalDate> days() throws IOException {
		TreeSet<LocalDate> s = new TreeSet<LocalDate>();
		LocalDate today = LocalDate.now();
		for (int i = 0; i < 7; i++)
			s.add(today.minusDays(i));
		Path p = new File(data, "tvportal/p").toPath();
		if (Files.isDirectory(p))
			try (Stream<Path> w = Files.walk(p, 3)) {
				w.forEach(x -> {
					LocalDate d = date(x.getFileName().toString().replace(".xml", ""));
					if (d != null && !d.isAfter(today))
						s.add(d);
				});
			}
		return s;
	}

	static LocalDate date(String ymd) {
		try {
			return ymd.matches("\\d{8}") ? LocalDate.parse(ymd, YMD) : null;
		} catch (Exception e) {
			return null;
		}
	}

	// ------------------------------------------------------------------ XML 与 HTTP

	private Element file(String rel) {
		try {
			return parse(Files.readAllBytes(new File(data, rel).toPath()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static Element parse(byte[] b) {
		try {
			return DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(new ByteArrayInputStream(b)).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	static String a(Element e, String k) {
		return e == null ? "" : e.getAttribute(k);
	}

	static Element child(Element p, String tag) {
		return p == null ? null : (Element) p.getElementsByTagName(tag).item(0);
	}

	static Element first(Element p) {
		for (Node n = p == null ? null : p.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	static List<Element> all(Element p, String tag) {
		List<Element> l = new ArrayList<Element>();
		NodeList nl = p == null ? null : p.getElementsByTagName(tag);
		for (int i = 0; nl != null && i < nl.getLength(); i++)
			l.add((Element) nl.item(i));
		return l;
	}

	static String attrsOf(Element e) {
		StringBuilder b = new StringBuilder();
		NamedNodeMap m = e.getAttributes();
		for (int i = 0; i < m.getLength(); i++)
			b.append(attrs(m.item(i).getNodeName(), m.item(i).getNodeValue()));
		return b.toString();
	}

	static String attrs(Object... kv) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			b.append(' ').append(kv[i]).append("=\"");
			for (char c : String.valueOf(kv[i + 1]).toCharArray())
				b.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '"' ? "&quot;"
						: c == '\n' ? "&#10;" : c == '\r' ? "&#13;" : c == '\t' ? "&#9;" : String.valueOf(c));
			b.append('"');
		}
		return b.toString();
	}

	static String el(String tag, Object... kv) {
		return "<" + tag + attrs(kv) + "/>";
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static String ext(String name, String def) {
		String x = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		return x.matches("[a-z0-9]{1,5}") ? x : def;
	}

	static String md5(byte[] b) {
		try {
			StringBuilder s = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(b))
				s.append(String.format("%02x", x & 0xff));
			return s.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] utf8(String s) {
		return s.getBytes(UTF_8);
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		for (String kv : raw == null ? new String[0] : raw.split("&"))
			if (kv.indexOf('=') > 0)
				q.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), UTF_8));
		return q;
	}

	static String type(String p, byte[] b) {
		switch (p.substring(p.lastIndexOf('.') + 1).toLowerCase()) {
		case "xml": return XML_TYPE;
		case "txt": return TEXT_TYPE;
		case "m3u8": return "application/vnd.apple.mpegurl";
		case "png": case "jpg": case "jpeg":
			return b.length > 1 && b[0] == (byte) 0xff && b[1] == (byte) 0xd8 ? "image/jpeg" : "image/png";
		case "mp3": return "audio/mpeg";
		case "mp4": return "video/mp4";
		case "ts": return "video/mp2t";
		case "apk": return "application/vnd.android.package-archive";
		default: return "application/octet-stream";
		}
	}

	/** 整个文件（200）或 Range 指定的一段（206）；结尾超出文件时截到末字节 */
	static void serve(HttpExchange ex, byte[] b, String type) throws IOException {
		String r = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (r == null || !r.matches("bytes=(\\d+-\\d*|-\\d+)")) {
			send(ex, 200, type, b);
			return;
		}
		String[] se = r.substring(6).split("-", -1);
		long len = b.length, s = se[0].isEmpty() ? Math.max(0, len - Long.parseLong(se[1])) : Long.parseLong(se[0]);
		long e = se[0].isEmpty() || se[1].isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(se[1]));
		if (s > e) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
			send(ex, 416, type, new byte[0]);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + s + "-" + e + "/" + len);
		send(ex, 206, type, Arrays.copyOfRange(b, (int) s, (int) e + 1));
	}

	static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length > 0 ? b.length : -1);
		if (b.length > 0)
			ex.getResponseBody().write(b);
	}
}
