/*
 * Answers the buying and payment calls from server state under one lock on the server. No payment
 * channel is contacted: an order here is paid when discount and balance cover it, or through
 * notifyupompgn.bin.
 */
package com.dianping.t.server;

import com.dianping.archive.DPObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Buying and paying, with one-key bank pay, on the orders of OrderRoutes and the coupons of
 * DealRoutes, with data/buying.json (payment types, banks, promo codes) and the user's discounts of
 * data/orders.json.
 * <p>
 * createordergn.bin makes (or, for the same callid, remakes) an unpaid order of a deal option: its
 * TotalPrice is the option's price times the count, which must lie between the deal's BuyMixCount
 * (at least 1) and BuyLimit (with IsLimitPerUser, counting what the user bought before); it answers
 * the cashier's PaymentInfo (ID, Balance, usable DiscountList, PaymentType). confirmordergn.bin
 * takes the discount (a usable discount of the user or a promo code of verifyCouponCodegn.bin, at
 * most the total), then the balance (CanUseBalance); when they cover the total the order is paid at
 * once (Flag 0): balance taken, discount used, coupons issued. Otherwise it answers what the chosen
 * channel needs: Flag 1 the Alipay client's order, 2 the Alipay WAP page (alipaywap.html, which
 * leaves it unpaid), 3 UnionPay's order XML, 4 a one-key payment id (its code goes by SMS to the
 * bound mobile, kept in AccountRoutes.codes), 5 the dallanex trade "no||type", 7 WeChat's prepay
 * fields. notifyupompgn.bin pays the order when it brings the merchant order id handed out for it.
 * submitLotterygn.bin enters a lottery deal once per user (state "lotteries"), as a paid order of
 * 0.00 whose Extra holds the lottery number.
 * <p>
 * One-key pay (state "bankbindings", by user): banklistgn.bin pages the banks under "BankList";
 * bindbankgn.bin checks the card (Luhn), holder, identity, mobile and valid date (field errors are
 * Flag 1 with the code as title) and keeps the binding pending under its sign number;
 * bindstatusgn.bin with that externalsignno confirms it, or fails it (Status "2", kept until the next
 * bind request) when the card is not of the bank, and without one answers the user's binding (Status "1") or "0";
 * unbindbankgn.bin removes it. onekeyconfirmgn.bin checks the SMS code; the charge to the card is
 * billing, which answers unpaid (not_have_enough_balance). checkbuystatusgn.bin answers an order's
 * status.
 */
public class BuyRoutes {
	private static final String[] NAMES = { "createordergn.bin", "confirmordergn.bin", "verifyCouponCodegn.bin", "notifyupompgn.bin",
			"submitLotterygn.bin", "alipaywap.html", "checkbuystatusgn.bin", "banklistgn.bin", "bindbankgn.bin", "bindstatusgn.bin",
			"unbindbankgn.bin", "onekeyconfirmgn.bin" };
	private static final Random RANDOM = new Random();

