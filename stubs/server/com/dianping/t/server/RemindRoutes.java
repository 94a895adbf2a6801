package com.dianping.t.server;

import com.dianping.archive.DPObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Favourites and new-deal reminders, kept per user while the server runs (first from
 * data/settings.json): favoritedeallistgn.bin pages the user's favourite deals, newest first;
 * delfavoritedealgn.bin removes deals ("groupid" = one id or "id1,id2"; Flag 1 when one was no
 * favourite). remindgn.bin pages a deal's shops with IsRemind, updateremindgn.bin sets which of them
 * remind (Flag = the deal's new remind status: 3 several shops, 4 reminded, 2 not);
 * remindconfiggn.bin answers the channel, time and per-city shop counts, updateremindconfiggn.bin
 * changes channel and time (SMS needs a bound phone); remindbycitygn.bin pages one city's reminded
 * shops, delremindbyshopgn.bin removes shops.
 */
public class RemindRoutes {
	public static void register(final Server server) {
		server.route("favoritedeallistgn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				List<JSONObject> deals = new ArrayList<JSONObject>();
				for (int id : favorites(server, user(server, call)))
					deals.add(DealRoutes.deal(server, id));
				return DealRoutes.page(Arrays.asList(DealRoutes.toDeals(deals)), call.intParam("start", 0)).generate();
			}
		});
		server.route("delfavoritedealgn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				List<Integer> favorites = favorites(server, user(server, call));
				boolean all = true;
				for (int id : ids(call, "groupid"))
					all &= favorites.remove((Integer) id);
				return new DPObject("SuccessMsg").edit().putInt("Flag", all ? 0 : 1).putString("Content", all ? "已取消收藏" : "该团购不在收藏中").generate();
			}
		});
		server.route("remindgn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				int user = user(server, call);
				JSONObject deal = DealRoutes.deal(server, call.requireInt("groupid"));
				List<DPObject> list = new ArrayList<DPObject>();
				for (String shop : deal.getString("ShopIDs").split(",")) {
					int id = Integer.parseInt(shop.trim());
					list.add(new DPObject("Remind").edit().putInt("ShopGroupID", id).putString("ShopGroupName", shopName(server, id))
							.putBoolean("IsRemind", remind(server, user, id) != null).generate());
				}
				return DealRoutes.page(list, call.intParam("start", 0)).generate();
			}
		});
		server.route("updateremindgn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				int user = user(server, call), city = call.requireInt("cityid");
				JSONObject deal = DealRoutes.deal(server, call.requireInt("groupid"));
				List<Integer> chosen = call.param("shopids") == null || call.param("shopids").length() == 0 ? new ArrayList<Integer>() : ids(call, "shopids");
				List<JSONObject> reminds = reminds(server, user);
				String[] shops = deal.getString("ShopIDs").split(",");
				for (String shop : shops) {
					int id = Integer.parseInt(shop.trim());
					JSONObject r = remind(server, user, id);
					if (r != null && !chosen.remove((Integer) id))
						reminds.remove(r);
					else if (r == null && chosen.remove((Integer) id))
						reminds.add(new JSONObject().put("ShopGroupID", id).put("DealID", deal.getInt("ID")).put("CityID", city).put("AddDate", System.currentTimeMillis()));
				}
				if (!chosen.isEmpty())
					throw new Server.Fail("提示", "商户 " + chosen.get(0) + " 不属于这个团购");
				return new DPObject("SuccessMsg").edit().putInt("Flag", remindStatus(server, user, deal)).putString("Content", "已成功设置开团提醒").generate();
			}
		});
		server.route("remindconfiggn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				int user = user(server, call);
				Map<Integer, Integer> counts = new TreeMap<Integer, Integer>();
				for (JSONObject r : reminds(server, user))
					counts.put(r.getInt("CityID"), counts.containsKey(r.getInt("CityID")) ? counts.get(r.getInt("CityID")) + 1 : 1);
				List<DPObject> cities = new ArrayList<DPObject>();
				for (Map.Entry<Integer, Integer> e : counts.entrySet())
					cities.add(new DPObject("Pair").edit().putString("ID", String.valueOf(e.getKey())).putString("Name", cityName(e.getKey())).putInt("Type", e.getValue()).generate());
				int[] config = config(server, user);
				return new DPObject("RemindConfig").edit().putInt("RemindType", config[0]).putInt("RemindTime", config[1])
						.putArray("RemindCities", cities.toArray(new DPObject[0])).generate();
			}
		});
		server.route("updateremindconfiggn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				JSONObject u = UserRoutes.user(server, call.require("token"));
				int type = call.requireInt("type"), time = call.intParam("time", 0);
				if (type < 1 || type > 3 || time < 0 || time > 2)
					throw new Server.Fail("参数错误", "提醒方式或时间不对");
				if (type != 2 && u.optString("Phone").length() == 0)
					throw new Server.Fail("提示", "短信提醒需要先绑定手机");
				int[] config = config(server, u.getInt("UserID"));
				config[0] = type;
				if (time > 0)
					config[1] = time;
				return Server.successMsg("提醒设置已保存");
			}
		});
		server.route("remindbycitygn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				int user = user(server, call), city = call.requireInt("cityid");
				List<DPObject> list = new ArrayList<DPObject>();
				for (JSONObject r : reminds(server, user)) {
					if (r.getInt("CityID") == city)
						list.add(new DPObject("Remind").edit().putInt("ShopGroupID", r.getInt("ShopGroupID")).putString("ShopGroupName", shopName(server, r.getInt("ShopGroupID")))
								.putTime("AddDate", r.getLong("AddDate")).generate());
				}
				return DealRoutes.page(list, call.intParam("start", 0)).generate();
			}
		});
		server.route("delremindbyshopgn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				int user = user(server, call), n = 0;
				for (int id : ids(call, "shopids")) {
					JSONObject r = remind(server, user, id);
					if (r != null && reminds(server, user).remove(r))
						n++;
				}
				return Server.successMsg("已删除" + n + "家商户的开团提醒");
			}
		});
	}

	/** The user's favourite deal ids, newest first. */
	public static List<Integer> favorites(Server server, int userId) throws Exception {
		return kept(server, "favorites", userId, new CopyOnWriteArrayList<Integer>());
	}

	/** The user's reminders: {ShopGroupID, DealID, CityID, AddDate (ms)}. */
	public static List<JSONObject> reminds(Server server, int userId) throws Exception {
		return kept(server, "reminds", userId, new CopyOnWriteArrayList<JSONObject>());
	}

	/** The deal's remind status for the user: 3 when it has several shops, else 4 reminded, 2 not. */
	public static int remindStatus(Server server, int userId, JSONObject deal) throws Exception {
		String[] shops = deal.getString("ShopIDs").split(",");
		return shops.length > 1 ? 3 : remind(server, userId, Integer.parseInt(shops[0].trim())) != null ? 4 : 2;
	}

	/** The user's reminder for the shop, or null. */
	public static JSONObject remind(Server server, int userId, int shopId) throws Exception {
		for (JSONObject r : reminds(server, userId)) {
			if (r.getInt("ShopGroupID") == shopId)
				return r;
		}
		return null;
	}

	private static int user(Server server, Call call) throws Exception {
		return UserRoutes.user(server, call.require("token")).getInt("UserID");
	}

	/** The ids of a comma list parameter; an empty or wrong one is an error answer. */
	private static List<Integer> ids(Call call, String key) {
		List<Integer> ids = new ArrayList<Integer>();
		try {
			for (String s : call.require(key).split(","))
				ids.add(Integer.parseInt(s.trim()));
		} catch (NumberFormatException e) {
			throw new Server.Fail("参数错误", "参数 " + key + " 不对: " + call.param(key));
		}
		return ids;
	}

	/** Channel and time of the user's reminders (default e-mail, morning). */
	private static int[] config(Server server, int userId) throws Exception {
		Map<Integer, int[]> all = server.state("remindConfig", new ConcurrentHashMap<Integer, int[]>());
		synchronized (all) {
			if (!all.containsKey(userId)) {
				JSONObject c = new JSONObject(Server.data("settings.json")).getJSONObject("remindConfig").optJSONObject(String.valueOf(userId));
				all.put(userId, new int[] { c == null ? 2 : c.getInt("RemindType"), c == null ? 1 : c.getInt("RemindTime") });
			}
			return all.get(userId);
		}
	}

	/** The list kept under key for the user, first filled from data/settings.json. */
	@SuppressWarnings("unchecked")
	private static <T> List<T> kept(Server server, String key, int userId, List<T> empty) throws Exception {
		Map<Integer, List<T>> all = server.state(key, new ConcurrentHashMap<Integer, List<T>>());
		synchronized (all) {
			if (!all.containsKey(userId)) {
				JSONArray a = new JSONObject(Server.data("settings.json")).getJSONObject(key).optJSONArray(String.valueOf(userId));
				for (int i = 0; a != null && i < a.length(); i++)
					empty.add((T) a.get(i));
				all.put(userId, empty);
			}
			return all.get(userId);
		}
	}

	/** The shop's name with its branch, from the shops of DetailRoutes. */
	private static String shopName(Server server, int shopId) throws Exception {
		for (JSONObject s : DetailRoutes.find("shops", "ID", shopId))
			return s.getString("Name") + (s.optString("BranchName").length() > 0 ? "(" + s.getString("BranchName") + ")" : "");
		return "商户" + shopId;
	}

	private static String cityName(int id) throws Exception {
		JSONArray a = new JSONArray(Server.data("cities.json"));
		for (int i = 0; i < a.length(); i++) {
			if (a.getJSONObject(i).getInt("ID") == id)
				return a.getJSONObject(i).getString("Name");
		}
		return String.valueOf(id);
	}
}
