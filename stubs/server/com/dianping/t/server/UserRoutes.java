package com.dianping.t.server;

import com.dianping.archive.DPObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Users: usergn.bin answers the UserProfile of the token's user, tuanprofilegn.bin its group-buy
 * profile (balance; counts of unused coupons, favourites and usable discounts; phone binding). Users
 * come from data/users.json and are kept while the server runs, so other routes can add or change
 * them.
 */
public class UserRoutes {
	public static void register(final Server server) {
		server.route("usergn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				return profile(user(server, call.require("token")));
			}
		});
		server.route("tuanprofilegn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				JSONObject u = user(server, call.require("token"));
				JSONObject tuan = u.getJSONObject("_tuan");
				String phone = u.optString("Phone");
				int uid = u.getInt("UserID"), receipts = 0;
				for (JSONObject c : DealRoutes.coupons(server)) {
					if (c.getInt("UserID") == uid && OrderRoutes.status(c) == 1)
						receipts++;
				}
				return new DPObject("TuanProfile").edit().putString("Balance", u.optString("Balance"))
						.putInt("ReceiptCount", receipts).putInt("FavCount", RemindRoutes.favorites(server, uid).size())
						.putInt("CouponCount", BuyRoutes.discounts(server, uid).size())
						.putInt("IsRebindEnabled", tuan.optInt("IsRebindEnabled")).putString("MobilePhone", phone)
						.putString("MobilePhoneMasked", u.optString("PhoneMasked"))
						.putInt("AddressCount", AccountRoutes.addressCount(server, u.getInt("UserID"))).generate();
			}
		});
	}

	/** The users (JSON objects as in data/users.json), as kept while the server runs. */
	public static synchronized List<JSONObject> users(Server server) throws Exception {
		List<JSONObject> users = server.state("users", new CopyOnWriteArrayList<JSONObject>());
		if (users.isEmpty()) {
			JSONArray a = new JSONArray(Server.data("users.json"));
			for (int i = 0; i < a.length(); i++)
				users.add(a.getJSONObject(i));
		}
		return users;
	}

	/** The user holding this token; an unknown token is an error answer. */
	public static JSONObject user(Server server, String token) throws Exception {
		for (JSONObject u : users(server)) {
			if (token.equals(u.optString("Token")))
				return u;
		}
		throw new Server.Fail("提示", "请重新登录");
	}

	/** The user as the app's UserProfile object. */
	public static DPObject profile(JSONObject user) throws Exception {
		JSONObject copy = new JSONObject(user.toString());
		copy.remove("_tuan");
		return Server.toDPObject(copy, "UserProfile");
	}
}
