// 应用后端的替身：127.0.0.1 上的 HTTP 服务，验签、解析表单与文件上传、分发接口与页面；测试与 main 从这里启动
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StandInServer {
	private final Store store = new Store();
	private final Map<String, Call> calls = new HashMap<>();
	private final HttpServer http;
	private final ExecutorService pool = Executors.newFixedThreadPool(4);
	private final String base;

	private StandInServer(int port) throws IOException {
		AccountCalls.register(calls);
		ActivationCalls.register(calls);
		MoneyCalls.register(calls);
		BorrowCalls.register(calls);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
	}

	/** 在 127.0.0.1 的 port 端口启动，0 为任一空闲端口 */
	public static StandInServer start(int port) throws IOException {
		return new StandInServer(port);
	}

	/** 接口地址，如 http://127.0.0.1:8080/api/ */
	public String baseUrl() {
		return base;
	}

	/** 最后一次发到该手机号的短信验证码，没有时为 null */
	public String smsCode(String mobile) {
		synchronized (store) {
			return store.lastCode.get(mobile);
		}
	}

	/** 最新版本号与是否强制升级（type "1" 强制） */
	public void setNewestVersion(String version, String type) {
		synchronized (store) {
			store.newestVersion = version;
			store.versionType = type;
		}
	}

	/** 此后登录成功的回复附带的提示（message） */
	public void setLoginNotice(String message) {
		synchronized (store) {
			store.loginNotice = message;
		}
	}

	/** 支付网关的替身只会回答未支付：只有测试自己调用这里才把充值单置为已支付并入账 */
	public boolean payOrder(String orderNo) {
		synchronized (store) {
			return MoneyCalls.pay(store, orderNo);
		}
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(s.baseUrl());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (!path.startsWith("/api/")) {
				send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String name = path.substring(5);
			byte[] body = readAll(ex.getRequestBody());
			if (ex.getRequestMethod().equals("POST") && calls.containsKey(name)) {
				JSONObject reply = call(name, ex.getRequestHeaders().getFirst("Content-Type"), body);
				send(ex, 200, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
				return;
			}
			Object[] page;
			synchronized (store) {
				page = Pages.get(store, base, name, query(ex.getRequestURI().getRawQuery()));
			}
			if (page == null)
				send(ex, 404, "text/plain; charset=UTF-8", ("no such page: " + name).getBytes(StandardCharsets.UTF_8));
			else
				send(ex, 200, (String) page[0], (byte[]) page[1]);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject call(String name, String contentType, byte[] body) throws Exception {
		Map<String, String> params = new LinkedHashMap<>();
		Map<String, byte[]> files = new LinkedHashMap<>();
		if (name.startsWith("upload/")) {
			multipart(contentType, body, params, files);
		} else {
			params = query(new String(body, StandardCharsets.UTF_8));
			String sign = params.remove("sign");
			if (sign == null || !sign.equals(sign(params)))
				return Req.fail("签名错误");
		}
		synchronized (store) {
			try {
				return calls.get(name).run(new Req(store, base, params, files));
			} catch (Refuse e) {
				return Req.fail(e.getMessage());
			}
		}
	}

	/** 与应用相同的签名：键按不区分大小写排序，键值依次拼接，MD5 小写十六进制；拼接为空时为 "" */
	static String sign(Map<String, String> params) throws Exception {
		String[] keys = params.keySet().toArray(new String[0]);
		Arrays.sort(keys, String.CASE_INSENSITIVE_ORDER);
		StringBuilder sb = new StringBuilder();
		for (String k : keys)
			sb.append(k).append(params.get(k));
		if (sb.length() == 0)
			return "";
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	/** application/x-www-form-urlencoded（UTF-8） */
	private static Map<String, String> query(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s == null || s.isEmpty())
			return m;
		for (String pair : s.split("&")) {
			if (pair.isEmpty())
				continue;
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	/** multipart/form-data：带 filename（或非文本类型）的部分是文件，其余是字段 */
	private static void multipart(String contentType, byte[] body, Map<String, String> params, Map<String, byte[]> files) {
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0)
			throw new Refuse("上传格式错误");
		String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			int next = indexOf(body, delim, start);
			if (next < 0)
				break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd > 0 && headEnd < next) {
				String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				int end = next - 2 >= headEnd + 4 ? next - 2 : next;
				byte[] data = Arrays.copyOfRange(body, headEnd + 4, end);
				String name = attr(head, "name");
				String type = head.toLowerCase().contains("content-type:") ? head.toLowerCase().split("content-type:")[1].trim().split("\\s")[0] : "";
				if (name != null) {
					if (attr(head, "filename") != null || !(type.isEmpty() || type.startsWith("text/")))
						files.put(files.containsKey(name) ? name + files.size() : name, data);
					else
						params.put(name, new String(data, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static String attr(String head, String key) {
		for (String piece : head.split("[;\r\n]")) {
			String t = piece.trim();
			if (t.startsWith(key + "="))
				return t.substring(key.length() + 1).replace("\"", "");
		}
		return null;
	}

	private static int indexOf(byte[] a, byte[] p, int from) {
		outer: for (int i = from; i <= a.length - p.length; i++) {
			for (int j = 0; j < p.length; j++)
				if (a[i + j] != p[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}
}
