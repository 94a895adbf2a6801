package com.dianping.t.server;

import com.dianping.archive.Archiver;
import com.dianping.archive.DPObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the app's servers (its "*.bin" API, "*.pay" and plain HTTP/image hosts) on
 * 127.0.0.1. It routes on the path's last segment whatever the host, and answers with archives
 * (com.dianping.archive) computed from the request, the data files in data/ and the state it keeps
 * while it runs. An error answer is HTTP 400 with a SimpleMsg object; a request whose token is
 * dismissed gets 401 with one. It hands out the device id in the "pragma-dpid" header.
 */
public class Server {

	/** Answers one call with a DPObject, DPObject[] (any archivable value), a String or byte[]. */
	public interface Route {
		Object answer(Call call) throws Exception;
	}

	/** An error answer, shown by the app's failure path. */
	public static class Fail extends RuntimeException {
		final int status;
		final String title;
		final int flag;

		public Fail(String title, String content) {
			this(400, title, content);
		}

		public Fail(int status, String title, String content) {
			this(status, title, content, 0);
		}

		/** With the SimpleMsg's Flag, which tells the screen which case it is. */
		public Fail(int status, String title, String content, int flag) {
			super(content);
			this.status = status;
			this.title = title;
			this.flag = flag;
		}
	}

	private final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();
	private final Map<String, Object> state = new ConcurrentHashMap<String, Object>();
	private final Set<String> dismissedTokens = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
	private final AtomicInteger dpids = new AtomicInteger();
	private HttpServer http;
	private ExecutorService executor;

	/** A server with every area's routes. */
	public Server() {
		DeviceRoutes.register(this);
		CityRoutes.register(this);
		ConfigRoutes.register(this);
		UserRoutes.register(this);
		AccountRoutes.register(this);
		HomeRoutes.register(this);
		DealRoutes.register(this);
		DetailRoutes.register(this);
		MovieRoutes.register(this);
		SettingsRoutes.register(this);
		RemindRoutes.register(this);
		ServiceRoutes.register(this);
		OrderRoutes.register(this);
		BuyRoutes.register(this);
		ListRoutes.register(this);
	}

	/** Routes calls whose path ends in name (e.g. "citygn.bin"), or, for "*.jpg", in that extension. */
	public void route(String name, Route route) {
		routes.put(name, route);
	}

	/** The state kept under key, created from initial on first use. */
	@SuppressWarnings("unchecked")
	public <T> T state(String key, T initial) {
		Object old = state.get(key);
		if (old == null) {
			old = initial;
			Object raced = ((ConcurrentHashMap<String, Object>) state).putIfAbsent(key, initial);
			if (raced != null)
				old = raced;
		}
		return (T) old;
	}

	/** From now on, requests carrying this token are answered 401 (token dismissed). */
	public void dismissToken(String token) {
		dismissedTokens.add(token);
	}

	/** How many calls reached the named route. */
	public int calls(String name) {
		int n = 0;
		synchronized (calls) {
			for (Call c : calls) {
				if (c.name.equals(name))
					n++;
			}
		}
		return n;
	}