	public static void register(final Server server) {
		Server.Route route = new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				synchronized (server) {
					return BuyRoutes.answer(server, call);
				}
			}
		};
		for (String name : NAMES)
			server.route(name, route);
	}

	/** The one-key bindings, by user id. */
	public static Map<Integer, JSONObject> bindings(Server server) {
		return server.state("bankbindings", new ConcurrentHashMap<Integer, JSONObject>());
	}

	/** The discounts and promo codes used, as "userId:discountId". */
	public static Set<String> usedDiscounts(Server server) {
		return server.state("useddiscounts", ConcurrentHashMap.<String> newKeySet());
	}

	private static Object answer(Server server, Call c) throws Exception {
		if (c.name.equals("checkbuystatusgn.bin")) {
			JSONObject o = find(OrderRoutes.orders(server), "ID", c.requireInt("orderid"));
			if (o == null)
				throw new Server.Fail("提示", "订单不存在");
			return new DPObject("BuyStatus").edit().putInt("Flag", o.getInt("Status") == 2 ? 0 : 1).putInt("Status", o.getInt("Status")).generate();
		}
		if (c.name.equals("banklistgn.bin")) {
			JSONArray banks = data().getJSONArray("banks");
			int start = c.intParam("start", 0), end = Math.min(banks.length(), start + 10);
			List<DPObject> page = new ArrayList<DPObject>();
			for (int i = start; i < end; i++) {
				JSONObject b = new JSONObject(banks.getJSONObject(i).toString()).put("BankLogo", logo(banks.getJSONObject(i).getString("BankId")));
				b.remove("CardPrefix");
				page.add(Server.toDPObject(b, "BankInfo"));
			}
			return new DPObject("ResultList").edit().putArray("BankList", page.toArray(new DPObject[0])).putBoolean("IsEnd", end >= banks.length())
					.putInt("NextStartIndex", end).generate();
		}
		// The page only shows the trade number and fee and says no Alipay service is present.
		// Unlike Alipay's WAP checkout it takes no payment, so the order keeps Status 1.
		if (c.name.equals("alipaywap.html"))
			return "<html><body><p>支付宝网页支付 订单" + c.param("out_trade_no") + " 应付￥" + c.param("total_fee")
					+ "</p><p>此处没有支付宝服务，付款未完成。</p></body></html>";
		JSONObject u = UserRoutes.user(server, c.require("token"));
		int uid = u.getInt("UserID");
		List<JSONObject> orders = OrderRoutes.orders(server);
		switch (c.name) {
		case "createordergn.bin": {
			JSONObject deal = DealRoutes.deal(server, c.requireInt("groupid")), select = find(selects(deal), "ID", c.requireInt("dealid"));
			if (select == null)
				throw new Server.Fail("提示", "该团购不存在");
			if ((deal.optInt("Status") & 2) != 0 || (select.optInt("Status") & 2) != 0)
				throw new Server.Fail("提示", "该团购已卖光");
			if ((deal.optInt("Status") & 4) != 0)
				throw new Server.Fail("提示", "该团购已结束");
			if (empty(c.param("phoneNo")))
				throw new Server.Fail("提示", "您还未绑定手机号,请先绑定.");
			if (deal.optInt("DealType") == 2 && (empty(c.param("deliveryid")) || empty(c.param("deliverytype"))))
				throw new Server.Fail("提示", "请填写收货地址和配送方式");
			int count = c.requireInt("count"), min = Math.max(1, deal.optInt("BuyMixCount")), limit = deal.optInt("BuyLimit");
			if (count < min)
				throw new Server.Fail("提示", "至少买" + min + "份");
			if (limit > 0 && count > limit)
				throw new Server.Fail("提示", "最多买" + limit + "份");
			JSONObject o = null;
			for (JSONObject x : orders) {
				if (x.getInt("UserID") == uid && x.getInt("Status") == 1
						&& (x.getInt("ID") == c.intParam("orderId", 0) || x.optString("CallID").equals(c.param("callid"))))
					o = x;
			}
			int bought = 0;
			for (JSONObject x : orders) {
				if (x != o && x.getInt("UserID") == uid && x.getInt("DealID") == deal.getInt("ID") && x.getInt("Status") != 1 && x.getInt("Status") != 8)
					bought += x.getInt("Count");
			}
			if (deal.optBoolean("IsLimitPerUser") && limit > 0 && bought + count > limit)
				throw new Server.Fail("提示", "每人限购" + limit + "份，您已购买" + bought + "份");
			if (o == null)
				orders.add(o = new JSONObject().put("ID", OrderRoutes.nextId(orders, 7001)).put("UserID", uid).put("Status", 1).put("RefundStatus", 0));
			o.put("DealID", deal.getInt("ID")).put("Count", count).put("TotalPrice", money(select.getString("Price")).multiply(new BigDecimal(count)).toPlainString())
					.put("Time", System.currentTimeMillis()).put("CallID", c.param("callid")).put("Phone", c.param("phoneNo"))
					.put("Memo", c.param("memo")).put("InvoiceTitle", c.param("invoicetitle")).put("DeliveryID", c.param("deliveryid"))
					.put("RelativeDeal", new JSONObject().put("DealSelectList", new JSONArray().put(select)));
			List<DPObject> discounts = new ArrayList<DPObject>();
			for (JSONObject d : discounts(server, uid))
				discounts.add(Server.toDPObject(d, "Discount"));
			JSONArray types = data().getJSONArray("paymentTypes");
			DPObject[] pays = new DPObject[types.length()];
			for (int i = 0; i < pays.length; i++) {
				JSONObject t = new JSONObject(types.getJSONObject(i).toString());
				t.remove("Flag");
				pays[i] = Server.toDPObject(t, "Pair");
			}
			return new DPObject("PaymentInfo").edit().putInt("ID", o.getInt("ID")).putString("TotalPrice", o.getString("TotalPrice"))
					.putString("Balance", u.optString("Balance", "0")).putArray("PaymentType", pays)
					.putArray("DiscountList", deal.optBoolean("CanUseDiscount") ? discounts.toArray(new DPObject[0]) : new DPObject[0]).generate();
		}
		case "confirmordergn.bin": {
			JSONObject o = order(orders, uid, c.requireInt("orderid")), deal = DealRoutes.deal(server, o.getInt("DealID")), d = null;
			BigDecimal total = money(o.getString("TotalPrice")), discount = BigDecimal.ZERO;
			if (!empty(c.param("discountid")) && c.param("discountid").matches("\\d+")) {
				if (!deal.optBoolean("CanUseDiscount"))
					throw new Server.Fail("提示", "本单不可使用优惠");
				int id = Integer.parseInt(c.param("discountid"));
				if ((d = find(discounts(server, uid), "ID", id)) == null && (d = find(usable(server, uid, data().getJSONArray("promoCodes")), "ID", id)) == null)
					throw new Server.Fail("提示", "该优惠已不可使用");
				discount = money(d.getString("Price")).min(total);
			}
			BigDecimal balance = deal.optBoolean("CanUseBalance") ? money(u.optString("Balance", "0")).max(BigDecimal.ZERO).min(total.subtract(discount))
					: BigDecimal.ZERO, needPay = total.subtract(discount).subtract(balance);
			o.put("DiscountID", d == null ? 0 : d.getInt("ID")).put("Discount", discount.toPlainString()).put("BalanceUsed", balance.toPlainString())
					.put("NeedPay", needPay.toPlainString());
			if (needPay.signum() <= 0) {
				pay(server, o);
				return result(0, "支付成功");
			}
			JSONObject type = find(data().getJSONArray("paymentTypes"), "ID", c.param("paymenttype") == null ? "" : c.param("paymenttype").trim());
			if (type == null)
				throw new Server.Fail("提示", "请选择支付方式");
			String id = String.valueOf(o.getInt("ID")), fee = needPay.toPlainString(), merchant = id + "-" + (100000 + RANDOM.nextInt(900000));
			o.put("PaymentType", type.getString("ID")).put("MerchantOrderID", merchant);
			switch (type.getInt("Flag")) {
			case 1:
				// The partner value is fixed, and the string has no sign or sign_type field. The
				// order string the real Alipay client SDK takes carries both.
				return result(1, "partner=\"2088000000000000\"&out_trade_no=\"" + merchant + "\"&subject=\"" + deal.optString("ShortTitle") + "\"&total_fee=\""
						+ fee + "\"");
			case 2:
				return result(2, "http://" + c.headers.get("host") + "/alipaywap.html?out_trade_no=" + merchant + "&total_fee=" + fee);
			case 3:
				return result(3, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><upomp application=\"LanchPay.Req\"><merchantOrderId>" + merchant
						+ "</merchantOrderId><merchantOrderAmt>" + needPay.movePointRight(2).intValue() + "</merchantOrderAmt></upomp>");
			case 4: {
				JSONObject b = bindings(server).get(uid);
				if (b == null || !"1".equals(b.getString("Status")))
					throw new Server.Fail(400, "提示", "not_bind|您还未开通银行卡一键支付", 1);
				AccountRoutes.codes(server).put(b.getString("_Mobile"), String.valueOf(100000 + RANDOM.nextInt(900000)));
				server.state("onekeypays", new ConcurrentHashMap<String, JSONObject>()).put(merchant, new JSONObject().put("OrderID", o.getInt("ID"))
						.put("UserID", uid).put("Tries", 0));
				return result(4, merchant);
			}
			case 5:
				return result(5, merchant + "||1");
			default:
				// The partnerid is fixed, and sign is the hex of Java's hashCode of the merchant
				// id. WeChat Pay's sign is an MD5 or HMAC-SHA256 signature over the request
				// fields.
				return result(7, "partnerid=1900000109&prepayid=wx" + merchant + "&noncestr=" + Integer.toHexString(RANDOM.nextInt()) + "&timestamp="
						+ System.currentTimeMillis() / 1000 + "&package=Sign=WXPay&sign=" + Integer.toHexString(merchant.hashCode()));
			}
		}
		case "notifyupompgn.bin": {
			JSONObject o = find(orders, "ID", c.requireInt("orderid"));
			if (o == null || o.getInt("UserID") != uid || !c.require("merchantorderid").equals(o.optString("MerchantOrderID")))
				throw new Server.Fail("提示", "支付结果与订单不符");
			if (o.getInt("Status") == 1)
				pay(server, o);
			return Server.successMsg("支付成功");
		}
		case "verifyCouponCodegn.bin": {
			if (!DealRoutes.deal(server, c.requireInt("groupid")).optBoolean("CanUseDiscount"))
				throw new Server.Fail("提示", "本单不可使用优惠");
			for (JSONObject p : usable(server, uid, data().getJSONArray("promoCodes"))) {
				if (p.getString("Code").equalsIgnoreCase(c.require("code").trim())) {
					p.remove("Code");
					return Server.toDPObject(p, "Discount");
				}
			}
			throw new Server.Fail("提示", "优惠代码无效或已使用");
		}
		case "submitLotterygn.bin": {
			JSONObject deal = DealRoutes.deal(server, c.requireInt("groupid"));
			if (deal.optInt("DealType") != 3 || !DealRoutes.onSale(deal))
				throw new Server.Fail("提示", "该抽奖已结束");
			List<JSONObject> lots = server.state("lotteries", new CopyOnWriteArrayList<JSONObject>());
			for (JSONObject l : lots) {
				if (l.getInt("UserID") == uid && l.getInt("DealID") == deal.getInt("ID"))
					throw new Server.Fail("提示", "您已参加过本次抽奖，抽奖号" + l.getInt("Number"));
			}
			int number = 100001 + lots.size();
			lots.add(new JSONObject().put("UserID", uid).put("DealID", deal.getInt("ID")).put("Number", number));
			orders.add(new JSONObject().put("ID", OrderRoutes.nextId(orders, 7001)).put("UserID", uid).put("DealID", deal.getInt("ID")).put("Count", 1)
					.put("TotalPrice", "0.00").put("Status", 2).put("Time", System.currentTimeMillis())
					.put("Extra", new JSONArray().put(new JSONObject().put("ID", String.valueOf(number)))));
			return Server.successMsg("您的抽奖号是" + number);
		}
		case "bindbankgn.bin": {
			JSONObject bank = find(data().getJSONArray("banks"), "BankId", c.require("bankid"));
			String card = str(c, "cardno").replace(" ", ""), name = str(c, "name"), identity = str(c, "identity"), mobile = str(c, "mobile");
			if (bank == null)
				throw new Server.Fail(400, "illegal_argument", "暂不支持该银行", 1);
			if (!card.matches("\\d{12,19}") || !luhn(card))
				throw new Server.Fail(400, "verify_fail_of_card_no", "银行卡号有误，请核对", 1);
			if (name.isEmpty())
				throw new Server.Fail(400, "verify_fail_of_real_name", "请填写持卡人姓名", 1);
			if (!identity.matches("\\d{15}|\\d{17}[\\dXx]"))
				throw new Server.Fail(400, "verify_fail_of_cert_no", "身份证号码有误，请核对", 1);
			if (!mobile.matches("1\\d{10}"))
				throw new Server.Fail(400, "verify_fail_of_mobile", "手机号码有误，请核对", 1);
			if (bank.getBoolean("NeedValidDate") && !str(c, "validdate").matches("(0[1-9]|1[0-2])/\\d\\d"))
				throw new Server.Fail(400, "verify_fail_of_valid_date", "卡片有效期有误，请核对", 1);
			JSONObject old = bindings(server).get(uid);
			if (old != null && "1".equals(old.getString("Status")))
				throw new Server.Fail("提示", "您已开通银行卡一键支付，请先解绑");
			String signNo = "SN" + uid + (100000 + RANDOM.nextInt(900000));
			bindings(server).put(uid, new JSONObject().put("SignNo", signNo).put("Status", "0").put("BankId", bank.getString("BankId"))
					.put("BankName", bank.getString("BankName")).put("CardNo", card.substring(0, 4) + " **** **** " + card.substring(card.length() - 4))
					.put("Name", "*" + name.substring(1)).put("Identity", identity.substring(0, 4) + "**********" + identity.substring(identity.length() - 4))
					.put("Mobile", mobile.substring(0, 3) + "****" + mobile.substring(7)).put("_Mobile", mobile)
					.put("_Match", card.startsWith(bank.getString("CardPrefix"))));
			return Server.successMsg(signNo);
		}
		case "bindstatusgn.bin": {
			JSONObject b = bindings(server).get(uid);
			if (!empty(c.param("externalsignno"))) {
				if (b == null || !b.getString("SignNo").equals(c.param("externalsignno")))
					throw new Server.Fail(400, "提示", "绑定申请已失效，请重新绑定", 1);
				// A failed binding stays answerable (Status "2") until the next bind request replaces it.
				if ("0".equals(b.getString("Status")) && !b.getBoolean("_Match"))
					b.put("Status", "2").put("ResultCode", "card_not_match_bank").put("Description", "卡号与所选银行不符，未能开通|请核对银行后重新绑定，如有疑问请致电 021-12345678");
				else if ("0".equals(b.getString("Status")))
					b.put("Status", "1");
			} else if (b == null || !"1".equals(b.getString("Status")))
				return new DPObject("BindInfo").edit().putString("Status", "0").generate();
			JSONObject copy = new JSONObject(b.toString());
			for (Iterator<String> k = b.keys(); k.hasNext();) {
				String key = k.next();
				if (key.startsWith("_"))
					copy.remove(key);
			}
			return Server.toDPObject(copy, "BindInfo");
		}
		case "unbindbankgn.bin": {
			JSONObject b = bindings(server).get(uid);
			if (b == null || !"1".equals(b.getString("Status")) || !b.getString("SignNo").equals(c.require("externalsignno")))
				throw new Server.Fail("提示", "没有可解除的银行卡");
			bindings(server).remove(uid);
			return Server.successMsg("银行卡一键支付已关闭");
		}
		default: { // onekeyconfirmgn.bin
			Map<String, JSONObject> pays = server.state("onekeypays", new ConcurrentHashMap<String, JSONObject>());
			JSONObject p = pays.get(c.require("paymentid")), b = bindings(server).get(uid);
			if (p == null || b == null || p.getInt("UserID") != uid || p.getInt("OrderID") != c.requireInt("orderid"))
				throw new Server.Fail(400, "validatecode_is_not_exist", "验证码已失效，请重新获取", 1);
			if (!c.require("ackno").trim().equals(AccountRoutes.codes(server).get(b.getString("_Mobile")))) {
				p.put("Tries", p.getInt("Tries") + 1);
				if (p.getInt("Tries") < 5)
					throw new Server.Fail(400, "validatecode_answer_error", "验证码错误，请重新输入", 1);
				pays.remove(c.param("paymentid"));
				throw new Server.Fail(400, "validatecode_exceed_limited", "验证码错误次数过多，请重新获取", 1);
			}
			pays.remove(c.param("paymentid"));
			AccountRoutes.codes(server).remove(b.getString("_Mobile"));
			// A right code also ends in a failure. The card is never charged, so one-key pay never
			// pays an order, and the order stays unpaid.
			throw new Server.Fail(400, "not_have_enough_balance", "银行卡余额不足，扣款未成功|您可以更换银行卡，或选择其他支付方式", 1);
		}
		}
	}

	/** Pays the order: takes the balance share, uses the discount, counts the sale and issues a coupon or prepaid card per unit of such a deal. */
	static void pay(Server server, JSONObject o) throws Exception {
		JSONObject u = find(UserRoutes.users(server), "UserID", o.getInt("UserID")), deal = DealRoutes.deal(server, o.getInt("DealID"));
		u.put("Balance", money(u.optString("Balance", "0")).subtract(money(o.optString("BalanceUsed", "0"))).toPlainString());
		if (o.optInt("DiscountID") != 0)
			usedDiscounts(server).add(o.getInt("UserID") + ":" + o.getInt("DiscountID"));
		o.put("Status", 2).put("Time", System.currentTimeMillis());
		deal.put("Count", deal.optInt("Count") + o.getInt("Count"));
		List<JSONObject> coupons = DealRoutes.coupons(server);
		for (int i = 0; deal.optInt("DealType", 1) == 1 && i < o.getInt("Count"); i++)
			coupons.add(new JSONObject().put("ID", OrderRoutes.nextId(coupons, 5001)).put("UserID", o.getInt("UserID")).put("DealID", deal.getInt("ID"))
					.put("OrderId", o.getInt("ID")).put("Title", deal.optString("Title")).put("IsUsed", false).put("IsExpired", false)
					.put("Date", deal.optLong("Time")).put("Code", new JSONObject().put("Type", 1)
							.put("Name", String.valueOf(100000 + RANDOM.nextInt(900000)) + (100000 + RANDOM.nextInt(900000)))));
		List<JSONObject> cards = OrderRoutes.prepaidCards(server);
		for (int i = 0; deal.optInt("DealType") == 4 && i < o.getInt("Count"); i++)
			cards.add(new JSONObject().put("ID", OrderRoutes.nextId(cards, 6001)).put("UserID", o.getInt("UserID")).put("OrderId", o.getInt("ID"))
					.put("Title", deal.optString("Title")).put("CardNo", "8800" + (100000 + RANDOM.nextInt(900000))).put("Balance", String.valueOf(deal.get("OriginalPrice"))));
	}

	/** The deal's options (detail data), else the deal itself as its one option. */
	static JSONArray selects(JSONObject deal) throws Exception {
		JSONObject extra = new JSONObject(Server.data("detail.json")).getJSONObject("deals").optJSONObject(String.valueOf(deal.getInt("ID")));
		if (extra != null && extra.has("DealSelectList"))
			return extra.getJSONArray("DealSelectList");
		return new JSONArray().put(new JSONObject().put("_class", "DealSelect").put("ID", deal.getInt("DealID")).put("Title", deal.optString("DealTitle"))
				.put("Price", String.valueOf(deal.get("Price"))).put("Status", 0).put("DealType", deal.optInt("DealType")));
	}

	/** The user's discounts (data/orders.json) in force and not used yet. */
	static List<JSONObject> discounts(Server server, int uid) throws Exception {
		JSONArray all = new JSONObject(Server.data("orders.json")).getJSONArray("discounts"), mine = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getInt("UserID") == uid)
				mine.put(all.getJSONObject(i));
		}
		List<JSONObject> out = usable(server, uid, mine);
		for (JSONObject d : out)
			d.remove("UserID");
		return out;
	}

	private static List<JSONObject> usable(Server server, int uid, JSONArray list) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		long now = System.currentTimeMillis();
		for (int i = 0; i < list.length(); i++) {
			JSONObject d = list.getJSONObject(i);
			if (d.optLong("BeginDate") <= now && now < d.getLong("Date") && !usedDiscounts(server).contains(uid + ":" + d.getInt("ID")))
				out.add(new JSONObject(d.toString()));
		}
		return out;
	}

	private static JSONObject order(List<JSONObject> orders, int uid, int id) throws Exception {
		JSONObject o = find(orders, "ID", id);
		if (o == null || o.getInt("UserID") != uid)
			throw new Server.Fail("提示", "订单不存在");
		if (o.getInt("Status") != 1)
			throw new Server.Fail(400, "提示", "该订单已支付或已关闭", 1);
		return o;
	}

	private static JSONObject find(List<JSONObject> list, String key, Object value) {
		for (JSONObject o : list) {
			if (String.valueOf(value).equals(o.opt(key) == null ? null : String.valueOf(o.opt(key))))
				return o;
		}
		return null;
	}

	private static JSONObject find(JSONArray a, String key, Object value) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++)
			list.add(a.getJSONObject(i));
		return find(list, key, value);
	}

	private static DPObject result(int flag, String content) {
		return new DPObject("PayResult").edit().putInt("Flag", flag).putString("Content", content).generate();
	}

	static BigDecimal money(String s) {
		return new BigDecimal(s.trim()).setScale(2, RoundingMode.HALF_UP);
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String str(Call c, String key) {
		return c.param(key) == null ? "" : c.param(key).trim();
	}

	private static boolean luhn(String card) {
		int sum = 0;
		for (int i = 0; i < card.length(); i++) {
			int d = card.charAt(card.length() - 1 - i) - '0';
			sum += i % 2 == 0 ? d : d * 2 > 9 ? d * 2 - 9 : d * 2;
		}
		return sum % 10 == 0;
	}

	/** A bank's logo: a small PNG in a colour of its own, as Base64. */
	private static String logo(String bankId) throws Exception {
		BufferedImage img = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(bankId.hashCode() & 0xFFFFFF));
		g.fillRect(0, 0, 24, 24);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	private static JSONObject data() throws Exception {
		return new JSONObject(Server.data("buying.json"));
	}
}
