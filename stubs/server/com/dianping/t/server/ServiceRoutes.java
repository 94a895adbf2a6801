package com.dianping.t.server;

import com.dianping.archive.DPObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Background services, with data/services.json:
 * updatemipush.bin binds a Xiaomi push registration id to the token (state "mipush": regid to token);
 * pushmsg.bin answers the PushMsg objects for everyone and the token's user whose ID is above "since"
 * (state "pushMessages", from the data, so a test can add one);
 * "json" (the geolocation path) answers the position of the known cells and Wi-Fi posted;
 * locate.bin answers the most accurate posted coordinate with the city nearest to it;
 * rgc.bin answers the address of the place nearest to lat/lng;
 * "*.apk" answers a file built for its name (a zip, cut short when the data lists it as broken),
 * from the Range header's offset on; utm.js keeps the posted report (state "reports").
 */
public class ServiceRoutes {
	public static void register(final Server server) {
		server.route("updatemipush.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				String regid = call.require("regid"), token = call.param("token");
				if (token != null && token.length() > 0)
					UserRoutes.user(server, token);
				server.state("mipush", new ConcurrentHashMap<String, String>()).put(regid, token == null ? "" : token);
				return Server.successMsg("ok");
			}
		});
		server.route("pushmsg.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				String token = call.param("token");
				int user = token == null || token.length() == 0 ? 0 : UserRoutes.user(server, token).getInt("UserID");
				int since = call.intParam("since", 0);
				List<DPObject> out = new ArrayList<DPObject>();
				for (JSONObject m : messages(server)) {
					if (m.getInt("ID") > since && (m.optInt("UserID") == 0 || m.optInt("UserID") == user)) {
						JSONObject copy = new JSONObject(m.toString());
						copy.remove("UserID");
						out.add(Server.toDPObject(copy, "PushMsg"));
					}
				}
				return out.toArray(new DPObject[out.size()]);
			}
		});
		server.route("json", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				JSONObject req = new JSONObject(call.body), data = data();
				List<JSONObject> found = new ArrayList<JSONObject>();
				JSONArray cells = req.optJSONArray("cell_towers"), wifis = req.optJSONArray("wifi_towers");
				for (int i = 0; cells != null && i < cells.length(); i++) {
					JSONObject c = cells.getJSONObject(i);
					JSONObject known = find(data.getJSONArray("cells"), c.optInt("mobile_country_code") + "," + c.optInt("mobile_network_code")
							+ "," + c.optInt("location_area_code") + "," + c.optInt("cell_id"), "mcc,mnc,lac,cid");
					if (known != null)
						found.add(known);
				}
				for (int i = 0; wifis != null && i < wifis.length(); i++) {
					JSONObject known = find(data.getJSONArray("wifis"), wifis.getJSONObject(i).optString("mac_address"), "mac");
					if (known != null)
						found.add(known);
				}
				if (found.isEmpty())
					return "{}";
				double lat = 0, lng = 0;
				int accuracy = Integer.MAX_VALUE;
				for (JSONObject f : found) {
					lat += f.getDouble("Lat") / found.size();
					lng += f.getDouble("Lng") / found.size();
					accuracy = Math.min(accuracy, f.getInt("Accuracy"));
				}
				return new JSONObject().put("location", new JSONObject().put("latitude", lat).put("longitude", lng).put("accuracy", accuracy)).toString();
			}
		});
		server.route("locate.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				String best = null, source = null;
				for (String s : new String[] { "gps", "network", "wifi", "cell" }) {
					String c = call.param("coord_" + s);
					if (c != null && (best == null || accuracy(c) < accuracy(best))) {
						best = c;
						source = s;
					}
				}
				if (best == null)
					throw new Server.Fail("提示", "无法定位");
				String[] ll = best.split("@")[0].split(",");
				double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
				JSONObject center = nearest(data().getJSONArray("cityCenters"), lat, lng);
				DPObject city = null;
				for (DPObject c : Server.dataObjects("cities.json", "City")) {
					if (c.getInt("ID") == center.getInt("City"))
						city = c;
				}
				DPObject location = new DPObject("Location").edit().putDouble("Lat", lat).putDouble("Lng", lng).putDouble("OffsetLat", lat)
						.putDouble("OffsetLng", lng).putInt("Accuracy", accuracy(best)).putString("Source", source).putObject("City", city).generate();
				return new DPObject("LocateResult").edit().putArray("Locations", new DPObject[] { location })
						.putString("UUID", UUID.randomUUID().toString()).generate();
			}
		});
		server.route("rgc.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				double lat, lng;
				try {
					lat = Double.parseDouble(call.require("lat"));
					lng = Double.parseDouble(call.require("lng"));
				} catch (NumberFormatException e) {
					throw new Server.Fail("参数错误", "坐标不是数字");
				}
				return new DPObject("Address").edit().putString("Address", nearest(data().getJSONArray("places"), lat, lng).getString("Address")).generate();
			}
		});
		server.route("*.apk", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ZipOutputStream zip = new ZipOutputStream(bytes);
				// Each entry holds only the plain text of the requested name and the entry name,
				// unlike an Android package, whose manifest is binary XML and whose classes.dex is
				// a Dalvik executable.
				for (String entry : new String[] { "AndroidManifest.xml", "classes.dex" }) {
					zip.putNextEntry(new ZipEntry(entry));
					zip.write((call.name + " " + entry).getBytes("UTF-8"));
					zip.closeEntry();
				}
				zip.close();
				byte[] file = bytes.toByteArray();
				if (data().getJSONArray("brokenFiles").toString().contains("\"" + call.name + "\""))
					file = Arrays.copyOf(file, file.length / 2);
				String range = call.headers.get("range");
				// Only the start offset of the Range header is read, so a bounded range such as
				// bytes=10-19 still answers from byte 10 to the end of the file, whereas an HTTP
				// server stops at the last byte the range names.
				int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
				return Arrays.copyOfRange(file, Math.min(from, file.length), file.length);
			}
		});
		server.route("utm.js", new Server.Route() {
			@Override
			public Object answer(Call call) {
				server.state("reports", new CopyOnWriteArrayList<String>()).add(call.body);
				return "";
			}
		});
	}

	/** The push messages (JSON objects with ID, UserID (0: everyone), Title, Content, Url, Feed). */
	public static synchronized List<JSONObject> messages(Server server) throws Exception {
		List<JSONObject> list = server.state("pushMessages", new CopyOnWriteArrayList<JSONObject>());
		if (list.isEmpty()) {
			JSONArray a = data().getJSONArray("pushMessages");
			for (int i = 0; i < a.length(); i++)
				list.add(a.getJSONObject(i));
		}
		return list;
	}

	/** The registration ids bound so far, each to its token ("" when none). */
	public static Map<String, String> miPushBindings(Server server) {
		return Collections.unmodifiableMap(server.state("mipush", new ConcurrentHashMap<String, String>()));
	}

	private static JSONObject data() throws Exception {
		return new JSONObject(Server.data("services.json"));
	}

	private static JSONObject find(JSONArray table, String key, String fields) throws Exception {
		for (int i = 0; i < table.length(); i++) {
			JSONObject row = table.getJSONObject(i);
			StringBuilder k = new StringBuilder();
			for (String f : fields.split(","))
				k.append(k.length() > 0 ? "," : "").append(row.get(f));
			if (k.toString().equalsIgnoreCase(key))
				return row;
		}
		return null;
	}

	private static JSONObject nearest(JSONArray table, double lat, double lng) throws Exception {
		JSONObject best = null;
		double min = Double.MAX_VALUE;
		for (int i = 0; i < table.length(); i++) {
			JSONObject row = table.getJSONObject(i);
			double d = Math.pow(row.getDouble("Lat") - lat, 2) + Math.pow((row.getDouble("Lng") - lng) * Math.cos(Math.toRadians(lat)), 2);
			if (d < min) {
				min = d;
				best = row;
			}
		}
		return best;
	}

	/** The accuracy of a posted coordinate "lat,lng@accuracy,timeOffset". */
	private static int accuracy(String coord) {
		try {
			return Integer.parseInt(coord.split("@")[1].split(",")[0]);
		} catch (RuntimeException e) {
			throw new Server.Fail("参数错误", "坐标格式错误: " + coord);
		}
	}
}