	/** Starts on 127.0.0.1 at port (0 = any free one); returns the port. */
	public int start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool();
		http.setExecutor(executor);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				Server.this.handle(ex);
			}
		});
		http.start();
		return port();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
		http = null;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The switch domain that points the app here. */
	public String domain() {
		return "http://127.0.0.1:" + port() + "/";
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		byte[] out;
		try {
			String path = ex.getRequestURI().getRawPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			Map<String, String> params = new HashMap<String, String>();
			parseForm(ex.getRequestURI().getRawQuery(), params);
			String body = new String(readAll(ex.getRequestBody()), "UTF-8");
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded"))
				parseForm(body, params);
			Map<String, String> headers = new HashMap<String, String>();
			for (String h : ex.getRequestHeaders().keySet())
				headers.put(h.toLowerCase(), ex.getRequestHeaders().getFirst(h));
			String dpid = headers.get("pragma-dpid");
			ex.getResponseHeaders().set("pragma-dpid", dpid != null ? dpid : "dpid" + dpids.incrementAndGet());
			Call call = new Call(ex.getRequestMethod(), name, params, headers, body);
			calls.add(call);
			if (params.get("token") != null && dismissedTokens.contains(params.get("token")))
				throw new Fail(401, "提示", "你的账户异常，请重新登录");
			Route route = routes.get(name);
			if (route == null && name.lastIndexOf('.') >= 0)
				route = routes.get("*" + name.substring(name.lastIndexOf('.')));
			if (route == null)
				throw new Fail(404, "错误", "没有这个接口: " + name);
			Object answer = route.answer(call);
			out = answer instanceof byte[] ? (byte[]) answer
					: answer instanceof String ? ((String) answer).getBytes("UTF-8") : Archiver.toBytes(answer);
		} catch (Fail f) {
			status = f.status;
			out = Archiver.toBytes(simpleMsg(f.title, f.getMessage()).edit().putInt("Flag", f.flag).generate());
		} catch (Exception e) {
			status = 500;
			out = Archiver.toBytes(simpleMsg("错误", String.valueOf(e)));
		}
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static void parseForm(String s, Map<String, String> into) throws UnsupportedEncodingException {
		if (s == null || s.length() == 0)
			return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0)
				into.put(URLDecoder.decode(pair, "UTF-8"), "");
			else
				into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			bytes.write(buf, 0, n);
		in.close();
		return bytes.toByteArray();
	}

	public static DPObject simpleMsg(String title, String content) {
		return new DPObject("SimpleMsg").edit().putString("Title", title).putString("Content", content).putInt("Flag", 0).generate();
	}

	/** The answer that says a change was made. */
	public static DPObject successMsg(String content) {
		return new DPObject("SuccessMsg").edit().putString("Content", content).generate();
	}

	/**
	 * A data file's text: from the class path (data/ beside this class), else from
	 * stubs/server/com/dianping/t/server/data/ under the working directory (the project).
	 */
	public static String data(String file) throws IOException {
		InputStream in = Server.class.getResourceAsStream("data/" + file);
		if (in == null)
			in = new FileInputStream(new File("stubs/server/com/dianping/t/server/data", file));
		return new String(readAll(in), "UTF-8");
	}

	/** The objects of a data file holding a JSON array, each made a DPObject of the class. */
	public static DPObject[] dataObjects(String file, String className) throws IOException, JSONException {
		JSONArray a = new JSONArray(data(file));
		DPObject[] objects = new DPObject[a.length()];
		for (int i = 0; i < objects.length; i++)
			objects[i] = toDPObject(a.getJSONObject(i), className);
		return objects;
	}

	/**
	 * A JSON object as a DPObject of its "_class" (else of className). Numbers become int, long or
	 * double; arrays hold objects, strings or ints.
	 */
	public static DPObject toDPObject(JSONObject json, String className) throws JSONException {
		DPObject.Editor e = new DPObject(json.optString("_class", className)).edit();
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String k = keys.next();
			Object v = json.get(k);
			if (k.equals("_class"))
				continue;
			if (v instanceof String)
				e.putString(k, (String) v);
			else if (v instanceof Boolean)
				e.putBoolean(k, (Boolean) v);
			else if (v instanceof Integer)
				e.putInt(k, (Integer) v);
			else if (v instanceof Long)
				e.putLong(k, (Long) v);
			else if (v instanceof Number)
				e.putDouble(k, ((Number) v).doubleValue());
			else if (v instanceof JSONObject)
				e.putObject(k, toDPObject((JSONObject) v, k));
			else if (v instanceof JSONArray)
				putArray(e, k, (JSONArray) v);
		}
		return e.generate();
	}

	private static void putArray(DPObject.Editor e, String k, JSONArray a) throws JSONException {
		if (a.length() > 0 && a.get(0) instanceof String) {
			String[] s = new String[a.length()];
			for (int i = 0; i < s.length; i++)
				s[i] = a.getString(i);
			e.putStringArray(k, s);
		} else if (a.length() > 0 && a.get(0) instanceof Integer) {
			int[] n = new int[a.length()];
			for (int i = 0; i < n.length; i++)
				n[i] = a.getInt(i);
			e.putIntArray(k, n);
		} else {
			DPObject[] o = new DPObject[a.length()];
			for (int i = 0; i < o.length; i++)
				o[i] = toDPObject(a.getJSONObject(i), k);
			e.putArray(k, o);
		}
	}

	/** Runs the stand-in alone: {@code main [port]} (default 8080). */
	public static void main(String[] args) throws IOException {
		Server server = new Server();
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("server stand-in at " + server.domain());
	}
}
