package com.dianping.t.server;

import com.dianping.archive.DPObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Deal detail, shops, reviews, photos and images, on the deals of DealRoutes (a deal's shops are
 * its ShopIDs) and data/detail.json (shops, reviews, photos, dishes, and extra detail fields by deal
 * id): dealgn.bin (a deal with its review counts, and the token's favourite flag and remind status),
 * dealreviewinfogn.bin, bestshopgn.bin (the deal's shop nearest to lat,lng), moredealsgn.bin,
 * seeagaindealsgn.bin, addfavoritedealgn.bin and add/delremindgn.bin (on the favourites and reminds
 * that RemindRoutes keeps per user), dealreviewlistgn.bin, reviewgn.bin, firstreviewgn.bin,
 * shoplistgn.bin, shopgn.bin, shopdishgn.bin, shopphotolistgn.bin, dishphotolistgn.bin, and every
 * "*.jpg" / "*.png" as a small image coloured by its name. Photo URLs point at this server.
 */
public class DetailRoutes {

	public static void register(final Server server) {
		server.route("dealgn.bin", new Server.Route() {
			public Object answer(Call call) throws Exception {
				return deal(server, DealRoutes.deal(server, call.requireInt("id")), call.param("token"));
			}
		});
		server.route("dealreviewinfogn.bin", new Server.Route() {
			public Object answer(Call call) throws Exception {
				List<JSONObject> reviews = find("reviews", "DealID", DealRoutes.deal(server, call.requireInt("dealid")).getInt("ID"));
				DPObject.Editor e = new DPObject("DealReviewInfo").edit();
				if (!reviews.isEmpty()) {
					int stars = 0, good = 0;
					for (JSONObject r : reviews) {
						stars += r.getInt("Star");
						good += r.getInt("Star") >= 40 ? 1 : 0;
					}
					int star = stars / reviews.size();
					e.putObject("RateInfo", new DPObject("RateInfo").edit().putString("RateScore", String.format("%.1f", star / 10.0))
							.putInt("RateStar", star / 5 * 5).putString("ScoreCountDescription", reviews.size() + "人评价")
							.putString("GoodReviewPercent", "好评率" + good * 100 / reviews.size() + "%").generate());
					e.putObject("Review", review(reviews.get(0)));
				}
				return e.generate();
			}
		});
		server.route("bestshopgn.bin", new Server.Route() {
			public Object answer(Call call) throws Exception {
				List<JSONObject> shops = shopsOfDeal(server, DealRoutes.deal(server, call.requireInt("dealgroupid")).getInt("ID"), call);
				if (shops.isEmpty())
					throw new Server.Fail("提示", "该团购暂无适用商户");
				return new DPObject("DealShop").edit().putObject("Shop", shop(server, shops.get(0)))
						.putBoolean("IsNearest", DealRoutes.position(call) != null).generate();
			}
		});
		server.route("moredealsgn.bin", new Server.Route() {
			public Object answer(Call call) throws Exception {
				return otherDeals(server, call, DealRoutes.deal(server, call.requireInt("dealgroupid")), false, 3);
			}
		});
		server.route("seeagaindealsgn.bin", new Server.Route() {
			public Object answer(Call call) throws Exception {
				return otherDeals(server, call, DealRoutes.deal(server, call.requireInt("dealid")), true, 5);
			}
		});
		server.route("addfavoritedealgn.bin", new Server.Route() {
			public Object answer(Call call) throws Exception {
				List<Integer> favorites = RemindRoutes.favorites(server, UserRoutes.user(server, call.require("token")).getInt("UserID"));
				int id = DealRoutes.deal(server, call.requireInt("groupid")).getInt("ID");
				if (favorites.contains(id))
					return flag(1, "您已收藏过该团购");
				favorites.add(0, id);
				return flag(0, "收藏成功");
			}
		});
		server.route("addremindgn.bin", new Server.Route() {
			public Object answer(Call call) throws Exception {
				JSONObject user = UserRoutes.user(server, call.require("token"));
				JSONObject deal = DealRoutes.deal(server, call.requireInt("groupid"));
				if (user.optString("Phone").length() == 0)
					throw new Server.Fail("提示", "请先绑定手机号");
				List<JSONObject> reminds = RemindRoutes.reminds(server, user.getInt("UserID"));
				for (JSONObject s : shopsOfDeal(server, deal.getInt("ID"), null)) {
					if (RemindRoutes.remind(server, user.getInt("UserID"), s.getInt("ID")) == null)
						reminds.add(new JSONObject().put("ShopGroupID", s.getInt("ID")).put("DealID", deal.getInt("ID"))
								.put("CityID", call.intParam("cityid", deal.getInt("CityID"))).put("AddDate", System.currentTimeMillis()));
				}
				return flag(RemindRoutes.remindStatus(server, user.getInt("UserID"), deal), "已成功设置开团提醒");
			}
		});
		server.route("delremindgn.bin", new Server.Route() {
			public Object answer(Call call) throws Exception {
				int user = UserRoutes.user(server, call.require("token")).getInt("UserID");
				JSONObject deal = DealRoutes.deal(server, call.requireInt("groupid"));
				for (JSONObject s : shopsOfDeal(server, deal.getInt("ID"), null))
					RemindRoutes.reminds(server, user).remove(RemindRoutes.remind(server, user, s.getInt("ID")));
				return flag(RemindRoutes.remindStatus(server, user, deal), "已取消开团提醒");
			}
		});
		server.route("dealreviewlistgn.bin", new Server.Route() {
			public Object answer(Call call) throws Exception {
				int id = DealRoutes.deal(server, call.requireInt("dealid")).getInt("ID");
				return DealRoutes.page(reviews(find("reviews", "DealID", id)), call.intParam("start", 0)).putString("EmptyMsg", "暂无评价").generate();
			}
		});
		server.route("reviewgn.bin", new Server.Route() {
			public Object answer(Call call) throws Exception {
				JSONObject shop = shopById(call.requireInt("shopid"));
				int type = call.intParam("type", 0), user = 0;
				if (call.param("token") != null)
					user = UserRoutes.user(server, call.param("token")).getInt("UserID");
				List<JSONObject> list = new ArrayList<JSONObject>();
				JSONObject own = null;
				for (JSONObject r : find("reviews", "ShopID", shop.getInt("ID"))) {
					if (type == 1 && r.getInt("DealID") == 0)
						continue;
					if (user != 0 && r.getJSONObject("User").getInt("ID") == user)
						own = r;
					else
						list.add(r);
				}
				DPObject.Editor e = DealRoutes.page(reviews(list), call.intParam("start", 0)).putString("EmptyMsg", type == 1 ? "暂无团购点评" : "暂无点评");
				return (own == null ? e : e.putObject("OwnerReview", review(own))).generate();
			}
		});
		server.route("firstreviewgn.bin", new Server.Route() {
			public Object answer(Call call) throws Exception {
				List<JSONObject> reviews = find("reviews", "ShopID", shopById(call.requireInt("shopid")).getInt("ID"));
				DPObject.Editor e = new DPObject("FirstReview").edit().putInt("Count", reviews.size());
				if (!reviews.isEmpty())
					e.putObject("Review", review(reviews.get(0))).putInt("Type", reviews.get(0).getInt("DealID") > 0 ? 1 : 0);
				return e.generate();
			}
		});
		server.route("shoplistgn.bin", new Server.Route() {
			public Object answer(Call call) throws Exception {
				List<DPObject> shops = new ArrayList<DPObject>();
				for (JSONObject s : shopsOfDeal(server, DealRoutes.deal(server, call.requireInt("dealid")).getInt("ID"), call))
					shops.add(shop(server, s));
				return DealRoutes.page(shops, call.intParam("start", 0)).generate();
			}
		});
		server.route("shopgn.bin", new Server.Route() {
			public Object answer(Call call) throws Exception {
				JSONObject s = shopById(call.requireInt("shopid"));
				List<JSONObject> deals = new ArrayList<JSONObject>();
				for (JSONObject d : DealRoutes.deals(server)) {
					if (("," + d.getString("ShopIDs") + ",").contains("," + s.getInt("ID") + ",") && DealRoutes.onSale(d))
						deals.add(d);
				}
				return shop(server, s).edit().putObject("Deals", new DPObject("DealList").edit().putArray("List", DealRoutes.toDeals(deals)).generate()).generate();
			}
		});
		server.route("shopdishgn.bin", new Server.Route() {
			public Object answer(Call call) throws Exception {
				int shop = shopById(call.requireInt("shopid")).getInt("ID");
				List<DPObject> dishes = new ArrayList<DPObject>();
				for (JSONObject d : find("dishes", "ShopID", shop)) {
					DPObject.Editor e = new DPObject("Dish").edit().putInt("ID", d.getInt("ID")).putString("Name", d.getString("Name"));
					List<JSONObject> photos = find("photos", "DishID", d.getInt("ID"));
					dishes.add((photos.isEmpty() ? e : e.putObject("DefaultPic", photo(server, photos.get(0)))).generate());
				}
				return DealRoutes.page(dishes, call.intParam("start", 0)).putString("EmptyMsg", "暂无网友推荐").generate();
			}
		});
		server.route("shopphotolistgn.bin", new Server.Route() {
			public Object answer(Call call) throws Exception {
				int filter = call.intParam("filter", 0);
				List<DPObject> photos = new ArrayList<DPObject>();
				for (JSONObject p : find("photos", "ShopID", shopById(call.requireInt("shopid")).getInt("ID"))) {
					if (filter == 0 || (p.getInt("Type") & filter) != 0)
						photos.add(photo(server, p));
				}
				return DealRoutes.page(photos, call.intParam("start", 0)).putString("EmptyMsg", "暂无图片").generate();
			}
		});
		server.route("dishphotolistgn.bin", new Server.Route() {
			public Object answer(Call call) throws Exception {
				int shop = shopById(call.requireInt("shopid")).getInt("ID"), dish = call.requireInt("dishid");
				List<DPObject> photos = new ArrayList<DPObject>();
				for (JSONObject p : find("photos", "DishID", dish)) {
					if (p.getInt("ShopID") == shop)
						photos.add(photo(server, p));
				}
				return DealRoutes.page(photos, call.intParam("start", 0)).generate();
			}
		});
		Server.Route image = new Server.Route() {
			public Object answer(Call call) throws Exception {
				String format = call.name.endsWith(".png") ? "png" : "jpg";
				BufferedImage img = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				g.setColor(new Color(0x404040 | (call.name.hashCode() & 0xBFBFBF)));
				g.fillRect(0, 0, 96, 64);
				g.dispose();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(img, format, out);
				return out.toByteArray();
			}
		};
		server.route("*.jpg", image);
		server.route("*.png", image);
	}

	/** The deal as the detail page reads it: data/detail.json's extra fields, shops, counts and the token's flags. */
	static DPObject deal(Server server, JSONObject d, String token) throws Exception {
		JSONObject deal = new JSONObject(d.toString());
		int id = deal.getInt("ID");
		JSONObject extra = data().getJSONObject("deals").optJSONObject(String.valueOf(id));
		for (Iterator<String> keys = extra == null ? null : extra.keys(); keys != null && keys.hasNext();) {
			String key = keys.next();
			deal.put(key, extra.get(key));
		}
		if (!deal.has("DetailPhotos"))
			deal.put("DetailPhotos", new JSONArray().put(deal.optString("BigPhoto")));
		if (!deal.has("DealSelectList"))
			deal.put("DealSelectList", BuyRoutes.selects(d));
		deal.put("RegionName", name("regions.json", deal.optInt("RegionID")));
		int user = token == null ? 0 : UserRoutes.user(server, token).getInt("UserID");
		deal.put("Isterested", user != 0 && RemindRoutes.favorites(server, user).contains(id));
		if (deal.optInt("TuanRemindStatus") != 1)
			deal.put("TuanRemindStatus", user != 0 ? RemindRoutes.remindStatus(server, user, d) : d.getString("ShopIDs").contains(",") ? 3 : 2);
		List<JSONObject> reviews = find("reviews", "DealID", id);
		int good = 0;
		for (JSONObject r : reviews)
			good += r.getInt("Star") >= 40 ? 1 : 0;
		deal.put("TotalReview", reviews.isEmpty() ? "" : String.valueOf(reviews.size()));
		deal.put("TotalReviewRecommend", good == 0 ? "" : String.valueOf(good));
		return Server.toDPObject(deal, "Deal");
	}

	/** The city's other deals on sale (of the same top category when sameCategory), nearest first, at most max. */
	static DPObject otherDeals(Server server, Call call, JSONObject deal, boolean sameCategory, int max) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject d : DealRoutes.deals(server)) {
			if (d != deal && d.getInt("CityID") == deal.getInt("CityID") && DealRoutes.onSale(d)
					&& (!sameCategory || DealRoutes.topCategory(d.getInt("CategoryID")) == DealRoutes.topCategory(deal.getInt("CategoryID"))))
				list.add(d);
		}
		DealRoutes.sortByDistance(list, call);
		return new DPObject("ResultList").edit().putArray("List", DealRoutes.toDeals(list.subList(0, Math.min(max, list.size()))))
				.putString("QueryID", DealRoutes.queryId(call)).generate();
	}

	static JSONObject data() throws Exception {
		return new JSONObject(Server.data("detail.json"));
	}

	/** The entries of the data list whose field equals value, in data order. */
	static List<JSONObject> find(String list, String field, int value) throws Exception {
		JSONArray a = data().getJSONArray(list);
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) {
			if (a.getJSONObject(i).optInt(field) == value)
				out.add(a.getJSONObject(i));
		}
		return out;
	}

	static JSONObject shopById(int id) throws Exception {
		List<JSONObject> shops = find("shops", "ID", id);
		if (shops.isEmpty())
			throw new Server.Fail("提示", "该商户不存在");
		return shops.get(0);
	}

	/** The shops of the deal's ShopIDs, nearest first when the call gives lat,lng. */
	static List<JSONObject> shopsOfDeal(Server server, int dealId, Call call) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (String id : DealRoutes.deal(server, dealId).getString("ShopIDs").split(","))
			out.addAll(find("shops", "ID", Integer.parseInt(id.trim())));
		final double[] pos = call == null ? null : DealRoutes.position(call);
		if (pos != null) {
			Collections.sort(out, new Comparator<JSONObject>() {
				public int compare(JSONObject x, JSONObject y) {
					return Double.compare(DealRoutes.distance(x, pos), DealRoutes.distance(y, pos));
				}
			});
		}
		return out;
	}

	/** A shop with what is derived from it: region and category names, type, prices, scores, phones, picture. */
	static DPObject shop(Server server, JSONObject s) throws Exception {
		JSONObject shop = new JSONObject(s.toString());
		int type = DealRoutes.topCategory(shop.getInt("CategoryID"));
		String[] scores = shop.getString("Scores").split(" ");
		List<JSONObject> photos = find("photos", "ShopID", shop.getInt("ID"));
		shop.remove("Scores");
		shop.put("RegionName", name("regions.json", shop.getInt("RegionID"))).put("CategoryName", name("categories.json", shop.getInt("CategoryID")))
				.put("ShopType", type).put("Status", 0).put("PriceText", "人均￥" + shop.getInt("AvgPrice")).put("DishTags", shop.optString("DishTags"))
				.put("ScoreText", type == 10 ? "口味: 环境: 服务:" : "效果: 环境: 服务:").put("ScoreEx1", scores[0]).put("ScoreEx2", scores[1])
				.put("ScoreEx3", scores[2]).put("PhoneNos", new JSONArray().put(shop.getString("PhoneNo")))
				.put("DefaultPic", photos.isEmpty() ? server.domain() + "shop/" + shop.getInt("ID") + ".jpg" : server.domain() + "photo/" + photos.get(0).getInt("ID") + "_s.jpg");
		return Server.toDPObject(shop, "Shop");
	}

	static DPObject review(JSONObject r) throws Exception {
		return Server.toDPObject(r, "Review");
	}

	static List<DPObject> reviews(List<JSONObject> list) throws Exception {
		List<DPObject> out = new ArrayList<DPObject>();
		for (JSONObject r : list)
			out.add(review(r));
		return out;
	}

	/** A photo with its picture's URLs (Url, ThumbUrl) on this server. */
	static DPObject photo(Server server, JSONObject p) throws Exception {
		String url = server.domain() + "photo/" + p.getInt("ID");
		return Server.toDPObject(p, "ShopPhoto").edit().putString("Url", url + ".jpg").putString("ThumbUrl", url + "_s.jpg").generate();
	}

	static String name(String file, int id) throws Exception {
		JSONArray a = new JSONArray(Server.data(file));
		for (int i = 0; i < a.length(); i++) {
			if (a.getJSONObject(i).getInt("ID") == id)
				return a.getJSONObject(i).getString("Name");
		}
		return "";
	}

	static DPObject flag(int flag, String content) {
		return new DPObject("SuccessMsg").edit().putInt("Flag", flag).putString("Content", content).generate();
	}
}
