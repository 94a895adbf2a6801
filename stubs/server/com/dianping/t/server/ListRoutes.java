package com.dianping.t.server;

import com.dianping.archive.DPObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Deal lists beside the search: searchsuggestgn.bin suggests, for the typed prefix, the city's
 * category names and deal short titles that start with it, each with the count of deals the
 * keyword search would find (most first, none without deals); featureddealgn.bin pages the deals
 * of one topic of data/features.json in its city, nearest first when a position is given.
 */
public class ListRoutes {
	public static void register(final Server server) {
		server.route("searchsuggestgn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				int city = call.requireInt("cityid");
				String prefix = call.require("keyword");
				List<JSONObject> deals = new ArrayList<JSONObject>();
				List<String> words = new ArrayList<String>();
				for (JSONObject d : DealRoutes.deals(server)) {
					if (d.getInt("CityID") == city) {
						deals.add(d);
						words.add(d.getString("ShortTitle"));
					}
				}
				JSONArray cats = new JSONArray(Server.data("categories.json"));
				for (int i = 0; i < cats.length(); i++)
					words.add(0, cats.getJSONObject(i).getString("Name"));
				final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
				for (String w : words) {
					int n = 0;
					for (JSONObject d : deals)
						n += (d.optString("ShortTitle") + d.optString("DealTitle") + d.optString("Title")).contains(w) ? 1 : 0;
					if (w.startsWith(prefix) && n > 0)
						counts.put(w, n);
				}
				List<String> keys = new ArrayList<String>(counts.keySet());
				Collections.sort(keys, new Comparator<String>() {
					public int compare(String a, String b) {
						return counts.get(b) - counts.get(a);
					}
				});
				List<DPObject> list = new ArrayList<DPObject>();
				for (String k : keys.subList(0, Math.min(10, keys.size())))
					list.add(new DPObject("Suggest").edit().putString("Keyword", k).putInt("Count", counts.get(k)).generate());
				return new DPObject("ResultList").edit().putArray("List", list.toArray(new DPObject[0])).putBoolean("IsEnd", true).generate();
			}
		});
		server.route("featureddealgn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				int id = call.requireInt("featureid"), city = call.requireInt("cityid");
				if (call.param("token") != null)
					UserRoutes.user(server, call.param("token"));
				JSONArray features = new JSONArray(Server.data("features.json"));
				for (int i = 0; i < features.length(); i++) {
					JSONObject f = features.getJSONObject(i);
					if (f.getInt("FeatureID") == id && f.getInt("CityID") == city) {
						List<JSONObject> deals = new ArrayList<JSONObject>();
						for (int k = 0; k < f.getJSONArray("DealIDs").length(); k++)
							deals.add(DealRoutes.deal(server, f.getJSONArray("DealIDs").getInt(k)));
						DealRoutes.sortByDistance(deals, call);
						return DealRoutes.page(Arrays.asList(DealRoutes.toDeals(deals)), call.intParam("start", 0))
								.putString("QueryID", DealRoutes.queryId(call)).generate();
					}
				}
				throw new Server.Fail("提示", "该专题不存在");
			}
		});
	}
}
