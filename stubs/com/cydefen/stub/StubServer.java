/*
 * Answers HTTP on localhost with /files/{save} as raw bytes (from a Range start offset on, 404
 * once broken), /board/notice as HTML, and /xml/{name} as XML built from data.xml plus per-user
 * accounts; query and POST form fields are merged into one map. Each file's bytes come from a
 * Random seeded by its save name's hash, so a test can compare them through fileBytes(). Files
 * whose protocol is ftp are also written under a temporary FTP root. A test calls start() first,
 * which also runs reset(). It then changes state through givePoints, giveCoupons, breakFile,
 * setInspection or setVersion, and reads it back through points and logs.
 */
package com.cydefen.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Stand-in for the file-sharing service's server (not the real one): JDK's HTTP server on
 * localhost:18080 answering the app's xml_* endpoints from data.xml beside this file, in the
 * element names that the app's code reads, and serving the data file's files over HTTP (with
 * Range) and, through Apache FtpServer, over FTP; their bytes are made from the data file's
 * sizes when the server starts. What users do is kept in memory only. Users start with no points
 * and no coupons; only a test's own call gives them any.
 */
public class StubServer {
	public static final int PORT = 18080;
	private static StubServer _instance;

	private final HttpServer _http;
	private final FtpServer _ftp;
	private final Map<String, byte[]> _files = new HashMap<String, byte[]>();
	private final List<String> _broken = new CopyOnWriteArrayList<String>();
	private final Element _data;
	private String _inspection;
	private int _version;
	private Map<String, Account> _accounts;

	/** What one user has and has done, kept in memory. */
	static class Account {
		long points;
		int coupons;
		final List<String> bought = new ArrayList<String>();
		final List<String[]> couponUses = new ArrayList<String[]>();
		/** Download logs by insert id: kind, item idx, file name, bytes, date. */
		final Map<String, String[]> logs = new LinkedHashMap<String, String[]>();
	}

	/** Starts the server once for this class loader, and puts its state back to the data file's. */
	public static synchronized StubServer start() throws Exception {
		if (_instance == null)
			_instance = new StubServer();
		_instance.reset();
		return _instance;
	}

	/** Reads the data file, makes the files' bytes and starts the HTTP and FTP servers, once. */
	private StubServer() throws Exception {
		try (InputStream in = StubServer.class.getResourceAsStream("data.xml")) {
			_data = new SAXBuilder().build(in).getRootElement();
		}
		Element ftp = _data.getChild("ftp");
		File ftpRoot = Files.createTempDirectory("ftp").toFile();
		File folder = new File(ftpRoot, ftp.getAttributeValue("folder"));
		folder.mkdirs();
		for (Element item : children(_data.getChild("items"), "item"))
			for (Element f : children(item, "file")) {
				byte[] bytes = new byte[Integer.parseInt(f.getAttributeValue("size"))];
				new Random(f.getAttributeValue("save").hashCode()).nextBytes(bytes);
				_files.put(f.getAttributeValue("save"), bytes);
				if (f.getAttributeValue("protocol").equals("ftp"))
					Files.write(new File(folder, f.getAttributeValue("save")).toPath(), bytes);
			}

		_http = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		_http.createContext("/", this::handle);
		_http.setExecutor(Executors.newCachedThreadPool());
		_http.start();

		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("localhost");
		listener.setPort(Integer.parseInt(ftp.getAttributeValue("port")));
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName(ftp.getAttributeValue("user"));
		user.setPassword(ftp.getAttributeValue("password"));
		user.setHomeDirectory(ftpRoot.getAbsolutePath());
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(user);
		_ftp = factory.createServer();
		_ftp.start();
	}

	/** A test's own call: the server goes down until the next start(). */
	public static synchronized void stop() {
		if (_instance != null) {
			_instance._http.stop(0);
			_instance._ftp.stop();
		}
		_instance = null;
	}

	/** Puts what tests and users changed back to the data file's state. */
	public void reset() {
		_inspection = _data.getChild("inspection").getAttributeValue("code");
		_version = Integer.parseInt(_data.getChild("version").getAttributeValue("code"));
		_accounts = new HashMap<String, Account>();
		_broken.clear();
	}

