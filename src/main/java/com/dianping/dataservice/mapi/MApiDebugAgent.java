package com.dianping.dataservice.mapi;

/**
 * Debug endpoints. When a switch domain (e.g. "http://127.0.0.1:8080/") is set, it replaces the
 * scheme, host and port of every API, HTTP and image URL; the pay domain does so for "*.pay" paths.
 */
public class MApiDebugAgent {
	private volatile String switchDomain, payDomain, pushHost, pushServerIP;

	public String switchDomain() {
		return switchDomain;
	}

	public void setSwitchDomain(String domain) {
		switchDomain = domain;
	}

	public void setPayDomain(String domain) {
		payDomain = domain;
	}

	public String pushHost() {
		return pushHost;
	}

	public void setPushHost(String host) {
		pushHost = host;
	}

	public String pushServerIP() {
		return pushServerIP;
	}

	public void setPushServerIP(String ip) {
		pushServerIP = ip;
	}

	/** The URL to call for the given one. */
	public String switchUrl(String url) {
		int p = url.indexOf("://");
		if (p < 0)
			return url;
		for (p += 3; p < url.length() && "/?#".indexOf(url.charAt(p)) < 0; p++)
			;
		String rest = url.substring(p);
		String domain = payDomain != null && payDomain.length() > 0 && rest.split("[?#]", 2)[0].endsWith(".pay") ? payDomain : switchDomain;
		if (domain == null || domain.length() == 0)
			return url;
		return domain.replaceAll("/+$", "") + (rest.startsWith("/") ? rest : "/" + rest);
	}
}
