// Stands in for the app's backend server (/AppApi/): HTTP on the loopback address port 80, HTTPS on port 443, state in memory.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {
	/** Values of net.fenbero.app.bean.UserEntity; 0 = a normal user / never applied for the activity auth. */
	public static final int USER_STATUS_NORMAL = 0, USER_STATUS_BAN = -1;
	public static final int AA_STATUS_NONE = 0, AA_STATUS_VALIDATING = -2, AA_STATUS_HAS_AUTH = 1, AA_STATUS_CANCEL = -1;
	public static final String KEYSTORE = "stubs/server.p12", PASSWORD = "stubserver";
	/** The state (JDK types only); the copy of this class in the system class loader holds the one in use. */
	public static final Map<String, Object> STATE = Api.newState();

	/** Starts the server once per JVM; later calls (from any class loader) do nothing. */
	public static void start() {
		synchronized (state()) {
			if (Boolean.getBoolean("stubserver.started")) return;
			try {
				StubServer handler = new StubServer();
				HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
				http.createContext("/", handler);
				KeyStore ks = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(KEYSTORE)) {
					ks.load(in, PASSWORD.toCharArray());
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, PASSWORD.toCharArray());
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(kmf.getKeyManagers(), null, null);
				HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
				https.setHttpsConfigurator(new HttpsConfigurator(ssl));
				https.createContext("/", handler);
				http.start();
				https.start();
				System.setProperty("stubserver.started", "true");
			} catch (Exception e) {
				throw new RuntimeException("cannot start the replacement server", e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> state() {
		try {
			return (Map<String, Object>) Class.forName(StubServer.class.getName(), true, ClassLoader.getSystemClassLoader())
					.getField("STATE").get(null);
		} catch (Exception e) {
			return STATE;
		}
	}

	/** The user holding this token (its live record), or null. */
	public static Map<String, Object> user(String token) {
		synchronized (state()) {
			return new Api(state()).byToken(token);
		}
	}

	public static void setActivityAuth(String token, int aaStatus) {
		synchronized (state()) {
			user(token).put("aa_status", aaStatus);
		}
	}

	public static void setUserStatus(String token, int userStatus) {
		synchronized (state()) {
			user(token).put("user_status", userStatus);
		}
	}

	/** Makes the server hold a newer app version, offered to clients with an older one. */
	@SuppressWarnings("unchecked")
	public static void offerVersion(String version, boolean force, String newFeature) {
		synchronized (state()) {
			Map<String, Object> v = (Map<String, Object>) state().get("version");
			v.put("ver", version);
			v.put("force", force);
			v.put("feature", newFeature);
			v.put("url", Api.HOST + "/download/app-" + version + ".apk");
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			int at = path.indexOf("/AppApi/");
			byte[] out;
			String type = "application/json; charset=utf-8";
			int code = 200;
			Map<String, Object> st = state();
			if (at >= 0) {
				Map<String, String> p = new HashMap<String, String>();
				Map<String, byte[]> files = new HashMap<String, byte[]>();
				form(ex.getRequestURI().getRawQuery(), p);
				byte[] body = ex.getRequestBody().readAllBytes();
				String ct = ex.getRequestHeaders().getFirst("Content-Type");
				if (ct != null && ct.startsWith("multipart/")) multipart(body, ct, p, files);
				else form(new String(body, StandardCharsets.UTF_8), p);
				Map<String, Object> res;
				synchronized (st) {
					if (!(ex instanceof HttpsExchange)) ((List<String>) st.get("cleartext")).add(path);
					res = new Api(st).call(path.substring(at + 8), p, files);
				}
				StringBuilder sb = new StringBuilder();
				json(res, sb);
				out = sb.toString().getBytes(StandardCharsets.UTF_8);
			} else {
				synchronized (st) {
					out = ((Map<String, byte[]>) st.get("files")).get(path);
				}
				type = URLConnection.guessContentTypeFromName(path);
				if (out == null) {
					out = new byte[0];
					code = 404;
				}
			}
			ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
			ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
			ex.getResponseBody().write(out);
		} finally {
			ex.close();
		}
	}

	static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int eq = kv.indexOf('=');
			String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	static void multipart(byte[] b, String ct, Map<String, String> p, Map<String, byte[]> files) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
		if (!bm.find()) return;
		byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(b, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			int next = indexOf(b, delim, start);
			int headEnd = indexOf(b, crlf2, start);
			if (next < 0 || headEnd < 0 || headEnd > next) break;
			String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(b, headEnd + 4, Math.max(headEnd + 4, next - 2));
			String name = attr(head, "name"), filename = attr(head, "filename");
			if (name != null && filename != null) files.put(name, content);
			else if (name != null) p.put(name, new String(content, StandardCharsets.UTF_8));
			pos = next;
		}
	}

	static String attr(String head, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	static int indexOf(byte[] b, byte[] pat, int from) {
		outer:
		for (int i = from; i <= b.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++) {
				if (b[i + j] != pat[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	static void json(Object v, StringBuilder sb) {
		if (v instanceof Map) {
			String sep = "{";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				sb.append(sep);
				sep = ",";
				json(e.getKey().toString(), sb);
				sb.append(':');
				json(e.getValue(), sb);
			}
			sb.append(sep.equals("{") ? "{}" : "}");
		} else if (v instanceof List) {
			String sep = "[";
			for (Object o : (List<?>) v) {
				sb.append(sep);
				sep = ",";
				json(o, sb);
			}
			sb.append(sep.equals("[") ? "[]" : "]");
		} else if (v instanceof String) {
			sb.append('"');
			for (char c : ((String) v).toCharArray()) {
				if (c == '"' || c == '\\') sb.append('\\').append(c);
				else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
			sb.append('"');
		} else {
			sb.append(v);
		}
	}
}