	/** The bytes that the server serves for a file's save name. */
	public byte[] fileBytes(String save) {
		return _files.get(save);
	}

	/** A test's own call: the file is no longer served until reset(), so its download fails. */
	public void breakFile(String save) {
		_broken.add(save);
	}

	/** The download logs that the end endpoints kept for a user: kind, item idx, file name, bytes, date. */
	public Collection<String[]> logs(String userid) {
		return account(userid).logs.values();
	}

	/** A test's own call: gives a user points. */
	public void givePoints(String userid, long points) {
		account(userid).points += points;
	}

	/** A test's own call: gives a user coupons. */
	public void giveCoupons(String userid, int coupons) {
		account(userid).coupons += coupons;
	}

	public long points(String userid) {
		return account(userid).points;
	}

	private Account account(String userid) {
		return _accounts.computeIfAbsent(userid, id -> new Account());
	}

	/** A test's own call: "1" puts the server under maintenance. */
	public void setInspection(String code) {
		_inspection = code;
	}

	/** A test's own call: the version code that the server announces. */
	public void setVersion(int code) {
		_version = code;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String[] path = ex.getRequestURI().getPath().substring(1).split("/");
			if (path[0].equals("files") && path.length == 2) {
				sendFile(ex, _broken.contains(path[1]) ? null : _files.get(path[1]));
				return;
			}
			if (path[0].equals("board") && path.length == 2 && path[1].equals("notice")) {	// the notice board page
				Element notice = _data.getChild("notice");
				send(ex, 200, "text/html; charset=UTF-8", ("<html><body><h3>" + notice.getAttributeValue("title") + "</h3><p>"
						+ notice.getText() + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
				return;
			}
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (ex.getRequestMethod().equals("POST"))
				q.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			Element answer = path[0].equals("xml") && path.length > 1 ? answer(path, q) : null;
			if (answer == null) {
				send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			send(ex, 200, "text/xml; charset=UTF-8", new XMLOutputter(Format.getRawFormat()).outputString(new Document(answer)).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", new byte[0]);
		}
	}

	private Element answer(String[] path, Map<String, String> q) throws Exception {
		switch (path[1]) {
		case "inspection":
			return result(_inspection, _data.getChildText("inspection"));
		case "version":
			Element version = _data.getChild("version");
			return new Element("result").addContent(text("ver_code", String.valueOf(_version)))
					.addContent(text("message", version.getText())).addContent(text("path", version.getAttributeValue("path")));
		case "notice":
			Element notice = _data.getChild("notice");
			return result(notice.getAttributeValue("code"), notice.getText()).addContent(text("title", notice.getAttributeValue("title")));
		case "category":
			Element categories = new Element("result");
			for (Element c : children(_data.getChild("categories"), "category"))
				categories.addContent(text("category", c.getText()).setAttribute("code", c.getAttributeValue("code")));
			return categories;
		case "domain":
			Element domains = new Element("result");
			for (Element d : children(_data.getChild("domains"), "domain"))
				domains.addContent(text("item", d.getText()));
			return domains;
		case "login":	// POST id, domain, passwd
			Element user = user(q.get("id"));
			if (user == null || !user.getAttributeValue("domain").equals(q.get("domain")) || !user.getAttributeValue("password").equals(q.get("passwd")))
				return result("0", "아이디 또는 비밀번호가 올바르지 않습니다.");
			return result("1", "").addContent(text("userid", user.getAttributeValue("id"))).addContent(text("adult", user.getAttributeValue("adult")));
		case "view":	// /xml/view/{idx}
			Element item = item(path[2]);
			return item == null ? new Element("result") : new Element("result").addContent(viewContent(item));
		case "purchase_check":	// uid, boardno, filelist "a@@b": which are bought, and the price of the rest
			return purchaseCheck(account(q.get("uid")), q.get("filelist").split("@@"));
		case "purchase_ok":	// uid, fileinfo "uid-item-file": takes the file's points or refuses
			return purchase(account(q.get("uid")), file(q.get("fileinfo").split("-")[2]));
		case "purchase_coupon_ok":	// uid, boardno: takes one coupon or refuses
			return couponPurchase(account(q.get("uid")), q.get("boardno"));
		case "download_check":	// uid, fileinfo "0-item-file-0": takes the file's points once, free files pass
			return downloadCheck(account(q.get("uid")), file(q.get("fileinfo").split("-")[2]));
		case "download_end":
		case "download_end_copyright":
		case "download_end_coupon":	// uid, fileinfo, downsize, filename, insert_id: keeps the download log
			String[] log = account(q.get("uid")).logs.computeIfAbsent(q.get("insert_id"), id -> new String[] {
					path[1].substring(path[1].lastIndexOf('_') + 1), q.get("fileinfo").split("-")[1], q.get("filename"), "0", LocalDate.now().toString() });
			log[3] = String.valueOf(Long.parseLong(log[3]) + Long.parseLong(q.get("downsize")));
			return result("1", "");
		case "myinfo":	// /xml/myinfo/{userid}
			Account me = account(path[2]);
			return new Element("result").addContent(text("item", "아이디 : " + path[2]))
					.addContent(text("item", "보유 포인트 : " + me.points + "P").setAttribute("type", _data.getChildText("charge")))
					.addContent(text("item", "보유 쿠폰 : " + me.coupons + "장"));
		case "purchase_list_normal":	// /xml/purchase_list_normal/{userid}: the download logs
			Element normal = new Element("result");
			for (Map.Entry<String, String[]> e : account(path[2]).logs.entrySet())
				if (!e.getValue()[0].equals("copyright")) {
					Element logItem = item(e.getValue()[1]);
					normal.addContent(new Element("content").addContent(text("idx", e.getValue()[1]))
							.addContent(text("title", logItem.getAttributeValue("title") + " - " + e.getValue()[2]))
							.addContent(text("data_size", sizeView(Long.parseLong(e.getValue()[3]))))
							.addContent(text("download_date", e.getValue()[4]))
							.addContent(text("seller_grade", logItem.getAttributeValue("seller_grade")))
							.addContent(text("seller_nick", logItem.getAttributeValue("seller_nick")))
							.addContent(text("log_pk", e.getKey())));
				}
			return normal;
		case "purchase_list_copyright":	// /xml/purchase_list_copyright/{userid}: bought copyright items
			return copyrightList(account(path[2]));
		case "purchase_delete_normal":	// /xml/purchase_delete_normal/{log key}
			for (Account a : _accounts.values())
				if (a.logs.remove(path[2]) != null)
					return result("1", "");
			return result("0", "삭제할 수 없는 기록입니다.");
		case "scrap_list":	// /xml/scrap_list/{userid}: the user's scraps in the data file
			Element scraps = new Element("result");
			for (String idx : user(path[2]).getAttributeValue("scraps").split(" "))
				scraps.addContent(listContent(item(idx)));
			return scraps;
		case "coupon_list":	// /xml/coupon_list/{userid}: the user's coupon uses
			Element uses = new Element("result");
			for (String[] use : account(path[2]).couponUses)
				uses.addContent(new Element("content").addContent(text("idx", use[0]))
						.addContent(text("title", item(use[0]).getAttributeValue("title")))
						.addContent(text("date", use[1])).addContent(text("gubun", "쿠폰 사용")).addContent(text("use_count", "1")));
			return uses;
		case "list":	// /xml/list/{category}/0/{page}
			return list(path[2], "", Integer.parseInt(path[4]), 20);
		case "list_search":	// /xml/list_search/{category}/{userid}/{page}/{page size}?keyword=
			return list(path[2], q.getOrDefault("keyword", ""), Integer.parseInt(path[4]), Integer.parseInt(path[5]));
		}
		return null;
	}

	private Element viewContent(Element item) throws Exception {
		Element files = new Element("files");
		long points = 0;
		for (Element f : children(item, "file")) {
			points += Long.parseLong(f.getAttributeValue("point"));
			boolean encode = f.getAttributeValue("encode").equals("1");
			files.addContent(new Element("file").addContent(text("idx", f.getAttributeValue("idx")))
					.addContent(text("name", f.getAttributeValue("name")))
					.addContent(text("name_save", f.getAttributeValue("save")))
					.addContent(text("size", f.getAttributeValue("size")))
					.addContent(text("copyright", f.getAttributeValue("copyright")))
					.addContent(text("up_uid", item.getAttributeValue("seller_nick")))
					.addContent(text("allow_transfer", f.getAttributeValue("transfer")))
					.addContent(text("packet_n", f.getAttributeValue("point")).setAttribute("unit", "P"))
					.addContent(text("data_size_n", String.valueOf((Long.parseLong(f.getAttributeValue("size")) + 1048575) / 1048576)).setAttribute("unit", "MB"))
					.addContent(text("protocol", encode ? encode(f.getAttributeValue("protocol")) : f.getAttributeValue("protocol")).setAttribute("encode", encode ? "1" : "0"))
					.addContent(text("server", encode ? encode(f.getAttributeValue("server")) : f.getAttributeValue("server")).setAttribute("encode", encode ? "1" : "0"))
					.addContent(text("is_done", f.getAttributeValue("done"))));
		}
		String description = item.getAttributeValue("description");
		return new Element("content").addContent(text("title", item.getAttributeValue("title")))
				.addContent(text("flag_copyright", item.getAttributeValue("copyright")))
				.addContent(text("flag_adult", item.getAttributeValue("adult")))
				.addContent(text("data_size", sizeView(itemSize(item))))
				.addContent(text("packet", String.valueOf(points)))
				.addContent(text("expire", item.getAttributeValue("expire", "")))
				.addContent(text("seller_grade", item.getAttributeValue("seller_grade")))
				.addContent(text("description", description == null ? "<p>" + item.getAttributeValue("title") + "</p>" : description))
				.addContent(files);
	}

	private Element purchaseCheck(Account account, String[] fileIdxs) {
		String free = "";
		long price = 0;
		for (String idx : fileIdxs) {
			if (account.bought.contains(idx))
				free = free.isEmpty() ? idx : free + "@@" + idx;
			else
				price += Long.parseLong(file(idx).getAttributeValue("point"));
		}
		Element answer = price == 0 ? result("2", "이미 구매한 자료입니다. 다운로드 하시겠습니까?")
				: result("1", price + "P가 차감됩니다. 구매하시겠습니까?");
		return answer.addContent(text("freelist", free));
	}

	private Element purchase(Account account, Element file) {
		long price = Long.parseLong(file.getAttributeValue("point"));
		if (account.points < price)
			return result("0", "포인트가 부족합니다.");
		account.points -= price;
		account.bought.add(file.getAttributeValue("idx"));
		return result("1", "구매되었습니다.");
	}

	/** Copyright items of which the user bought files; three downloads each. */
	private Element copyrightList(Account account) {
		Element result = new Element("result");
		for (Element item : children(_data.getChild("items"), "item")) {
			boolean bought = false;
			for (Element f : children(item, "file"))
				bought |= account.bought.contains(f.getAttributeValue("idx"));
			if (!bought || !item.getAttributeValue("copyright").equals("1"))
				continue;
			int downloads = 0;
			String date = "";
			for (String[] log : account.logs.values())
				if (log[0].equals("copyright") && log[1].equals(item.getAttributeValue("idx"))) {
					downloads++;
					date = log[4];
				}
			result.addContent(new Element("content").addContent(text("idx", item.getAttributeValue("idx")))
					.addContent(text("title", item.getAttributeValue("title")))
					.addContent(text("data_size", sizeView(itemSize(item))))
					.addContent(text("download_date", date))
					.addContent(text("remaining_count", String.valueOf(Math.max(0, 3 - downloads)))));
		}
		return result;
	}

	private Element downloadCheck(Account account, Element file) {
		long price = Long.parseLong(file.getAttributeValue("point"));
		if (price > 0 && !account.bought.contains(file.getAttributeValue("idx"))) {
			if (account.points < price)
				return result("0", "포인트가 부족합니다. 충전 후 이용해 주세요.");
			account.points -= price;
			account.bought.add(file.getAttributeValue("idx"));
			return result("1", "다운로드/" + price + "/" + account.points + "/point");
		}
		return result("1", "다운로드/0/" + account.points + "/free");
	}

	private Element couponPurchase(Account account, String itemIdx) {
		for (String[] use : account.couponUses)
			if (use[0].equals(itemIdx))
				return result("2", "이미 쿠폰으로 구매한 자료입니다. 다운로드 하시겠습니까?");
		if (account.coupons == 0)
			return result("0", "사용할 수 있는 쿠폰이 없습니다.");
		account.coupons--;
		account.couponUses.add(new String[] { itemIdx, LocalDate.now().toString() });
		return result("1", "쿠폰 1장을 사용합니다. 다운로드 하시겠습니까?");
	}

	private Element item(String idx) {
		for (Element item : children(_data.getChild("items"), "item"))
			if (item.getAttributeValue("idx").equals(idx))
				return item;
		return null;
	}

	private Element file(String idx) {
		for (Element item : children(_data.getChild("items"), "item"))
			for (Element f : children(item, "file"))
				if (f.getAttributeValue("idx").equals(idx))
					return f;
		return null;
	}

	private Element user(String id) {
		for (Element user : children(_data.getChild("users"), "user"))
			if (user.getAttributeValue("id").equals(id))
				return user;
		return null;
	}

	private Element list(String category, String keyword, int page, int pageSize) {
		List<Element> found = new ArrayList<Element>();
		for (Element item : children(_data.getChild("items"), "item"))
			if (item.getAttributeValue("category").equals(category) && item.getAttributeValue("title").contains(keyword))
				found.add(item);
		Element result = new Element("result").addContent(text("total_count", String.valueOf(found.size())));
		for (int i = (page - 1) * pageSize; i < Math.min(found.size(), page * pageSize); i++)
			result.addContent(listContent(found.get(i)));
		return result;
	}

	/** One item as the lists read it. */
	private Element listContent(Element item) {
		return new Element("content").addContent(text("idx", item.getAttributeValue("idx")))
				.addContent(text("title", item.getAttributeValue("title")))
				.addContent(text("flag_copyright", item.getAttributeValue("copyright")))
				.addContent(text("flag_adult", item.getAttributeValue("adult")))
				.addContent(text("data_size", sizeView(itemSize(item))))
				.addContent(text("category_sub", item.getAttributeValue("sub")))
				.addContent(text("score", item.getAttributeValue("score")))
				.addContent(text("seller_grade", item.getAttributeValue("seller_grade")))
				.addContent(text("seller_nick", item.getAttributeValue("seller_nick")));
	}

	private static long itemSize(Element item) {
		long size = 0;
		for (Element f : children(item, "file"))
			size += Long.parseLong(f.getAttributeValue("size"));
		return size;
	}

	private static String sizeView(long size) {
		return size < 1024 * 1024 ? (size / 1024) + "KB" : String.format("%.1fMB", size / 1048576.0);
	}

	/** Base64 of AES/ECB/PKCS5Padding with the data file's key: the encoding that the app decodes. */
	String encode(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(_data.getAttributeValue("key").getBytes(StandardCharsets.UTF_8), "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	private static Element result(String code, String message) {
		return new Element("result").addContent(text("code", code)).addContent(text("message", message));
	}

	private static Element text(String name, String value) {
		return new Element(name).setText(value);
	}

	@SuppressWarnings("unchecked")
	private static List<Element> children(Element parent, String name) {
		return parent.getChildren(name);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	/** A file from the byte offset of the Range header on (206), or whole (200). */
	private static void sendFile(HttpExchange ex, byte[] bytes) throws IOException {
		if (bytes == null) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = range == null ? 0 : Math.min(bytes.length, Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1")));
		if (from > 0)
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
		send(ex, from > 0 ? 206 : 200, "application/octet-stream", Arrays.copyOfRange(bytes, from, bytes.length));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
