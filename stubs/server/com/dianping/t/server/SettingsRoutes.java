package com.dianping.t.server;

import com.dianping.archive.DPObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Settings, feedback, share bindings, sharing, reviews and web pages:
 * addfeedbackgn.bin keeps feedback (content and a well-formed e-mail required);
 * unbindthirdgn.bin clears a feed bit of the user's FeedFlag (users state of UserRoutes);
 * thirdsharegn.bin keeps a share to bound networks;
 * createreviewgn.bin answers the ReviewProfile of one of the user's bought deals to rate
 * (data/settings.json "rates"), submitreviewgn.bin checks and keeps the review;
 * toreviewlistgn.bin pages the user's rates whose order (OrderId) is paid and not all refunded and
 * that are not reviewed yet;
 * "*.html", "*.htm" and "" (a path ending in "/") answer the page of that name in data/web/.
 */
public class SettingsRoutes {
	private static final String[] STAR_TEXT = { "很差", "较差", "还行", "推荐", "力荐" };

	public static void register(final Server server) {
		server.route("addfeedbackgn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				String content = call.require("content").trim(), email = call.param("email");
				if (content.length() == 0)
					throw new Server.Fail("提示", "请输入反馈内容");
				if (email == null || !email.trim().matches("[\\w.-]+@[\\w-]+(\\.[\\w-]+)+"))
					throw new Server.Fail("提示", "请填写正确的邮箱地址");
				if (call.param("token") != null)
					UserRoutes.user(server, call.param("token"));
				server.state("feedbacks", new CopyOnWriteArrayList<String[]>()).add(new String[] { content, email.trim(), call.param("token") });
				return Server.successMsg("感谢您的反馈，我们会尽快处理");
			}
		});
		server.route("unbindthirdgn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				JSONObject u = UserRoutes.user(server, call.require("token"));
				int feed = call.requireInt("feedtype");
				synchronized (u) {
					int flag = u.optInt("FeedFlag");
					if ((flag & feed) == 0 || Integer.bitCount(feed) != 1)
						return Server.simpleMsg("提示", "该帐号尚未绑定");
					u.put("FeedFlag", flag & ~feed);
				}
				return Server.successMsg("已解除绑定");
			}
		});
		server.route("thirdsharegn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				JSONObject u = UserRoutes.user(server, call.require("token"));
				String content = call.require("content");
				int feed = call.requireInt("feed");
				if (feed == 0 || (feed & ~u.optInt("FeedFlag")) != 0)
					throw new Server.Fail("提示", "请先绑定要分享到的网站");
				server.state("shares", new CopyOnWriteArrayList<String[]>()).add(new String[] { u.optString("UserID"), content, String.valueOf(feed), call.param("type"), call.param("id"), call.param("extra") });
				return Server.successMsg("分享成功");
			}
		});
		server.route("createreviewgn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				JSONObject u = UserRoutes.user(server, call.require("token"));
				JSONObject rate = rate(server, u, call.requireInt("rateid"));
				JSONArray names = rate.getJSONArray("Items");
				DPObject[] items = new DPObject[names.length()];
				for (int i = 0; i < items.length; i++)
					items[i] = new DPObject("Pair").edit().putString("Name", names.getString(i)).putString("ID", "-1").generate();
				DPObject[] extra = { new DPObject("Pair").edit().putString("Name", rate.optString("Tag")).generate() };
				return new DPObject("ReviewProfile").edit().putInt("RateId", rate.getInt("RateId")).putString("Title", rate.getString("Title"))
						.putInt("TotalStar", 0).putStringArray("StarText", STAR_TEXT).putArray("Items", items).putArray("Extra", extra)
						.putInt("MinContentLength", 15).putInt("MaxContentLength", 2000).putString("Content", "").generate();
			}
		});
		server.route("submitreviewgn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				JSONObject u = UserRoutes.user(server, call.require("token"));
				JSONObject rate = rate(server, u, call.requireInt("rateid"));
				int star = call.requireInt("star");
				String[] scores = call.params.containsKey("score") && call.param("score").length() > 0 ? call.param("score").split(",") : new String[0];
				String content = call.require("content").trim();
				if (star < 1 || star > 5)
					throw new Server.Fail("提示", "请选择星级");
				if (scores.length != rate.getJSONArray("Items").length())
					throw new Server.Fail("提示", "请给每一项打分");
				for (String s : scores) {
					if (!s.matches("[0-4]"))
						throw new Server.Fail("提示", "请给每一项打分");
				}
				if (content.length() < 15 || content.length() > 2000)
					throw new Server.Fail("提示", "评价内容需15到2000字");
				reviews(server).put(rate.getInt("RateId"), new DPObject("Review").edit().putInt("RateId", rate.getInt("RateId"))
						.putInt("UserID", u.optInt("UserID")).putInt("Star", star).putString("Score", call.param("score")).putString("Content", content).generate());
				return Server.successMsg("评价成功，感谢您的分享");
			}
		});
		server.route("toreviewlistgn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				JSONObject u = UserRoutes.user(server, call.require("token"));
				JSONArray rates = new JSONObject(Server.data("settings.json")).getJSONArray("rates");
				List<DPObject> list = new ArrayList<DPObject>();
				for (int i = 0; i < rates.length(); i++) {
					JSONObject r = rates.getJSONObject(i), o = OrderRoutes.find(OrderRoutes.orders(server), r.getInt("OrderId"));
					if (o != null && o.getInt("UserID") == u.getInt("UserID") && OrderRoutes.paid(o) && o.optInt("RefundStatus") != 3
							&& !reviews(server).containsKey(r.getInt("RateId")))
						list.add(new DPObject("ToReview").edit().putInt("RateId", r.getInt("RateId")).putString("SubTitle", r.optString("Tag"))
								.putString("Title", DealRoutes.deal(server, o.getInt("DealID")).optString("Title")).generate());
				}
				return DealRoutes.page(list, call.intParam("start", 0)).generate();
			}
		});
		Server.Route page = new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				try {
					return Server.data("web/" + (call.name.length() == 0 ? "index.html" : call.name));
				} catch (FileNotFoundException e) {
					throw new Server.Fail(404, "错误", "没有这个页面: " + call.name);
				}
			}
		};
		server.route("*.html", page);
		server.route("*.htm", page);
		server.route("", page);
	}

	/** The reviews kept while the server runs, by rate id. */
	public static Map<Integer, DPObject> reviews(Server server) {
		return server.state("reviews", new ConcurrentHashMap<Integer, DPObject>());
	}

	/** The user's rate (a bought deal to review) of that id, not yet reviewed; else an error answer. */
	private static JSONObject rate(Server server, JSONObject user, int rateId) throws Exception {
		JSONArray rates = new JSONObject(Server.data("settings.json")).getJSONArray("rates");
		for (int i = 0; i < rates.length(); i++) {
			JSONObject r = rates.getJSONObject(i);
			if (r.getInt("RateId") == rateId && r.getInt("UserID") == user.optInt("UserID")) {
				if (reviews(server).containsKey(rateId))
					throw new Server.Fail("提示", "该团购已评价过了");
				return r;
			}
		}
		throw new Server.Fail("提示", "没有找到要评价的团购");
	}
}
