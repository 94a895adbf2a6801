package com.dianping.t.server;

import com.dianping.archive.Archiver;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Config: configgn.bin answers the config of the city "cityid" as JSON text (an archived string):
 * the base of data/config.json with that city's overrides, then the changes kept in the state
 * "config" (a JSONObject), and the city id; an update "url" given as a path is made one on this server.
 */
public class ConfigRoutes {
	public static void register(final Server server) {
		server.route("configgn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				int cityId = call.requireInt("cityid");
				JSONObject data = new JSONObject(Server.data("config.json"));
				JSONObject config = data.getJSONObject("base");
				JSONObject city = data.getJSONObject("cities").optJSONObject(String.valueOf(cityId));
				if (city != null) {
					for (Iterator<String> i = city.keys(); i.hasNext();) {
						String k = i.next();
						config.put(k, city.get(k));
					}
				}
				JSONObject changed = server.state("config", new JSONObject());
				for (Iterator<String> i = changed.keys(); i.hasNext();) {
					String k = i.next();
					config.put(k, changed.get(k));
				}
				if (config.optString("url").startsWith("/"))
					config.put("url", "http://" + call.headers.get("host") + config.getString("url"));
				config.put("cityid", cityId);
				return Archiver.toBytes(config.toString());
			}
		});
	}
}
