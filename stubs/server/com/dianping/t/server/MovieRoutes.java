package com.dianping.t.server;

import com.dianping.archive.DPObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * Movie tickets, from data/movies.json; days and times are China time (GMT+8), counted from today:
 * getmovietuanhomebannermv.bin (the city's banner cells); cinemalistmv.bin (the city's cinemas, or
 * those that show movieid, by region, sort 1 default / 2 distance from lat,lng / 3 lowest price,
 * filter 0 all / 1 with deals / 2 with seats, paged, LastConsumed from the user's paid tickets);
 * movieoninfolistmv.bin (filter 1 released or showing in the city, 2 upcoming); moviedetailmv.bin;
 * movieshowblocklistmv.bin (a cinema's movies with three days of shows, today's past shows left
 * out, the movieid's block first); movieticketlistmv.bin (the user's tickets, filter 1 to be used,
 * 2 closed: an unpaid order past its ExpireDate or a show that is over is closed); shop.bin and
 * nearbydealsgn.bin (a cinema as Shop, and the deals of cinemas within distance metres of it).
 */
public class MovieRoutes {
	static final TimeZone CHINA = TimeZone.getTimeZone("GMT+8");

	public static void register(final Server server) {
		server.route("getmovietuanhomebannermv.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				int city = call.requireInt("cityid");
				List<DPObject> cells = new ArrayList<DPObject>();
				for (JSONObject b : list("banners")) {
					if (has(b.getJSONArray("CityIDs"), city))
						cells.add(new DPObject("Cell").edit().putInt("ID", b.getInt("ID")).putString("Title", b.getString("Title"))
								.putString("ImageUrl", b.getString("ImageUrl")).putInt("CellType", b.getInt("CellType"))
								.putString("Extra", b.getString("Extra")).generate());
				}
				return new DPObject("ResultList").edit().putArray("List", cells.toArray(new DPObject[0])).generate();
			}
		});
		server.route("cinemalistmv.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				return cinemaList(server, call);
			}
		});
		server.route("movieoninfolistmv.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				int city = call.requireInt("cityid"), filter = call.requireInt("filter");
				if (filter != 1 && filter != 2)
					throw new Server.Fail("参数错误", "参数 filter 不对: " + filter);
				List<DPObject> infos = new ArrayList<DPObject>();
				for (JSONObject m : list("movies")) {
					boolean shown = false;
					for (JSONObject c : list("cinemas"))
						shown |= c.getInt("CityID") == city && show(c, m.getInt("ID")) != null;
					int showDays = m.getInt("ShowDays");
					if (filter == 1 ? showDays <= 0 || shown : showDays > 0)
						infos.add(new DPObject("MovieOnInfo").edit().putObject("Movie", movie(m)).putBoolean("HasMovieShow", shown)
								.putInt("Flag", m.getInt("Flag")).generate());
				}
				return page(call, "MovieOnInfoList", infos, filter == 1 ? "暂无正在上映的影片" : "暂无即将上映的影片");
			}
		});
		server.route("moviedetailmv.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				int id = call.requireInt("id");
				for (JSONObject m : list("movies")) {
					if (m.getInt("ID") == id)
						return movie(m);
				}
				throw new Server.Fail("提示", "影片不存在");
			}
		});
		server.route("movieshowblocklistmv.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				JSONObject cinema = cinema(call.requireInt("shopid"));
				if (cinema.getInt("CityID") != call.requireInt("cityid"))
					throw new Server.Fail("提示", "该影院不在当前城市");
				if (call.param("token") != null)
					UserRoutes.user(server, call.param("token"));
				int movieId = call.intParam("movieid", 0);
				List<DPObject> blocks = new ArrayList<DPObject>();
				JSONArray shows = cinema.getJSONArray("Shows");
				for (int i = 0; i < shows.length(); i++) {
					JSONObject s = shows.getJSONObject(i);
					DPObject[] days = new DPObject[3];
					for (int d = 0; d < 3; d++) {
						List<DPObject> list = new ArrayList<DPObject>();
						if (has(s.getJSONArray("Days"), d)) {
							JSONArray times = s.getJSONArray("Times");
							for (int t = 0; t < times.length(); t++) {
								long time = time(d, times.getString(t));
								if (time > System.currentTimeMillis())
									list.add(new DPObject("MovieShow").edit().putInt("ID", (cinema.getInt("ID") * 1000 + s.getInt("MovieID")) * 100 + d * 10 + t)
											.putTime("ShowTime", time).putString("Hall", s.getString("Hall"))
											.putString("Language", s.getString("Language")).putString("Price", s.getString("Price")).generate());
							}
						}
						days[d] = new DPObject("MovieShowDay").edit().putTime("Date", day(d)).putArray("MovieShowList", list.toArray(new DPObject[0]))
								.putString("EmptyMsg", d == 0 && has(s.getJSONArray("Days"), 0) ? "今天的场次已放映完毕" : "该日暂无场次").generate();
					}
					JSONArray tipData = cinema.getJSONArray("Tips");
					DPObject[] tips = new DPObject[tipData.length()];
					for (int t = 0; t < tips.length; t++)
						tips[t] = new DPObject("MovieTip").edit().putTime("Time", day(tipData.getJSONObject(t).getInt("Day")))
								.putString("Tip", tipData.getJSONObject(t).getString("Tip")).generate();
					DPObject block = new DPObject("MovieShowBlock").edit().putObject("Movie", movie(movie(s.getInt("MovieID"))))
							.putArray("ShowDays", days).putArray("MovieTips", tips).generate();
					blocks.add(s.getInt("MovieID") == movieId ? 0 : blocks.size(), block);
				}
				int start = call.intParam("startindex", 0);
				return new DPObject("MovieShowBlockList").edit()
						.putArray("List", blocks.subList(Math.min(start, blocks.size()), blocks.size()).toArray(new DPObject[0])).generate();
			}
		});
		server.route("movieticketlistmv.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				JSONObject user = UserRoutes.user(server, call.require("token"));
				int filter = call.requireInt("filter");
				if (filter != 1 && filter != 2)
					throw new Server.Fail("参数错误", "参数 filter 不对: " + filter);
				List<DPObject> orders = new ArrayList<DPObject>();
				for (DPObject o : tickets(server)) {
					if (o.getInt("UserID") == user.getInt("UserID") && o.getInt("TicketStatus") == filter)
						orders.add(o);
				}
				return page(call, "MovieTicketOrderList", orders, filter == 1 ? "您没有待使用的电影票" : "您没有已关闭的电影票");
			}
		});
		server.route("shop.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				JSONObject c = cinema(call.requireInt("shopid"));
				DPObject[] deals = deals(c);
				return shop(c).edit().putObject("Deals", new DPObject("DealList").edit().putArray("List", deals).generate()).generate();
			}
		});
		server.route("nearbydealsgn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				JSONObject c = cinema(call.requireInt("shopid"));
				int distance = call.requireInt("distance");
				List<DPObject> deals = new ArrayList<DPObject>();
				for (JSONObject o : list("cinemas")) {
					if (o.getInt("ID") != c.getInt("ID") && o.getInt("CityID") == c.getInt("CityID") && metres(c, o.getDouble("Latitude"), o.getDouble("Longitude")) <= distance)
						Collections.addAll(deals, deals(o));
				}
				return new DPObject("DealList").edit().putArray("List", deals.toArray(new DPObject[0])).generate();
			}
		});
	}

	private static DPObject cinemaList(Server server, Call call) throws Exception {
		int city = call.requireInt("cityid"), regionId = call.intParam("regionid", 0);
		final int movieId = call.intParam("movieid", 0);
		String sort = call.param("sort") == null ? "1" : call.param("sort"), filter = call.param("filterid") == null ? "0" : call.param("filterid");
		final double lat = call.param("lat") == null ? 0 : Double.parseDouble(call.param("lat"));
		final double lng = call.param("lng") == null ? 0 : Double.parseDouble(call.param("lng"));
		if (!sort.matches("[123]") || !filter.matches("[012]"))
			throw new Server.Fail("参数错误", "参数 sort/filterid 不对: " + sort + "/" + filter);
		if (sort.equals("2") && call.param("lat") == null)
			throw new Server.Fail("提示", "无法获取您的位置，不能按距离排序");
		List<Integer> consumed = new ArrayList<Integer>();
		if (call.param("token") != null) {
			JSONObject user = UserRoutes.user(server, call.param("token"));
			for (DPObject o : tickets(server)) {
				if (o.getInt("UserID") == user.getInt("UserID") && o.getInt("OrderStatus") == 1)
					consumed.add(o.getInt("ShopID"));
			}
		}
		List<DPObject> regions = new ArrayList<DPObject>();
		regions.add(region(0, "全部地区", "0", 0));
		DPObject currentRegion = regions.get(0);
		List<JSONObject> cinemas = new ArrayList<JSONObject>();
		for (JSONObject c : list("cinemas")) {
			if (c.getInt("CityID") != city || movieId > 0 && show(c, movieId) == null)
				continue;
			int found = -1;
			for (int i = 0; i < regions.size(); i++) {
				if (regions.get(i).getInt("ID") == c.getInt("RegionID"))
					found = i;
			}
			if (found < 0) {
				regions.add(region(c.getInt("RegionID"), c.getString("RegionName"), c.getString("RegionEnName"), 0));
				found = regions.size() - 1;
			}
			DPObject r = regions.get(found);
			regions.set(found, r.edit().putInt("Count", r.getInt("Count") + 1).generate());
			regions.set(0, regions.get(0).edit().putInt("Count", regions.get(0).getInt("Count") + 1).generate());
			boolean deal = c.getJSONArray("Deals").length() > 0, seat = c.getJSONArray("Shows").length() > 0;
			if ((regionId == 0 || regionId == c.getInt("RegionID")) && (filter.equals("0") || filter.equals("1") && deal || filter.equals("2") && seat))
				cinemas.add(c);
		}
		for (DPObject r : regions) {
			if (r.getInt("ID") == regionId)
				currentRegion = r;
		}
		final boolean byDistance = sort.equals("2"), cheapest = sort.equals("3");
		Collections.sort(cinemas, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				try {
					if (byDistance)
						return Double.compare(metres(a, lat, lng), metres(b, lat, lng));
					if (cheapest)
						return Double.compare(minPrice(a, filter, movieId), minPrice(b, filter, movieId));
					int seat = (b.getJSONArray("Shows").length() > 0 ? 1 : 0) - (a.getJSONArray("Shows").length() > 0 ? 1 : 0);
					return seat != 0 ? seat : a.getInt("ID") - b.getInt("ID");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		List<DPObject> rows = new ArrayList<DPObject>();
		for (JSONObject c : cinemas) {
			JSONArray shows = c.getJSONArray("Shows"), labels = c.getJSONArray("DiscountDescList");
			DPObject[] discounts = new DPObject[labels.length()];
			for (int i = 0; i < discounts.length; i++)
				discounts[i] = new DPObject("DiscountDesc").edit().putString("Label", labels.getJSONObject(i).getString("Label")).generate();
			double seat = minPrice(c, "2", movieId), deal = minPrice(c, "1", movieId);
			rows.add(new DPObject("Cinema").edit().putObject("Shop", shop(c)).putBoolean("HasMovieShow", shows.length() > 0)
					.putBoolean("HasDealGroup", c.getJSONArray("Deals").length() > 0).putBoolean("LastConsumed", consumed.contains(c.getInt("ID")))
					.putString("Info", shows.length() > 0 ? "上映影片" + shows.length() + "部" : "暂无在线选座")
					.putString("MinMovieShowPrice", seat < Double.MAX_VALUE ? price(seat) : null)
					.putString("MinDealGroupPrice", deal < Double.MAX_VALUE ? price(deal) : null).putArray("DiscountDescList", discounts).generate());
		}
		String[][] sorts = { { "1", "默认排序" }, { "2", "离我最近" }, { "3", "价格最低" } };
		String[][] filters = { { "0", "全部影院" }, { "1", "团购影院" }, { "2", "在线选座" } };
		return page(call, "CinemaList", rows, "没有符合条件的影院").edit().putArray("RegionNavs", regions.toArray(new DPObject[0]))
				.putArray("SortNavs", pairs(sorts, 2)).putArray("FilterNavs", pairs(filters, 0)).putObject("CurrentRegion", currentRegion)
				.putObject("CurrentSort", pairs(sorts, 2)[Integer.parseInt(sort) - 1])
				.putObject("CurrentFilter", pairs(filters, 0)[Integer.parseInt(filter)]).generate();
	}

	/** A page of rows as start and limit ask: List, StartIndex, NextStartIndex, IsEnd, RecordCount, EmptyMsg. */
	private static DPObject page(Call call, String className, List<DPObject> rows, String emptyMsg) {
		int start = call.intParam("start", 0), limit = call.intParam("limit", 25);
		if (start < 0 || limit <= 0)
			throw new Server.Fail("参数错误", "参数 start/limit 不对");
		int end = Math.min(rows.size(), start + limit);
		List<DPObject> list = rows.subList(Math.min(start, end), end);
		return new DPObject(className).edit().putArray("List", list.toArray(new DPObject[0])).putInt("StartIndex", start)
				.putInt("NextStartIndex", end).putBoolean("IsEnd", end >= rows.size()).putInt("RecordCount", rows.size())
				.putString("EmptyMsg", rows.isEmpty() ? emptyMsg : null).generate();
	}

	private static List<JSONObject> list(String key) throws Exception {
		JSONArray a = new JSONObject(Server.data("movies.json")).getJSONArray(key);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++)
			list.add(a.getJSONObject(i));
		return list;
	}

	private static boolean has(JSONArray a, int value) throws Exception {
		for (int i = 0; i < a.length(); i++) {
			if (a.getInt(i) == value)
				return true;
		}
		return false;
	}

	private static String[] strings(JSONArray a) throws Exception {
		String[] s = new String[a.length()];
		for (int i = 0; i < s.length; i++)
			s[i] = a.getString(i);
		return s;
	}

	/** Midnight (China time) of today + days. */
	static long day(int days) {
		Calendar c = Calendar.getInstance(CHINA);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTimeInMillis();
	}

	/** "HH:mm" on today + days. */
	static long time(int days, String hhmm) {
		String[] t = hhmm.split(":");
		return day(days) + (Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1])) * 60000L;
	}

	private static JSONObject movie(int id) throws Exception {
		for (JSONObject m : list("movies")) {
			if (m.getInt("ID") == id)
				return m;
		}
		throw new Server.Fail("提示", "影片不存在");
	}

	private static DPObject movie(JSONObject m) throws Exception {
		return new DPObject("Movie").edit().putInt("ID", m.getInt("ID")).putString("Name", m.getString("Name"))
				.putString("Image", m.getString("Image")).putString("Grade", m.getString("Grade"))
				.putTime("ShowDate", day(m.getInt("ShowDays"))).putString("Category", m.getString("Category"))
				.putString("Region", m.getString("Region")).putInt("Duration", m.getInt("Duration"))
				.putString("Director", m.getString("Director")).putString("Actors", m.getString("Actors"))
				.putInt("EditionFlag", m.getInt("EditionFlag")).putString("Description", m.getString("Description")).generate();
	}

	private static JSONObject cinema(int shopId) throws Exception {
		for (JSONObject c : list("cinemas")) {
			if (c.getInt("ID") == shopId)
				return c;
		}
		throw new Server.Fail("提示", "商户不存在");
	}

	/** The cinema's show entry for the movie, or null. */
	private static JSONObject show(JSONObject cinema, int movieId) throws Exception {
		JSONArray shows = cinema.getJSONArray("Shows");
		for (int i = 0; i < shows.length(); i++) {
			if (shows.getJSONObject(i).getInt("MovieID") == movieId)
				return shows.getJSONObject(i);
		}
		return null;
	}

	private static DPObject shop(JSONObject c) throws Exception {
		return new DPObject("Shop").edit().putInt("ID", c.getInt("ID")).putString("Name", c.getString("Name"))
				.putString("BranchName", c.getString("BranchName")).putString("RegionName", c.getString("RegionName"))
				.putDouble("Latitude", c.getDouble("Latitude")).putDouble("Longitude", c.getDouble("Longitude"))
				.putStringArray("PhoneNos", strings(c.getJSONArray("PhoneNos"))).putInt("ShopPower", c.getInt("ShopPower"))
				.putString("Address", c.getString("Address")).putInt("VoteTotal", c.getInt("VoteTotal")).putInt("CityID", c.getInt("CityID")).generate();
	}

	private static DPObject[] deals(JSONObject c) throws Exception {
		JSONArray a = c.getJSONArray("Deals");
		DPObject[] deals = new DPObject[a.length()];
		for (int i = 0; i < deals.length; i++) {
			JSONObject d = a.getJSONObject(i);
			deals[i] = new DPObject("Deal").edit().putInt("ID", d.getInt("ID")).putString("ContentTitle", d.getString("ContentTitle"))
					.putString("Photo", d.getString("Photo")).putDouble("Price", d.getDouble("Price"))
					.putDouble("OriginalPrice", d.getDouble("OriginalPrice")).putInt("ShopID", c.getInt("ID")).generate();
		}
		return deals;
	}

	/**
	 * The lowest seat price (filter "2", of the movie's shows when movieId is not 0), deal price ("1")
	 * or either ("0"); MAX_VALUE when there is none.
	 */
	private static double minPrice(JSONObject c, String filter, int movieId) throws Exception {
		double min = Double.MAX_VALUE;
		JSONArray shows = c.getJSONArray("Shows"), deals = c.getJSONArray("Deals");
		for (int i = 0; !filter.equals("1") && i < shows.length(); i++) {
			if (movieId == 0 || shows.getJSONObject(i).getInt("MovieID") == movieId)
				min = Math.min(min, Double.parseDouble(shows.getJSONObject(i).getString("Price")));
		}
		for (int i = 0; !filter.equals("2") && i < deals.length(); i++)
			min = Math.min(min, deals.getJSONObject(i).getDouble("Price"));
		return min;
	}

	private static String price(double p) {
		return p == Math.floor(p) ? String.valueOf((long) p) : String.valueOf(p);
	}

	/** Metres from the cinema to lat,lng. */
	static double metres(JSONObject c, double lat, double lng) throws Exception {
		double la1 = Math.toRadians(c.getDouble("Latitude")), la2 = Math.toRadians(lat);
		double dla = la2 - la1, dlo = Math.toRadians(lng - c.getDouble("Longitude"));
		double h = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	private static DPObject region(int id, String name, String enName, int count) {
		return new DPObject("Region").edit().putInt("ID", id).putString("Name", name).putInt("ParentID", 0)
				.putString("EnName", enName).putString("ParentEnName", "0").putInt("Count", count).generate();
	}

	private static DPObject[] pairs(String[][] p, int type) {
		DPObject[] pairs = new DPObject[p.length];
		for (int i = 0; i < p.length; i++)
			pairs[i] = new DPObject("Pair").edit().putString("ID", p[i][0]).putString("Name", p[i][1]).putInt("Type", type).generate();
		return pairs;
	}

	/**
	 * The tickets (MovieTicketOrder, with UserID) as kept while the server runs: an unpaid order
	 * expires ExpireMinutes after first use; an expired unpaid order or a show that is over is closed.
	 */
	static List<DPObject> tickets(Server server) throws Exception {
		List<DPObject> kept = server.state("movietickets", new ArrayList<DPObject>());
		synchronized (kept) {
			if (kept.isEmpty()) {
				for (JSONObject t : list("tickets")) {
					JSONObject m = movie(t.getInt("MovieID")), c = cinema(t.getInt("ShopID"));
					DPObject movie = movie(m);
					kept.add(new DPObject("MovieTicketOrder").edit().putInt("ID", t.getInt("ID")).putInt("UserID", t.getInt("UserID"))
							.putObject("Movie", movie).putObject("MovieShow", new DPObject("MovieShow").edit()
									.putTime("ShowTime", time(t.getInt("Day"), t.getString("Time"))).putString("Hall", t.getString("Hall")).generate())
							.putStringArray("SeatNameList", strings(t.getJSONArray("Seats")))
							.putStringArray("TicketCodeList", t.has("Codes") ? strings(t.getJSONArray("Codes")) : new String[0])
							.putString("ShopName", c.getString("Name") + (c.getString("BranchName").length() > 0 ? "(" + c.getString("BranchName") + ")" : ""))
							.putInt("ShopID", c.getInt("ID")).putInt("OrderStatus", t.getInt("OrderStatus"))
							.putInt("BuyTicketStatus", t.getInt("BuyTicketStatus")).putInt("TicketStatus", t.getInt("TicketStatus"))
							.putTime("ExpireDate", System.currentTimeMillis() + t.optInt("ExpireMinutes") * 60000L)
							.putObject("PayProduct", new DPObject("PayProduct").edit().putInt("ProductID", t.getInt("ID")).putInt("ProductType", 3)
									.putString("Title", movie.getString("Name") + " " + t.getJSONArray("Seats").length() + "张")
									.putBoolean("CanUseBalance", false).putBoolean("CanUseDiscount", false).generate()).generate());
				}
			}
			long now = System.currentTimeMillis();
			for (int i = 0; i < kept.size(); i++) {
				DPObject o = kept.get(i);
				boolean expired = o.getInt("OrderStatus") == 0 && o.getTime("ExpireDate") < now;
				if (o.getInt("TicketStatus") == 1 && (expired || o.getObject("MovieShow").getTime("ShowTime") < now))
					kept.set(i, o.edit().putInt("TicketStatus", 2).generate());
			}
			return new ArrayList<DPObject>(kept);
		}
	}
}
