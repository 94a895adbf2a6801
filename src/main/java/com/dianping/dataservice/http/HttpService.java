package com.dianping.dataservice.http;

import com.dianping.dataservice.DataService;
import com.dianping.dataservice.mapi.MApiDebugAgent;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Plain HTTP: the answer's result is the body as a byte[]; a status other than 2xx fails. The
 * debug agent's switch domain replaces the scheme, host and port of every URL.
 */
public class HttpService extends DataService<HttpRequest, HttpResponse> {
	private final MApiDebugAgent debugAgent;

	public HttpService(MApiDebugAgent debugAgent) {
		this.debugAgent = debugAgent;
	}

	@Override
	public HttpResponse execSync(HttpRequest req) {
		BasicHttpResponse resp = exchange(debugAgent.switchUrl(req.url()), req.method(), req.input(), req.headers());
		if (resp.error() == null && resp.statusCode() / 100 != 2)
			return new BasicHttpResponse(resp.statusCode(), resp.headers(), resp.result(), "HTTP " + resp.statusCode());
		return resp;
	}

	/**
	 * One HTTP exchange. The answer holds the status, headers and body (byte[]) of any HTTP answer;
	 * when none arrives its status is 0 and its error the exception.
	 */
	public static BasicHttpResponse exchange(String url, String method, InputStream body, List<NameValuePair> headers) {
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(15000);
			c.setReadTimeout(30000);
			c.setRequestMethod(method);
			if (headers != null) {
				for (NameValuePair h : headers)
					c.addRequestProperty(h.getName(), h.getValue());
			}
			if (body != null) {
				c.setDoOutput(true);
				// bodies are kept for a retry of the same request
				if (body.markSupported())
					body.mark(Integer.MAX_VALUE);
				OutputStream out = c.getOutputStream();
				copy(body, out);
				out.close();
				if (body.markSupported())
					body.reset();
			}
			int status = c.getResponseCode();
			InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			if (in != null) {
				copy(in, data);
				in.close();
			}
			List<NameValuePair> answerHeaders = new ArrayList<NameValuePair>();
			for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
				if (e.getKey() == null)
					continue;
				for (String v : e.getValue())
					answerHeaders.add(new BasicNameValuePair(e.getKey(), v));
			}
			return new BasicHttpResponse(status, answerHeaders, data.toByteArray(), null);
		} catch (IOException e) {
			return new BasicHttpResponse(0, null, null, e);
		} finally {
			if (c != null)
				c.disconnect();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
	}
}
