// Stand-in for the classifieds site the app reads (its sites page, metro pages, listings, postings,
// reply pages, accounts and posting hosts), the word verification service and the app store page: one
// small server on 127.0.0.1:80 and :443 that picks the site by the Host header. Made-up pages, in the
// plainest markup the app's parsers in net/ accept; it answers from what it is sent.
//
// The JVM is pointed at it with -Djdk.net.hosts.file=stubs/site/hosts and
// -Djavax.net.ssl.trustStore=stubs/site/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit.
// Those files were made once, from the project root, with (javac -d /tmp/site stubs/site/*.java first):
//   java -cp /tmp/site site.SiteServer --hosts > stubs/site/hosts
//   $JAVA_HOME/bin/keytool -genkeypair -storetype JKS -keystore stubs/site/keystore.jks \
//     -storepass changeit -keypass changeit -alias site -keyalg RSA -keysize 2048 -validity 3650 \
//     -dname CN=site-stand-in -ext SAN=$(java -cp /tmp/site site.SiteServer --san)
//   $JAVA_HOME/bin/keytool -exportcert -keystore stubs/site/keystore.jks -storepass changeit \
//     -alias site -file /tmp/site.crt
//   $JAVA_HOME/bin/keytool -importcert -noprompt -storetype JKS -keystore stubs/site/truststore.jks \
//     -storepass changeit -alias site -file /tmp/site.crt
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import site.SiteData.Posting;

public final class SiteServer implements HttpHandler {

	static final String SITES = "www.craigslist.org";
	static final String ACCOUNTS = "accounts.craigslist.org";
	static final String POST = "post.craigslist.org";
	static final String IMAGES = "images.craigslist.org";
	static final String VERIFY = "www.google.com";
	static final String STORE = "market.android.com";
	/** The placeholder host of the item screen's "Refresh" link. */
	static final String PLACEHOLDER = "www.zzzzz.com";
	/** The app's store id and the version its store page shows (newer than the manifest's 1.0). */
	static final String[] STORE_APP = {"com.lorvitix.craigslist", "1.2"};

	/** Words of the verification images. */
	static final String[] WORDS = {"apple", "river", "stone", "cloud", "maple", "tiger", "ocean",
		"lemon", "piano", "candle", "garden", "silver", "rocket", "orange", "forest", "window"};

	/** The name of the posting form's long hidden field; its value names the form's session. */
	static final String TOKEN = "postingFormStateToken";

	private final long started = System.currentTimeMillis();
	/** The postings, newest first. */
	private final List<Posting> postings = new CopyOnWriteArrayList<Posting>(SiteData.catalogue(started));
	private final AtomicInteger nextId = new AtomicInteger(20001);
	private final AtomicInteger nextChallenge = new AtomicInteger(100);
	/** Verification codes handed out and not yet used. */
	private final Set<String> codes = ConcurrentHashMap.newKeySet();
	/** Login sessions: cookie value to account e-mail. */
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	/** Posting forms in progress, by their hidden field's value. */
	private final Map<String, PostForm> forms = new ConcurrentHashMap<String, PostForm>();
	/** Images sent with new postings, by file name. */
	private final Map<String, byte[]> uploads = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, byte[]> pngCache = new ConcurrentHashMap<String, byte[]>();

	/** One ad on its way through the posting form. */
	static final class PostForm {
		String token, metro, area, type, category, title, price, location, body, email, privacy;
		List<byte[]> images = new ArrayList<byte[]>();
	}

	/** What a request sent: host, path, query and form fields, uploaded files, cookies. */
	static final class Request {
		String method, host, path;
		Map<String, String> query = new LinkedHashMap<String, String>();
		Map<String, String> form = new LinkedHashMap<String, String>();
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		Map<String, String> cookies = new LinkedHashMap<String, String>();
	}

	/** What goes back. */
	static final class Reply {
		int status = 200;
		String type = "text/html; charset=utf-8";
		byte[] body;
		String cookie;

		Reply(String html) {
			body = html.getBytes(StandardCharsets.UTF_8);
		}
	}

	// ---------------------------------------------------------------- starting

	/**
	 * Runs the server in the foreground. "--hosts" and "--san" print the hosts file and the
	 * certificate's SAN list instead; "--until-stdin-closes" stops when the parent goes away.
	 */
	public static void main(String[] args) throws Exception {
		String arg = args.length > 0 ? args[0] : "";
		if (arg.equals("--hosts")) {
			System.out.println("# Points the classifieds stand-in's host names at this machine (see SiteServer).");
			for (String host : hostNames())
				System.out.println("127.0.0.1 " + host);
			return;
		}
		if (arg.equals("--san")) {
			StringBuilder san = new StringBuilder();
			for (String host : hostNames())
				if (!host.equals("localhost"))
					san.append(san.length() > 0 ? "," : "").append("dns:").append(host);
			System.out.println(san);
			return;
		}
		new SiteServer().start();
		System.out.println("site stand-in listening on 127.0.0.1:80 and :443");
		if (arg.equals("--until-stdin-closes")) {
			while (System.in.read() >= 0) {
			}
			System.exit(0);
		}
		Thread.currentThread().join();
	}

