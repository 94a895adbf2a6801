package com.dianping.t.server;

import com.dianping.archive.DPObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Deals: searchdealgn.bin searches the deals of data/deals.json by city, category, region,
 * keyword, screening tags and distance (with auto expansion), sorts and pages them, and on the
 * first page brings the filter lists, and a keyword that finds nothing brings five of the city's
 * deals on sale as RecommendDeals; recommenddealsgn.bin recommends deals like a given one;
 * couponlistgn.bin pages the token's coupons of data/coupons.json by filter bits (1 unused, 2 used,
 * 4 expired). Deals and coupons are kept while the server runs, so other routes can change them.
 */
public class DealRoutes {
	static final int PAGE = 10;
	static final int[] RANGES = { 500, 1000, 2000, 5000, 0 };

	public static void register(final Server server) {
		server.route("searchdealgn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				return search(server, call);
			}
		});
		server.route("recommenddealsgn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				int city = call.requireInt("cityid");
				JSONObject deal = deal(server, call.requireInt("dealid"));
				List<JSONObject> list = new ArrayList<JSONObject>();
				for (JSONObject d : deals(server)) {
					if (d != deal && d.getInt("CityID") == city && onSale(d) && topCategory(d.getInt("CategoryID")) == topCategory(deal.getInt("CategoryID")))
						list.add(d);
				}
				sortByDistance(list, call);
				return new DPObject("ResultList").edit().putArray("List", toDeals(list.subList(0, Math.min(5, list.size()))))
						.putBoolean("IsEnd", true).putString("QueryID", queryId(call)).generate();
			}
		});
		server.route("couponlistgn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				int userId = UserRoutes.user(server, call.require("token")).getInt("UserID");
				int filter = call.requireInt("filter");
				if (filter <= 0 || filter > 7)
					throw new Server.Fail("参数错误", "参数 filter 不对: " + filter);
				List<DPObject> list = new ArrayList<DPObject>();
				for (JSONObject c : coupons(server)) {
					int bit = c.getBoolean("IsUsed") ? 2 : c.getBoolean("IsExpired") ? 4 : 1;
					if (c.getInt("UserID") == userId && (filter & bit) != 0) {
						JSONObject copy = new JSONObject(c.toString());
						copy.remove("UserID");
						copy.put("RelativeDeal", deal(server, copy.getInt("DealID")));
						list.add(Server.toDPObject(copy, "Coupon"));
					}
				}
				return page(list, call.intParam("start", 0)).generate();
			}
		});
	}

	/** The deals, as kept while the server runs. */
	public static synchronized List<JSONObject> deals(Server server) throws Exception {
		return kept(server, "deals", "deals.json");
	}

	public static synchronized List<JSONObject> coupons(Server server) throws Exception {
		return kept(server, "coupons", "coupons.json");
	}

	private static List<JSONObject> kept(Server server, String key, String file) throws Exception {
		List<JSONObject> list = server.state(key, new CopyOnWriteArrayList<JSONObject>());
		if (list.isEmpty()) {
			JSONArray a = new JSONArray(Server.data(file));
			for (int i = 0; i < a.length(); i++)
				list.add(a.getJSONObject(i));
		}
		return list;
	}

	/** The deal of that ID; an unknown one is an error answer. */
	public static JSONObject deal(Server server, int id) throws Exception {
		for (JSONObject d : deals(server)) {
			if (d.getInt("ID") == id)
				return d;
		}
		throw new Server.Fail("提示", "该团购不存在");
	}

	public static DPObject[] toDeals(List<JSONObject> list) throws Exception {
		DPObject[] out = new DPObject[list.size()];
		for (int i = 0; i < out.length; i++)
			out[i] = Server.toDPObject(list.get(i), "Deal");
		return out;
	}

	/** Neither sold out (2) nor ended (4). */
	static boolean onSale(JSONObject d) {
		return (d.optInt("Status") & 6) == 0;
	}

	/** The page of list starting at start, as a ResultList editor. */
	static DPObject.Editor page(List<DPObject> list, int start) {
		int end = Math.min(list.size(), start + PAGE);
		List<DPObject> page = start < end ? list.subList(start, end) : Collections.<DPObject> emptyList();
		return new DPObject("ResultList").edit().putArray("List", page.toArray(new DPObject[0])).putBoolean("IsEnd", end >= list.size())
				.putInt("RecordCount", list.size()).putInt("StartIndex", start).putInt("NextStartIndex", end);
	}

	static String queryId(Call call) {
		return "q" + Integer.toHexString(call.params.toString().hashCode());
	}

	static double metres(double lat1, double lng1, double lat2, double lng2) {
		double rad = Math.PI / 180, a = Math.sin((lat2 - lat1) * rad / 2), b = Math.sin((lng2 - lng1) * rad / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a * a + Math.cos(lat1 * rad) * Math.cos(lat2 * rad) * b * b));
	}

	/** The lat/lng parameters, or null when not given. */
	static double[] position(Call call) {
		if (call.param("lat") == null || call.param("lng") == null)
			return null;
		try {
			return new double[] { Double.parseDouble(call.param("lat")), Double.parseDouble(call.param("lng")) };
		} catch (NumberFormatException e) {
			throw new Server.Fail("参数错误", "坐标不是数字");
		}
	}

	static double distance(JSONObject d, double[] pos) {
		return metres(pos[0], pos[1], d.optDouble("Latitude"), d.optDouble("Longitude"));
	}

	static void sortByDistance(List<JSONObject> list, Call call) {
		final double[] pos = position(call);
		if (pos != null) {
			Collections.sort(list, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					return Double.compare(distance(a, pos), distance(b, pos));
				}
			});
		}
	}

	/** The ancestor of a category (or region) with ParentID 0. */
	static int topCategory(int id) throws Exception {
		return top(Server.data("categories.json"), id);
	}

	private static int top(String data, int id) throws Exception {
		JSONArray a = new JSONArray(data);
		for (int i = 0; i < a.length(); i++) {
			if (a.getJSONObject(i).getInt("ID") == id && a.getJSONObject(i).getInt("ParentID") != 0)
				return a.getJSONObject(i).getInt("ParentID");
		}
		return id;
	}

	/** 0 means all; a parent takes in its children. */
	private static boolean under(String data, int id, int wanted) throws Exception {
		return wanted == 0 || id == wanted || top(data, id) == wanted;
	}

	private static Object search(Server server, Call call) throws Exception {
		int city = call.requireInt("cityid"), start = call.intParam("start", 0);
		int category = call.intParam("categoryid", 0), region = call.intParam("regionid", 0);
		int distance = call.intParam("distance", 0);
		String sort = call.param("filter") == null || call.param("filter").length() == 0 ? "1" : call.param("filter");
		String keyword = call.param("keyword"), screening = call.param("screening");
		String cats = Server.data("categories.json"), regions = Server.data("regions.json");
		JSONObject home = new JSONObject(Server.data("homecells.json"));
		if (!Arrays.asList("1", "2", "3", "4", "16").contains(sort))
			throw new Server.Fail("参数错误", "参数 filter 不对: " + sort);
		if (Arrays.binarySearch(new int[] { 0, 500, 1000, 2000, 5000 }, distance) < 0)
			throw new Server.Fail("参数错误", "参数 distance 不对: " + distance);
		final double[] pos = position(call);
		if (sort.equals("2") && pos == null)
			throw new Server.Fail("提示", "无法获取您的位置，不能按距离排序");
		List<JSONObject> inCity = new ArrayList<JSONObject>(), matched = new ArrayList<JSONObject>();
		for (JSONObject d : deals(server)) {
			if (d.getInt("CityID") == city)
				inCity.add(d);
		}
		for (JSONObject d : inCity) {
			if (under(cats, d.getInt("CategoryID"), category) && under(regions, d.getInt("RegionID"), region)
					&& (keyword == null || (d.optString("ShortTitle") + d.optString("DealTitle") + d.optString("Title")).contains(keyword))
					&& (!sort.equals("16") || (d.optInt("Status") & 1) != 0))
				matched.add(d);
		}
		List<JSONObject> screened = new ArrayList<JSONObject>();
		for (JSONObject d : matched) {
			List<String> tags = new ArrayList<String>();
			JSONArray t = d.optJSONArray("Screening");
			for (int i = 0; t != null && i < t.length(); i++)
				tags.add(t.getString(i));
			if (screening == null || screening.length() == 0 || tags.containsAll(Arrays.asList(screening.split("\\|"))))
				screened.add(d);
		}
		// The range counts with a position only; auto expansion widens it until something is near.
		int used = pos == null ? 0 : distance;
		List<JSONObject> result = within(screened, pos, used);
		for (int i = 0; "1".equals(call.param("autoexpand")) && result.isEmpty() && used != 0 && i < RANGES.length; i++) {
			if (RANGES[i] > used || RANGES[i] == 0) {
				used = RANGES[i];
				result = within(screened, pos, used);
			}
		}
		if (sort.equals("2") || sort.equals("1")) {
			sortByDistance(result, call);
		} else if (sort.equals("3") || sort.equals("4")) {
			final boolean byPrice = sort.equals("3");
			Collections.sort(result, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					return byPrice ? Double.compare(a.optDouble("Price"), b.optDouble("Price")) : b.optInt("Count") - a.optInt("Count");
				}
			});
		}
		DPObject.Editor e = page(Arrays.asList(toDeals(result)), start).putString("QueryID", queryId(call)).putInt("Distance", used)
				.putInt("DealListType", 0);
		if (start == 0) {
			e.putArray("CategoryNavs", navs(cats, "Category", inCity, "CategoryID", 0));
			e.putArray("RegionNavs", navs(regions, "Region", inCity, "RegionID", city));
			e.putArray("FilterNavs", objects(home.getJSONArray("sorts"), "Pair"));
			e.putArray("ScreeningList", screenings(home.getJSONArray("screenings"), matched));
			e.putObject("SelectedRegion", new DPObject("Region").edit().putInt("ID", region).generate());
		}
		if (keyword != null && result.isEmpty()) {
			List<JSONObject> onSale = new ArrayList<JSONObject>();
			for (JSONObject d : inCity) {
				if (onSale(d))
					onSale.add(d);
			}
			e.putObject("RecommendDeals", new DPObject("RecommendDeals").edit().putString("RecommendDescription", "为您推荐")
					.putArray("RecommendList", toDeals(onSale.subList(0, Math.min(5, onSale.size())))).generate());
		}
		return e.generate();
	}

	static DPObject[] objects(JSONArray a, String className) throws Exception {
		DPObject[] out = new DPObject[a.length()];
		for (int i = 0; i < out.length; i++)
			out[i] = Server.toDPObject(a.getJSONObject(i), className);
		return out;
	}

	private static List<JSONObject> within(List<JSONObject> list, double[] pos, int range) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject d : list) {
			if (range == 0 || distance(d, pos) <= range)
				out.add(d);
		}
		return out;
	}

	/** The categories or regions (of the city, when city is set) with their deal counts. */
	private static DPObject[] navs(String data, String className, List<JSONObject> deals, String field, int city) throws Exception {
		JSONArray a = new JSONArray(data);
		List<DPObject> out = new ArrayList<DPObject>();
		for (int i = 0; i < a.length(); i++) {
			JSONObject n = new JSONObject(a.getJSONObject(i).toString());
			if (city != 0 && n.remove("CityID") != null && a.getJSONObject(i).getInt("CityID") != city)
				continue;
			int count = 0;
			for (JSONObject d : deals) {
				if (under(data, d.getInt(field), n.getInt("ID")))
					count++;
			}
			out.add(Server.toDPObject(n.put("Count", count), className));
		}
		return out.toArray(new DPObject[0]);
	}

	/** The screening tags that some of the deals carry. */
	private static DPObject[] screenings(JSONArray tags, List<JSONObject> deals) throws Exception {
		List<DPObject> out = new ArrayList<DPObject>();
		for (int i = 0; i < tags.length(); i++) {
			String key = tags.getJSONObject(i).getString("EnName") + ":";
			for (JSONObject d : deals) {
				if (d.optJSONArray("Screening") != null && d.getJSONArray("Screening").toString().contains("\"" + key)) {
					out.add(Server.toDPObject(tags.getJSONObject(i), "NaviTag"));
					break;
				}
			}
		}
		return out.toArray(new DPObject[0]);
	}
}
