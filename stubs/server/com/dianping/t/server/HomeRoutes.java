package com.dianping.t.server;

import com.dianping.archive.DPObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The home tab's cells: categorynavign.bin (navigation), homemidadsgn.bin (category grid) and
 * hotmodulegn.bin (operation grid) answer the Cells of data/homecells.json for the city (CityID 0:
 * every city); homepagerecommendgn.bin recommends the city's deals on sale, nearest first when a
 * position is given, leaving out those the token's user already holds coupons for.
 */
public class HomeRoutes {
	public static void register(final Server server) {
		cells(server, "categorynavign.bin", "navi");
		cells(server, "homemidadsgn.bin", "midads");
		cells(server, "hotmodulegn.bin", "hotmodule");
		server.route("homepagerecommendgn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				int city = call.requireInt("cityid");
				List<Integer> held = new ArrayList<Integer>();
				String token = call.param("token");
				if (token != null && token.length() > 0 && !token.equals("null")) {
					int userId = UserRoutes.user(server, token).getInt("UserID");
					for (JSONObject c : DealRoutes.coupons(server)) {
						if (c.getInt("UserID") == userId)
							held.add(c.getInt("DealID"));
					}
				}
				List<JSONObject> list = new ArrayList<JSONObject>();
				for (JSONObject d : DealRoutes.deals(server)) {
					if (d.getInt("CityID") == city && DealRoutes.onSale(d) && !held.contains(d.getInt("ID")))
						list.add(d);
				}
				DealRoutes.sortByDistance(list, call);
				return new DPObject("ResultList").edit().putArray("List", DealRoutes.toDeals(list.subList(0, Math.min(5, list.size()))))
						.putBoolean("IsEnd", true).putInt("RecordCount", list.size()).putString("QueryID", DealRoutes.queryId(call)).generate();
			}
		});
	}

	private static void cells(Server server, String name, final String key) {
		server.route(name, new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				int city = call.requireInt("cityid");
				JSONArray all = new JSONObject(Server.data("homecells.json")).getJSONArray(key);
				List<DPObject> out = new ArrayList<DPObject>();
				for (int i = 0; i < all.length(); i++) {
					JSONObject c = all.getJSONObject(i);
					if (c.getInt("CityID") == 0 || c.getInt("CityID") == city) {
						c.remove("CityID");
						out.add(Server.toDPObject(c.put("ID", out.size() + 1), "Cell"));
					}
				}
				return new DPObject("CellList").edit().putArray("List", out.toArray(new DPObject[0])).generate();
			}
		});
	}
}
