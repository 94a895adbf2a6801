package com.dianping.t.server;

import java.util.Map;

/**
 * One request to the server stand-in: its route name (the path's last segment), its parameters
 * (query and form body together) and headers.
 */
public class Call {
	public final String method;
	public final String name;
	public final Map<String, String> params;
	/** Header names in lower case. */
	public final Map<String, String> headers;
	/** The body as text (a form body is also in params). */
	public final String body;

	public Call(String method, String name, Map<String, String> params, Map<String, String> headers, String body) {
		this.method = method;
		this.name = name;
		this.params = params;
		this.headers = headers;
		this.body = body;
	}

	/** The parameter, or null. */
	public String param(String key) {
		return params.get(key);
	}

	/** The parameter; a missing or empty one is an error answer. */
	public String require(String key) {
		String v = params.get(key);
		if (v == null || v.length() == 0)
			throw new Server.Fail("参数错误", "缺少参数 " + key);
		return v;
	}

	/** The integer parameter, or def when it is missing; one that is no number is an error answer. */
	public int intParam(String key, int def) {
		String v = params.get(key);
		if (v == null || v.length() == 0)
			return def;
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			throw new Server.Fail("参数错误", "参数 " + key + " 不是数字: " + v);
		}
	}

	/** The integer parameter; a missing one, or one that is no number, is an error answer. */
	public int requireInt(String key) {
		require(key);
		return intParam(key, 0);
	}

	@Override
	public String toString() {
		return method + " " + name + " " + params;
	}
}