	/**
	 * Makes sure the server answers: when ports 80 and 443 don't, starts it as a child JVM (a
	 * SunJSSE server can't run inside Robolectric's sandbox), logging to target/site-server.log, and
	 * stops it when this JVM exits.
	 */
	public static synchronized void ensureStarted() {
		if (answers(80) && answers(443))
			return;
		try {
			File log = new File("target", "site-server.log");
			log.getParentFile().mkdirs();
			ProcessBuilder builder = new ProcessBuilder(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
				SiteServer.class.getName(), "--until-stdin-closes");
			builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log));
			final Process child = builder.start();
			Runtime.getRuntime().addShutdownHook(new Thread(child::destroy));
			for (int i = 0; i < 150 && !(answers(80) && answers(443)); i++) {
				if (!child.isAlive())
					throw new IllegalStateException("site stand-in exited, see " + log.getAbsolutePath());
				Thread.sleep(200);
			}
			if (!(answers(80) && answers(443)))
				throw new IllegalStateException("site stand-in did not start, see " + log.getAbsolutePath());
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("cannot start the site stand-in", e);
		}
	}

	private static boolean answers(int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", port), 300);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Every host name served, for the hosts file and the certificate. */
	static Set<String> hostNames() {
		Set<String> hosts = new LinkedHashSet<String>();
		hosts.add("localhost");
		hosts.add(SITES);
		hosts.add(ACCOUNTS);
		hosts.add(POST);
		hosts.add(IMAGES);
		hosts.add(VERIFY);
		hosts.add(STORE);
		hosts.add(PLACEHOLDER);
		for (String[] metro : SiteData.METROS)
			hosts.add(metro[2]);
		return hosts;
	}

	void start() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		for (HttpServer server : new HttpServer[] {http, https}) {
			server.createContext("/", this);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
	}

	/** The key store is stubs/site/keystore.jks under the working directory, or beside this source. */
	private static SSLContext sslContext() throws Exception {
		File file = new File("stubs/site/keystore.jks");
		if (!file.exists()) {
			File classes = new File(SiteServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			file = new File(classes.getParentFile().getParentFile(), "stubs/site/keystore.jks");
		}
		char[] password = "changeit".toCharArray();
		KeyStore store = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(file)) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	// ---------------------------------------------------------------- requests

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		Request request = null;
		try {
			request = read(exchange);
			reply = route(request);
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply("<html><body>server error</body></html>");
			reply.status = 500;
		}
		if (reply == null) {
			reply = new Reply("<html><body>Page not found</body></html>");
			reply.status = 404;
		}
		System.out.println(exchange.getRequestMethod() + " " + (request != null ? request.host : "?")
			+ exchange.getRequestURI() + " " + reply.status);
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		if (reply.cookie != null)
			exchange.getResponseHeaders().add("Set-Cookie", reply.cookie);
		exchange.sendResponseHeaders(reply.status, reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private Request read(HttpExchange exchange) throws IOException {
		Request r = new Request();
		r.method = exchange.getRequestMethod();
		String host = exchange.getRequestHeaders().getFirst("Host");
		r.host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
		r.path = exchange.getRequestURI().getRawPath();
		// The app's search query is ISO-8859-1 encoded.
		parseFields(exchange.getRequestURI().getRawQuery(), r.query, StandardCharsets.ISO_8859_1);
		List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
		if (cookieHeaders != null)
			for (String header : cookieHeaders)
				for (String cookie : header.split(";"))
					if (cookie.indexOf('=') > 0)
						r.cookies.put(cookie.substring(0, cookie.indexOf('=')).trim(),
							cookie.substring(cookie.indexOf('=') + 1).trim());
		if (r.method.equals("POST")) {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			String boundary = type == null ? null : find(type, "(?i)boundary=\"?([^\";]+)");
			if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") && boundary != null)
				parseMultipart(new String(body, StandardCharsets.ISO_8859_1), boundary, r);
			else
				parseFields(new String(body, StandardCharsets.ISO_8859_1), r.form, StandardCharsets.UTF_8);
		}
		return r;
	}

	private static void parseFields(String text, Map<String, String> into, Charset charset) {
		if (text == null)
			return;
		for (String pair : text.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
			into.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
		}
	}

	/** Parts are split on CRLF "--" boundary; a part with a filename is kept as bytes, other parts read as UTF-8. */
	private static void parseMultipart(String body, String boundary, Request r) {
		for (String part : ("\r\n" + body).split("\r\n--" + java.util.regex.Pattern.quote(boundary))) {
			if (part.startsWith("--") || !part.startsWith("\r\n"))
				continue;
			int end = part.indexOf("\r\n\r\n");
			if (end < 0)
				continue;
			String headers = part.substring(2, end);
			String value = part.substring(end + 4);
			String name = find(headers, "name=\"([^\"]*)\"");
			if (name == null)
				continue;
			if (find(headers, "filename=\"([^\"]*)\"") != null)
				r.files.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
			else
				r.form.putIfAbsent(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
	}

	private Reply route(Request r) {
		if (r.host.equals(SITES))
			return r.path.startsWith("/about/sites") ? new Reply(sitesPage()) : new Reply(page("classifieds",
				"<a href=\"http://" + SITES + "/about/sites\">choose a site</a>"));
		if (r.host.equals(ACCOUNTS))
			return accounts(r);
		if (r.host.equals(POST))
			return postForm(r);
		if (r.host.equals(IMAGES))
			return image(r.path.substring(1));
		if (r.host.equals(VERIFY))
			return verification(r);
		if (r.host.equals(STORE))
			return store(r);
		if (r.host.equals(PLACEHOLDER))
			return new Reply(page("placeholder", "Nothing here."));
		if (metro(r.host) != null)
			return metroSite(r);
		return null;
	}

	// ---------------------------------------------------------------- sites page, metro pages

	private static String[] metro(String host) {
		for (String[] metro : SiteData.METROS)
			if (metro[2].equals(host))
				return metro;
		return null;
	}

	private static List<String[]> subareas(String host) {
		List<String[]> list = new ArrayList<String[]>();
		for (String[] area : SiteData.SUBAREAS)
			if (area[0].equals(host))
				list.add(area);
		return list;
	}

	private static String[] subarea(String host, String code) {
		for (String[] area : subareas(host))
			if (area[1].equals(code))
				return area;
		return null;
	}

	/** StateListPage: a colmask column per region, a state_delimiter per state, a link per metro. */
	private static String sitesPage() {
		StringBuilder html = new StringBuilder("<html><head><title>sites</title></head><body>\n");
		String region = null, state = null;
		for (String[] metro : SiteData.METROS) {
			if (!metro[0].equals(region)) {
				if (region != null)
					html.append("</ul>\n</div>\n");
				html.append("<div class=\"colmask\"><h1>").append(metro[0]).append("</h1>\n");
				region = metro[0];
				state = null;
			}
			if (!metro[1].equals(state)) {
				if (state != null)
					html.append("</ul>\n");
				html.append("<div class=\"state_delimiter\">").append(metro[1]).append("</div>\n<ul>\n");
				state = metro[1];
			}
			html.append("<li><a href=\"http://").append(metro[2]).append("\">").append(metro[3]).append("</a></li>\n");
		}
		return html.append("</ul>\n</div>\n</body></html>\n").toString();
	}

	/**
	 * Paths on a metro host: "/" or "/<area>" its home page, "[/<area>]/<category>/" and
	 * ".../index<skip>.html" a listing, ".../<id>.html" a posting, "/search/<category>[/<area>]" a
	 * search, "/reply/<id>" a reply page.
	 */
	private Reply metroSite(Request r) {
		List<String> parts = new ArrayList<String>();
		for (String part : r.path.split("/"))
			if (!part.isEmpty())
				parts.add(part);
		String area = null;
		if (!parts.isEmpty() && subarea(r.host, parts.get(0)) != null)
			area = parts.remove(0);
		if (parts.isEmpty())
			return new Reply(homePage(r.host, area));
		if (parts.get(0).equals("search") && parts.size() >= 2 && SiteData.GROUPS.containsKey(parts.get(1)))
			return new Reply(listing(r, parts.get(1),
				parts.size() > 2 && subarea(r.host, parts.get(2)) != null ? parts.get(2) : area, true));
		if (parts.get(0).equals("reply") && parts.size() == 2)
			return replyPage(r, posting(parts.get(1)));
		if (!SiteData.GROUPS.containsKey(parts.get(0)) || parts.size() > 2)
			return null;
		if (parts.size() == 1)
			return new Reply(listing(r, parts.get(0), area, false));
		String file = parts.get(1);
		if (file.matches("index\\d+\\.html")) {
			r.query.put("s", file.replaceAll("\\D", ""));
			return new Reply(listing(r, parts.get(0), area, false));
		}
		Posting posting = file.matches("\\d+\\.html") ? posting(file.replace(".html", "")) : null;
		return posting == null ? null : new Reply(postingPage(r.host, area, posting));
	}

	/**
	 * CategoryListPage, SublinkPage and PostFormPage.getPostLink: the post link and the sub-areas
	 * before the columns, then one "col" column per section with an h4 heading (linked or plain)
	 * and a li link per category.
	 */
	private static String homePage(String host, String area) {
		String[] metro = metro(host);
		StringBuilder html = new StringBuilder("<html><head><title>").append(metro[3])
			.append(" classifieds</title></head><body>\n<ul>\n<li><a href=\"https://").append(POST)
			.append("/c/").append(host.substring(0, host.indexOf('.'))).append(area != null ? "/" + area : "")
			.append("\">post to classifieds</a></li>\n<li><a href=\"https://").append(ACCOUNTS)
			.append("/\">my account</a></li>\n</ul>\n");
		List<String[]> areas = subareas(host);
		if (!areas.isEmpty()) {
			html.append("<span class=\"sublinks\">");
			for (String[] a : areas)
				html.append(" <a href=\"/").append(a[1]).append("/\" title=\"").append(a[2]).append("\">")
					.append(a[1]).append("</a>");
			html.append(" </span>\n");
		}
		for (String[] column : SiteData.COLUMNS) {
			html.append("<div class=\"col\">\n<h4 class=\"ban\">");
			if (column[1].isEmpty())
				html.append(column[0]);
			else
				html.append("<a href=\"").append(column[1]).append("\">").append(column[0]).append("</a>");
			html.append("</h4>\n<ul>\n");
			for (int i = 2; i < column.length; i++) {
				String code = column[i].substring(0, column[i].indexOf(' '));
				String link = code.equals("apts") ? "/cgi-bin/apartments.cgi?areaID=1"
					: code.startsWith("forums/") ? "/" + code : code + "/";
				html.append("<li><a href=\"").append(link).append("\">")
					.append(column[i].substring(code.length() + 1)).append("</a></li>\n");
			}
			html.append("</ul>\n</div>\n");
		}
		return html.append("</body></html>\n").toString();
	}

	private Posting posting(String id) {
		for (Posting p : postings)
			if (String.valueOf(p.id).equals(id))
				return p;
		return null;
	}

	/**
	 * SearchResultsPage: one "row" paragraph per posting, 100 a page from the skip count "s". A
	 * search keeps the postings whose title (srchType=T) or title and body (otherwise) hold every
	 * query word, whose price is within minAsk..maxAsk (a bound drops postings without a price),
	 * and with hasPic=1 those with images; sort=priceasc / pricedsc orders by price, else newest
	 * first.
	 */
	private String listing(Request r, String code, String area, boolean search) {
		List<String> categories = SiteData.GROUPS.get(code);
		List<Posting> found = new ArrayList<Posting>();
		String[] words = search ? r.query.getOrDefault("query", "").toLowerCase(Locale.ROOT).trim().split("\\s+")
			: new String[0];
		Integer min = search ? number(r.query.get("minAsk")) : null;
		Integer max = search ? number(r.query.get("maxAsk")) : null;
		for (Posting p : postings) {
			if (!categories.contains(p.category) || (p.metro != null && !p.metro.equals(r.host)))
				continue;
			String text = (p.title + ("T".equals(r.query.get("srchType")) ? "" : " " + p.body)).toLowerCase(Locale.ROOT);
			boolean ok = true;
			for (String word : words)
				ok &= text.contains(word);
			Integer price = number(p.price);
			if (min != null || max != null)
				ok &= price != null && (min == null || price >= min) && (max == null || price <= max);
			if (search && "1".equals(r.query.get("hasPic")))
				ok &= p.images > 0;
			if (ok)
				found.add(p);
		}
		String sort = search ? r.query.getOrDefault("sort", "") : "";
		if (sort.startsWith("price")) {
			Comparator<Posting> byPrice = Comparator.comparing(p -> number(p.price) == null ? 0 : number(p.price));
			found.sort(sort.equals("pricedsc") ? byPrice.reversed() : byPrice);
		}
		Integer skip = number(r.query.get("s"));
		int from = Math.min(skip == null ? 0 : skip, found.size());
		StringBuilder html = new StringBuilder("<html><head><title>").append(esc(SiteData.LABELS.getOrDefault(code, code)))
			.append("</title></head><body>\n<h4>").append(found.size()).append(" postings found</h4>\n");
		for (Posting p : found.subList(from, Math.min(from + 100, found.size()))) {
			html.append("<p class=\"row\"><a href=\"").append(postingUrl(r.host, area, p)).append("\">")
				.append(esc(p.title)).append("</a>");
			if (!p.price.isEmpty())
				html.append(" $").append(p.price);
			html.append("<font size=\"-1\"> (").append(esc(p.location)).append(")</font>")
				.append(p.images > 0 ? " pic" : "").append(" <small class=\"gc\"><a href=\"/")
				.append(p.category).append("/\">").append(esc(SiteData.LABELS.get(p.category)))
				.append("</a></small></p>\n");
		}
		return html.append("</body></html>\n").toString();
	}

	private static Integer number(String text) {
		try {
			return text == null || text.trim().isEmpty() ? null : Integer.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String postingUrl(String host, String area, Posting p) {
		return "http://" + host + (area != null ? "/" + area : "") + "/" + p.category + "/" + p.id + ".html";
	}

	/**
	 * PostingPage: the reply-to address or the reply form, the date line, the body between userbody
	 * and the CLTAGS comments, then the hosted images table.
	 */
	private static String postingPage(String host, String area, Posting p) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd, hh:mma zzz", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
		StringBuilder html = new StringBuilder("<html><head><title>").append(esc(p.title))
			.append("</title></head><body>\n<h2>").append(esc(p.title))
			.append(p.price.isEmpty() ? "" : " - $" + p.price).append(" (").append(esc(p.location)).append(")</h2>\n");
		if (p.replyPage)
			html.append("<form id=\"reply\" action=\"/reply/").append(p.id)
				.append("\" method=\"get\"><input type=\"submit\" value=\"reply to this posting\"></form>\n");
		else
			html.append("Reply to: <a href=\"mailto:").append(p.replyTo).append("?subject=")
				.append(URLEncoder.encode(p.title, StandardCharsets.UTF_8)).append("\">").append(p.replyTo)
				.append("</a><br>\n");
		html.append("Date: ").append(format.format(new Date(p.time))).append("<br>\n<div id=\"userbody\">\n")
			.append(esc(p.body).replace("\n", "<br>\n")).append("\n<!-- START CLTAGS -->\n<!-- END CLTAGS -->\n</div>\n");
		if (p.images > 0) {
			html.append("<table summary=\"craigslist hosted images\">\n<tr>");
			for (int i = 1; i <= p.images; i++)
				html.append("<td align=\"center\"><img src=\"http://").append(IMAGES).append("/").append(p.id)
					.append("-").append(i).append(".png\" alt=\"image ").append(i).append("\"></td>");
			html.append("</tr>\n</table>\n");
		}
		return html.append("</body></html>\n").toString();
	}

	/**
	 * ItemUrlTask: a GET shows the verification frame and a form for its code; a POST with a code
	 * the verification page handed out shows the poster's address as a mailto link.
	 */
	private Reply replyPage(Request r, Posting p) {
		if (p == null || !p.replyPage)
			return null;
		if (r.method.equals("POST") && codes.remove(r.form.getOrDefault("recaptcha_challenge_field", "")))
			return new Reply(page("reply to " + p.title, "<p>Reply to this posting at <a href=\"mailto:" + p.replyTo
				+ "?subject=" + URLEncoder.encode(p.title, StandardCharsets.UTF_8) + "\">" + p.replyTo + "</a></p>"));
		return new Reply(page("reply to " + p.title, (r.method.equals("POST") ? "<p>The code was not accepted.</p>\n" : "")
			+ "<p>Please type the words below to see the poster's address.</p>\n" + frame("reply")
			+ "<form action=\"/reply/" + p.id + "\" method=\"post\">\n" + codeFields()
			+ "<input type=\"submit\" value=\"show address\">\n</form>"));
	}

	// ---------------------------------------------------------------- word verification

	/** The frame that points to the verification page. */
	private static String frame(String key) {
		return "<iframe src=\"http://" + VERIFY + "/recaptcha/api/noscript?k=" + key
			+ "\" height=\"300\" width=\"500\" frameborder=\"0\"></iframe>\n";
	}

	/** Where the verification page's code is pasted. */
	private static String codeFields() {
		return "<textarea name=\"recaptcha_challenge_field\" rows=\"3\" cols=\"40\"></textarea>\n"
			+ "<input type=\"hidden\" name=\"recaptcha_response_field\" value=\"manual_challenge\">\n";
	}

	/**
	 * The two words of a challenge ("ch" and a number): the rule the image shows and the check
	 * uses; tests may call it with the challenge of the image's URL (image?c=...).
	 */
	public static String captchaWords(String challenge) {
		// The two words follow from the challenge number by this fixed rule, so a test can work
		// them out, unlike the public word verification service, whose words cannot be derived
		// from the challenge. For example, "ch100" gives 100 % 16 = 4, which is "maple", and (100
		// / 16 + 5 * 100 + 3) % 16 = (6 + 500 + 3) % 16 = 13, which is "orange".
		int n = Integer.parseInt(challenge.substring(2));
		return WORDS[n % WORDS.length] + " " + WORDS[(n / WORDS.length + 5 * n + 3) % WORDS.length];
	}

	/**
	 * CaptchaPage: a GET or a wrong answer gives a page with a new image, its challenge and the
	 * form; the right words (spaces or "+" between them, any case) give the code in a textarea.
	 */
	private Reply verification(Request r) {
		if (r.path.equals("/recaptcha/api/image")) {
			String challenge = r.query.getOrDefault("c", "");
			return challenge.matches("ch\\d+") ? png("captcha-" + challenge, 300, 57, captchaWords(challenge)) : null;
		}
		if (!r.path.equals("/recaptcha/api/noscript"))
			return null;
		String note = "";
		if (r.method.equals("POST")) {
			String challenge = r.form.getOrDefault("recaptcha_challenge_field", "");
			String typed = r.form.getOrDefault("recaptcha_response_field", "").replace('+', ' ').trim()
				.replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
			if (challenge.matches("ch\\d+") && typed.equals(captchaWords(challenge))) {
				String code = "vc" + Long.toHexString(Double.doubleToLongBits(Math.random()));
				codes.add(code);
				return new Reply(page("verification", "<p>Copy this code and paste it in the empty box below.</p>\n"
					+ "<textarea rows=\"5\" cols=\"100\">" + code + "</textarea>"));
			}
			note = "<p>Incorrect. Please try again.</p>\n";
		}
		String challenge = "ch" + nextChallenge.getAndIncrement();
		return new Reply(page("verification", note + "<form action=\"\" method=\"POST\">\n"
			+ "<center><img width=\"300\" height=\"57\" alt=\"\" src=\"image?c=" + challenge + "\"></center>\n"
			+ "<label for=\"recaptcha_response_field\">Type the two words:</label>\n"
			+ "<input type=\"text\" name=\"recaptcha_response_field\" id=\"recaptcha_response_field\">\n"
			+ "<input type=\"hidden\" name=\"recaptcha_challenge_field\" id=\"recaptcha_challenge_field\" value=\""
			+ challenge + "\">\n<input type=\"submit\" name=\"submit\" value=\"I'm a human\">\n</form>"));
	}

	// ---------------------------------------------------------------- images

	/** Hosted images: "<id>-<n>.png" of a posting, an image sent with a new posting, or nothing. */
	private Reply image(String name) {
		if (uploads.containsKey(name)) {
			Reply reply = new Reply("");
			reply.body = uploads.get(name);
			reply.type = "image/png";
			return reply;
		}
		String id = find(name, "^(\\d+)-\\d+\\.png$");
		Posting p = id == null ? null : posting(id);
		int n = p == null ? 0 : Integer.parseInt(find(name, "-(\\d+)\\."));
		return p != null && n >= 1 && n <= p.images ? png(name, 160, 120, p.title) : null;
	}

	/** A small PNG with the text on it (a plain one where no font can be had). */
	private Reply png(String key, int width, int height, String text) {
		byte[] bytes = pngCache.computeIfAbsent(key, k -> {
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(new Color(0xE0E0E0 ^ (key.hashCode() & 0x1F1F1F)));
			g.fillRect(0, 0, width, height);
			try {
				g.setColor(Color.BLACK);
				g.setFont(new Font(Font.SERIF, Font.BOLD, Math.min(20, (width - 16) * 2 / Math.max(1, text.length()))));
				g.drawString(text, 8, height / 2 + 6);
			} catch (Throwable noFont) {
				// The background alone still makes a picture.
			}
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ImageIO.write(image, "png", out);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return out.toByteArray();
		});
		Reply reply = new Reply("");
		reply.body = bytes;
		reply.type = "image/png";
		return reply;
	}

	// ---------------------------------------------------------------- accounts

	private String account(Request r) {
		return sessions.get(r.cookies.getOrDefault("session", ""));
	}

	/**
	 * LoginPage: GET / is the login form, or the account's home with a valid session cookie. A POST
	 * of the form answers by the account: "home of <email>" and a session cookie for the right
	 * password; for the account that must pass word verification a page with the verification
	 * frame until the post carries a code that page handed out; the reset message for the account
	 * marked so; otherwise the login form again.
	 */
	private Reply accounts(Request r) {
		if (!r.path.equals("/"))
			return null;
		String email = r.form.getOrDefault("inputEmailHandle", "").trim();
		if (r.method.equals("GET"))
			return account(r) != null ? new Reply(accountHome(account(r))) : new Reply(loginForm(""));
		String[] account = null;
		for (String[] a : SiteData.ACCOUNTS)
			if (a[0].equalsIgnoreCase(email) && a[1].equals(r.form.get("inputPassword")))
				account = a;
		if (account == null)
			return new Reply(loginForm("<p>Your email address or password is incorrect.</p>\n"));
		if (account[2].equals("verify") && !codes.remove(r.form.getOrDefault("recaptcha_challenge_field", "")))
			return new Reply(page("verify", "<p>Please type the words below, then paste the code here.</p>\n"
				+ frame("login") + "<form action=\"https://" + ACCOUNTS + "/\" method=\"post\">\n"
				+ "<input type=\"hidden\" name=\"step\" value=\"confirmation\">\n" + codeFields()
				+ "<input type=\"submit\" value=\"Log In\">\n</form>"));
		if (account[2].equals("reset"))
			return new Reply(page("reset", "<p>You must reset your account password. An email with a link has been sent.</p>"));
		String token = Long.toHexString(Double.doubleToLongBits(Math.random()));
		sessions.put(token, account[0]);
		Reply reply = new Reply(accountHome(email));
		// PageFetcher reads name, value, domain and path only when each ends with ";".
		reply.cookie = "session=" + token + "; domain=.craigslist.org; path=/;";
		return reply;
	}

	private static String loginForm(String note) {
		return page("log in", note + "<form action=\"https://" + ACCOUNTS + "/\" method=\"post\">\n"
			+ "<input type=\"hidden\" name=\"step\" value=\"confirmation\">\n"
			+ "Email: <input type=\"text\" name=\"inputEmailHandle\" value=\"\"><br>\n"
			+ "Password: <input type=\"password\" name=\"inputPassword\" value=\"\"><br>\n"
			+ "<input type=\"submit\" value=\"Log In\">\n</form>");
	}

	private String accountHome(String email) {
		StringBuilder html = new StringBuilder("<h3>home of ").append(email).append("</h3>\n<ul>\n");
		for (Posting p : postings)
			if (email.equalsIgnoreCase(p.replyTo) && p.metro != null)
				html.append("<li><a href=\"").append(postingUrl(p.metro, null, p)).append("\">").append(esc(p.title))
					.append("</a></li>\n");
		return page("account", html.append("</ul>").toString());
	}

	// ---------------------------------------------------------------- posting form

	/**
	 * PostFormPage, PostSelectionActivity and PostComposeActivity. GET /c/<metro>[/<area>] starts a
	 * form (the type page); every page's form posts back to /c/<metro> with the long hidden field,
	 * and what it carries moves the form on: a type, then a category (types with several), then an
	 * area (metros with sub-areas), then the compose fields (multipart) give the confirm page (or the
	 * compose page again with a field missing), then step=confirm the terms page, step=terms the
	 * verification page, step=verify with a handed-out code the end: published for a logged-in
	 * session (its cookie), else the e-mail confirmation message.
	 */
	private Reply postForm(Request r) {
		String[] path = r.path.split("/");
		if (path.length < 3 || !path[1].equals("c") || metro(path[2] + ".craigslist.org") == null
				&& metro(path[2] + ".craigslist.ca") == null)
			return null;
		String host = metro(path[2] + ".craigslist.org") != null ? path[2] + ".craigslist.org" : path[2] + ".craigslist.ca";
		if (r.method.equals("GET")) {
			PostForm form = new PostForm();
			form.token = "pf" + Long.toHexString(Double.doubleToLongBits(Math.random()));
			form.metro = host;
			form.area = path.length > 3 && subarea(host, path[3]) != null ? path[3] : null;
			forms.put(form.token, form);
			return new Reply(typePage(form, ""));
		}
		PostForm form = forms.get(r.form.getOrDefault(TOKEN, ""));
		if (form == null)
			return new Reply(page("expired", "<p>This posting form has expired. Please start again.</p>"));
		String step = r.form.getOrDefault("step", "");
		String user = account(r);
		if (step.equals("confirm"))
			return new Reply(termsPage(form));
		if (step.equals("terms"))
			return new Reply(formPage(form, "<p>To finalize your post, please type the words below and paste the"
				+ " code.</p>\n" + frame("post"), "verify", codeFields() + "<input type=\"submit\" name=\"go\" value=\"Continue\">"));
		if (step.equals("verify")) {
			if (!codes.remove(r.form.getOrDefault("recaptcha_challenge_field", "")))
				return new Reply(page("error", "<p>The word verification code was not accepted. Please post again.</p>"));
			forms.remove(form.token);
			if (user == null)
				return new Reply(page("thanks", "<p>You will receive an email shortly, with a link to publish your"
					+ " posting.</p>"));
			Posting p = publish(form, user);
			String url = postingUrl(form.metro, form.area, p);
			return new Reply(page("thanks", "<p>Thanks for posting! Your posting can be seen at <a href=\"" + url
				+ "\">" + url + "</a>.</p>"));
		}
		if (r.form.containsKey("type")) {
			String[] type = null;
			for (String[] t : SiteData.POST_TYPES)
				if (t[0].equals(r.form.get("type")))
					type = t;
			if (type == null)
				return new Reply(typePage(form, "<p>Please choose one.</p>\n"));
			form.type = type[0];
			form.category = SiteData.SECTION_CATEGORIES.containsKey(type[2]) ? null : type[2];
			return new Reply(form.category == null ? categoryPage(form, "") : nextChoice(form, user));
		}
		if (r.form.containsKey("category")) {
			if (!categories(form).contains(r.form.get("category")))
				return new Reply(categoryPage(form, "<p>Please choose one.</p>\n"));
			form.category = r.form.get("category");
			return new Reply(nextChoice(form, user));
		}
		if (r.form.containsKey("area")) {
			if (subarea(form.metro, r.form.get("area")) == null)
				return new Reply(areaPage(form, "<p>Please choose one.</p>\n"));
			form.area = r.form.get("area");
			return new Reply(composePage(form, user, ""));
		}
		if (form.category == null)
			return new Reply(typePage(form, ""));
		form.title = r.form.getOrDefault("PostingTitle", "").trim();
		form.price = r.form.getOrDefault("Ask", "").replaceAll("[^0-9]", "");
		form.location = r.form.getOrDefault("GeographicArea", "").trim();
		form.body = r.form.getOrDefault("PostingBody", "").trim();
		form.email = user != null ? user : r.form.getOrDefault("FromEMail", "").trim();
		form.privacy = r.form.getOrDefault("Privacy", "C");
		form.images.clear();
		for (int i = 1; i <= 4; i++)
			if (r.files.get("imgfile" + i) != null && r.files.get("imgfile" + i).length > 0)
				form.images.add(r.files.get("imgfile" + i));
		String missing = form.title.isEmpty() ? "posting title" : form.body.isEmpty() ? "posting description"
			: form.email.isEmpty() ? "email address"
			: user == null && !form.email.equals(r.form.getOrDefault("ConfirmEMail", "").trim()) ? "email address again" : null;
		if (missing != null)
			return new Reply(composePage(form, user, "<p>Missing: " + missing + "</p>\n"));
		return new Reply(formPage(form, "<h3>Please review and confirm your posting</h3>\n<p><b>" + esc(form.title)
			+ (form.price.isEmpty() ? "" : " - $" + form.price) + (form.location.isEmpty() ? "" : " (" + esc(form.location) + ")")
			+ "</b></p>\n<p>" + esc(form.body).replace("\n", "<br>\n") + "</p>\n<p>" + form.images.size() + " image(s)</p>\n",
			"confirm", "<input type=\"submit\" name=\"go\" value=\"Continue\">"));
	}

	private static List<String> categories(PostForm form) {
		for (String[] t : SiteData.POST_TYPES)
			if (t[0].equals(form.type))
				return SiteData.SECTION_CATEGORIES.getOrDefault(t[2], List.of(t[2]));
		return List.of();
	}

	private String nextChoice(PostForm form, String user) {
		return form.area == null && !subareas(form.metro).isEmpty() ? areaPage(form, "") : composePage(form, user, "");
	}

	/** A page whose form posts to the metro's posting address with the hidden field (and a step). */
	private static String formPage(PostForm form, String before, String step, String fields) {
		return page("posting", before + "<form action=\"/c/" + form.metro.substring(0, form.metro.indexOf('.'))
			+ "\" method=\"post\">\n<input type=\"hidden\" name=\"" + TOKEN + "\" value=\"" + form.token + "\">\n"
			+ (step != null ? "<input type=\"hidden\" name=\"step\" value=\"" + step + "\">\n" : "") + fields + "\n</form>");
	}

	/** Radio choices, as PostFormPage.getRadioOptions reads them. */
	private static String radios(String name, List<String[]> options) {
		StringBuilder html = new StringBuilder();
		for (String[] option : options)
			html.append("<input type=\"radio\" name=\"").append(name).append("\" value=\"").append(option[0])
				.append("\">").append(esc(option[1])).append("<br>\n");
		return html.append("<input type=\"submit\" name=\"go\" value=\"Continue\">").toString();
	}

	private static String typePage(PostForm form, String note) {
		List<String[]> options = new ArrayList<String[]>();
		for (String[] t : SiteData.POST_TYPES)
			options.add(new String[] {t[0], t[1]});
		return formPage(form, note + "<h4>What type of posting is this:</h4>\n", null, radios("type", options));
	}

	private static String categoryPage(PostForm form, String note) {
		List<String[]> options = new ArrayList<String[]>();
		for (String code : categories(form))
			options.add(new String[] {code, SiteData.LABELS.get(code)});
		return formPage(form, note + "<h4>Please choose a category:</h4>\n", null, radios("category", options));
	}

	private static String areaPage(PostForm form, String note) {
		List<String[]> options = new ArrayList<String[]>();
		for (String[] a : subareas(form.metro))
			options.add(new String[] {a[1], a[2]});
		return formPage(form, note + "<h4>Please choose the area nearest you:</h4>\n", null, radios("area", options));
	}

	/**
	 * The inputs PostComposeActivity looks for: title size 30, location size 4, price size 20, the
	 * e-mail pair when not logged in, the privacy radio (checked first), the description textarea,
	 * imgadd1..4 with their file inputs, the submit button.
	 */
	private static String composePage(PostForm form, String user, String note) {
		StringBuilder fields = new StringBuilder()
			.append("Posting Title: <input type=\"text\" name=\"PostingTitle\" size=\"30\" maxlength=\"70\" value=\"")
			.append(esc(form.title)).append("\"><br>\n")
			.append("Specific Location: <input type=\"text\" name=\"GeographicArea\" size=\"4\" maxlength=\"40\" value=\"")
			.append(esc(form.location)).append("\"><br>\n")
			.append("Price: $<input type=\"text\" name=\"Ask\" size=\"20\" maxlength=\"11\" value=\"")
			.append(form.price == null ? "" : form.price).append("\"><br>\n");
		if (user == null)
			fields.append("Your email: <input type=\"text\" name=\"FromEMail\" size=\"40\" maxlength=\"60\" value=\"\"><br>\n")
				.append("Type email again: <input type=\"text\" name=\"ConfirmEMail\" size=\"40\" maxlength=\"60\" value=\"\"><br>\n");
		fields.append("<input type=\"radio\" name=\"Privacy\" value=\"C\" checked> show my email address<br>\n")
			.append("<input type=\"radio\" name=\"Privacy\" value=\"A\"> hide it (replies through a reply page)<br>\n")
			.append("Posting Description:<br>\n<textarea name=\"PostingBody\" rows=\"10\" cols=\"80\">")
			.append(esc(form.body)).append("</textarea><br>\n");
		for (int i = 1; i <= 4; i++)
			fields.append("<input type=\"hidden\" name=\"imgadd").append(i).append("\" id=\"imgadd").append(i)
				.append("\" value=\"\"><input type=\"file\" name=\"imgfile").append(i).append("\"><br>\n");
		fields.append("<input type=\"submit\" name=\"go\" value=\"Continue\">");
		return formPage(form, note + "<h4>" + esc(SiteData.LABELS.get(form.category)) + " - "
			+ esc(metro(form.metro)[3]) + "</h4>\n", null, fields.toString())
			.replace("<form ", "<form enctype=\"multipart/form-data\" ");
	}

	private static String termsPage(PostForm form) {
		return formPage(form, "<h3>Terms of use</h3>\n<p>Postings must be lawful and yours to make.</p>\n"
			+ "<h4>MODIFICATIONS TO THIS AGREEMENT</h4>\n<p>These terms may change; posting again means you accept"
			+ " them as they stand then.</p>\n", "terms",
			"<input type=\"submit\" name=\"continue\" value=\"ACCEPT the terms of use\">");
	}

	/** Adds the posting to the metro's listings; a hidden address makes it answer by reply page. */
	private Posting publish(PostForm form, String user) {
		Posting p = new Posting();
		p.id = nextId.getAndIncrement();
		p.metro = form.metro;
		p.category = form.category;
		p.title = form.title;
		p.price = form.price;
		p.location = form.location.isEmpty() ? metro(form.metro)[3] : form.location;
		p.body = form.body;
		p.replyTo = user;
		p.replyPage = "A".equals(form.privacy);
		p.time = System.currentTimeMillis();
		for (byte[] image : form.images)
			uploads.put(p.id + "-" + (++p.images) + ".png", image);
		postings.add(0, p);
		return p;
	}

	// ---------------------------------------------------------------- store page

	/** AppDetailsPage: the version line of a known app's page. */
	private static Reply store(Request r) {
		if (!r.path.equals("/details") || !STORE_APP[0].equals(r.query.get("id")))
			return null;
		return new Reply(page("app details", "<dl>\n<dt>Updated:</dt><dd>December 1, 2026</dd>\n"
			+ "<dt>Current Version:</dt><dd>" + STORE_APP[1] + "</dd>\n<dt>Requires Android:</dt><dd>2.1 and up</dd>\n</dl>"));
	}

	// ---------------------------------------------------------------- helpers

	private static String page(String title, String body) {
		return "<html><head><title>" + esc(title) + "</title></head><body>\n" + body + "\n</body></html>\n";
	}

	private static String esc(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String find(String text, String pattern) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile(pattern).matcher(text);
		return m.find() ? m.group(1) : null;
	}
}
