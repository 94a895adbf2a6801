package com.dianping.t.server;

import com.dianping.archive.DPObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Orders, refunds, coupons of an order, sending a coupon, batch codes, vouchers and red envelopes;
 * a ticket order's reservation (a date of the coming week), its entry voucher by SMS, prepaid cards.
 * orderlistgn.bin filters 0 all, 1 unpaid, 2 paid, 3 lottery (DealType 3), 5 refunded.
 * <p>
 * The store, shared with the buying routes: state "orders" (OrderRoutes.orders) holds one JSON
 * object per order: ID, UserID, DealID, Count, TotalPrice (string), Status, RefundStatus, Time and
 * any other Order field (Title, Photo, DealType default to the deal's; "RelativeDeal" holds fields
 * laid over the deal, e.g. a reservation). State "coupons" (DealRoutes.coupons) holds the live
 * coupons: ID, UserID, DealID, OrderId, Title, Code{Type, Name}, IsUsed, IsExpired, Date. A refund
 * moves its coupons out of "coupons" into a record of state "refunds". Seeds: data/orders.json.
 * <p>
 * Order Status: 1 unpaid, 8 unpaid and closed (StatusMemo), 2 paid, 3/4 failed, 5 used, 9-11 paid
 * with reservation (9 to reserve, its Reservation Status 1; 10 reserved, 2; 11 confirmed, 3).
 * RefundStatus: 0 none, 1 refunding, 2 partly refunded, 3 all refunded. Coupon Status in
 * couponlistbyorderidgn.bin: 1 unused, 2 used, 3 expired, 4 refunded, 5 refunding. A refund to the
 * balance (type 1) is done at once and adds to the user's Balance; one to the original account
 * (type 2) stays refunding.
 */
public class OrderRoutes {
	private static final String[] STATUS_MEMO = { "", "待付款", "已付款", "购买失败", "购买失败", "已消费", "", "", "已关闭", "待预约", "预约中", "预约成功" };

	public static void register(final Server server) {
		try {
			JSONObject data = new JSONObject(Server.data("orders.json"));
			addAll(orders(server), data.getJSONArray("orders"));
			addAll(DealRoutes.coupons(server), data.getJSONArray("coupons"));
			addAll(refunds(server), data.getJSONArray("refunds"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		server.route("orderlistgn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				int userId = user(server, call).getInt("UserID"), filter = call.requireInt("filter");
				if (filter < 0 || filter > 5 || filter == 4)
					throw new Server.Fail("参数错误", "参数 filter 不对: " + filter);
				List<JSONObject> found = new ArrayList<JSONObject>();
				for (JSONObject o : orders(server)) {
					int s = o.optInt("Status");
					if (o.getInt("UserID") == userId && (filter == 0 || filter == 1 && (s == 1 || s == 8) || filter == 2 && paid(o)
							|| filter == 3 && o.optInt("DealType", relativeDeal(server, o).optInt("DealType")) == 3 || filter == 5 && o.optInt("RefundStatus") > 0))
						found.add(o);
				}
				Collections.sort(found, new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						return Long.compare(b.optLong("Time"), a.optLong("Time"));
					}
				});
				List<DPObject> list = new ArrayList<DPObject>();
				for (JSONObject o : found)
					list.add(toOrder(server, o));
				return page(list, call.intParam("start", 0), 10);
			}
		});
		server.route("deleteordersgn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				JSONObject u = user(server, call);
				List<JSONObject> gone = new ArrayList<JSONObject>();
				for (String id : call.require("orderids").split(",")) {
					if (id.trim().length() == 0)
						continue;
					JSONObject o = order(server, u, Integer.parseInt(id.trim()));
					if (!canDelete(o))
						throw new Server.Fail("提示", "订单" + id + "不能删除");
					gone.add(o);
				}
				orders(server).removeAll(gone);
				return Server.successMsg("订单已删除");
			}
		});
		server.route("ordergn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				JSONObject o = order(server, user(server, call), call.requireInt("orderid"));
				List<DPObject> coupons = new ArrayList<DPObject>();
				for (JSONObject c : couponsOf(server, o))
					coupons.add(toCoupon(c));
				return toOrder(server, o).edit().putArray("CouponList", coupons.toArray(new DPObject[0])).generate();
			}
		});
		server.route("isorderrefundablegn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				JSONObject o = order(server, user(server, call), call.requireInt("orderid"));
				return new DPObject("OrderRefundableResult").edit().putBoolean("IsRefundable", !refundable(server, o).isEmpty()).generate();
			}
		});
		server.route("refundgn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				JSONObject o = order(server, user(server, call), call.requireInt("orderid"));
				List<JSONObject> can = refundable(server, o);
				if (can.isEmpty())
					throw new Server.Fail("提示", "该订单没有可退款的团购券");
				StringBuilder ids = new StringBuilder(), amounts = new StringBuilder();
				for (int i = 0; i < can.size(); i++) {
					ids.append(i > 0 ? "," : "").append(can.get(i).getInt("ID"));
					amounts.append(i > 0 ? "," : "").append(unitPrice(o).multiply(BigDecimal.valueOf(i + 1)).toPlainString());
				}
				return new DPObject("RefundInfo").edit().putString("ReceiptList", ids.toString()).putString("Amount", amounts.toString())
						.putBoolean("RefundAll", false).putBoolean("RefundToBalance", true).generate();
			}
		});
		server.route("submitrefundgn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				JSONObject u = user(server, call), o = order(server, u, call.requireInt("orderid"));
				int type = call.requireInt("type"), reason = call.requireInt("reason");
				if (type != 1 && type != 2)
					throw new Server.Fail("提示", "请选择退款方式");
				if (reason < 1 || reason > 6)
					throw new Server.Fail("提示", "请选择退款原因");
				synchronized (server) {
					List<JSONObject> can = refundable(server, o), picked = new ArrayList<JSONObject>();
					for (String id : call.require("receiptid").split(",")) {
						JSONObject c = find(can, Integer.parseInt(id.trim()));
						if (c == null || picked.contains(c))
							throw new Server.Fail("提示", "团购券" + id + "不能退款");
						picked.add(c);
					}
					BigDecimal amount = unitPrice(o).multiply(BigDecimal.valueOf(picked.size()));
					if (amount.compareTo(new BigDecimal(call.require("amount"))) != 0)
						throw new Server.Fail("提示", "退款金额不对");
					List<JSONObject> refunds = refunds(server);
					refunds.add(new JSONObject().put("ID", nextId(refunds, 9001)).put("UserID", u.getInt("UserID")).put("OrderId", o.getInt("ID"))
							.put("Status", type == 1 ? 4 : 5).put("Type", type).put("Reason", reason).put("Amount", amount.toPlainString())
							.put("Time", System.currentTimeMillis()).put("Receipts", new JSONArray(picked)));
					DealRoutes.coupons(server).removeAll(picked);
					if (type == 1)
						u.put("Balance", new BigDecimal(u.optString("Balance", "0")).add(amount).setScale(2).toPlainString());
					o.put("RefundStatus", refundStatus(server, o));
					return Server.successMsg(type == 1 ? "退款成功，￥" + amount.toPlainString() + "已退至您的账户余额"
							: "退款申请已提交，￥" + amount.toPlainString() + "将退回原支付账户");
				}
			}
		});
		server.route("couponlistbyorderidgn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				JSONObject o = order(server, user(server, call), call.requireInt("orderid"));
				List<DPObject> list = new ArrayList<DPObject>();
				for (JSONObject r : refunds(server)) {
					if (r.getInt("OrderId") != o.getInt("ID"))
						continue;
					StringBuilder codes = new StringBuilder();
					JSONArray receipts = r.getJSONArray("Receipts");
					for (int i = 0; i < receipts.length(); i++)
						codes.append(i > 0 ? "," : "").append(receipts.getJSONObject(i).getJSONObject("Code").getString("Name"));
					DPObject info = new DPObject("RefundInfo").edit().putString("ReceiptList", codes.toString())
							.putString("Amount", r.getString("Amount")).putInt("Type", r.getInt("Type")).putInt("Status", r.getInt("Status"))
							.putArray("Steps", steps(r)).generate();
					list.add(new DPObject("Coupon").edit().putInt("ID", r.getInt("ID")).putInt("Status", r.getInt("Status"))
							.putObject("RefundInfo", info).generate());
				}
				for (JSONObject c : couponsOf(server, o))
					list.add(toCoupon(c));
				return page(list, 0, list.size());
			}
		});
		server.route("sendgroupongn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				JSONObject u = user(server, call);
				String phone = call.require("phone").trim(), callId = call.param("callid");
				if (!phone.matches("1\\d{10}"))
					throw new Server.Fail("提示", "请输入正确的手机号码");
				JSONObject c = find(DealRoutes.coupons(server), call.requireInt("couponid"));
				if (c == null || c.getInt("UserID") != u.getInt("UserID"))
					throw new Server.Fail("提示", "团购券不存在");
				if (status(c) != 1)
					throw new Server.Fail("提示", "该团购券已不能使用");
				List<JSONObject> sent = sent(server);
				synchronized (sent) {
					JSONObject record = new JSONObject().put("CouponID", c.getInt("ID")).put("Phone", phone).put("CallID", callId);
					if (callId == null || !sent.toString().contains(record.toString()))
						sent.add(record);
				}
				return Server.successMsg("团购券已发送至" + phone);
			}
		});
		server.route("ticketreservationgn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				JSONObject o = order(server, user(server, call), call.requireInt("orderid")), r = reservation(o, 9, 1);
				return new DPObject("Reservation").edit().putInt("OrderID", o.getInt("ID")).putString("Title", relativeDeal(server, o).optString("Title"))
						.putTime("EndDate", r.getLong("EndDate")).putStringArray("Dates", dates(r).toArray(new String[0])).generate();
			}
		});
		server.route("submitticketreservationgn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				JSONObject o = order(server, user(server, call), call.requireInt("orderid"));
				synchronized (server) {
					JSONObject r = reservation(o, 9, 1);
					String date = call.require("date");
					if (!dates(r).contains(date))
						throw new Server.Fail("提示", "请选择可预约的日期");
					r.put("Status", 2).put("Date", format("yyyy-MM-dd").parse(date).getTime());
					o.put("Status", 10);
				}
				return Server.successMsg("预约已提交，请等待商家确认");
			}
		});
		server.route("sendtripticketmsggn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				JSONObject o = order(server, user(server, call), call.requireInt("orderid"));
				String phone = call.require("phone").trim();
				if (!phone.matches("1\\d{10}"))
					throw new Server.Fail("提示", "请输入正确的手机号码");
				if (!reservation(o, 11, 3).optBoolean("CanSendSms"))
					throw new Server.Fail("提示", "该订单不能发送入园凭证");
				server.state("tripticketmsgs", new CopyOnWriteArrayList<JSONObject>()).add(new JSONObject().put("OrderId", o.getInt("ID")).put("Phone", phone));
				return Server.successMsg("入园凭证已发送至" + phone);
			}
		});
		server.route("prepaidcardlistgn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				int userId = user(server, call).getInt("UserID");
				List<DPObject> list = new ArrayList<DPObject>();
				for (JSONObject c : prepaidCards(server)) {
					if (c.getInt("UserID") == userId)
						list.add(Server.toDPObject(c, "PrepaidCard"));
				}
				return page(list, call.intParam("start", 0), 10);
			}
		});
		server.route("getticketlistgn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				List<DPObject> tickets = new ArrayList<DPObject>();
				for (Map.Entry<Integer, List<JSONObject>> e : usable(server, user(server, call)).entrySet()) {
					int n = e.getValue().size();
					if (n >= 2)
						tickets.add(new DPObject("Ticket").edit().putInt("DealSelectID", e.getKey()).putInt("Count", n).putInt("MinCount", 2)
								.putInt("MaxCount", n).putString("Title", DealRoutes.deal(server, e.getKey()).optString("Title")).generate());
				}
				return page(tickets, call.intParam("start", 0), 10);
			}
		});
		server.route("createbatchticketgn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				JSONObject u = user(server, call);
				int deal = call.requireInt("dealselectid"), count = call.requireInt("count");
				List<JSONObject> coupons = usable(server, u).get(deal);
				int n = coupons == null ? 0 : coupons.size();
				if (n < 2 || count < 2 || count > n)
					throw new Server.Fail("提示", n < 2 ? "该团购没有可批量验证的团购券" : "可批量验证2至" + n + "张团购券");
				List<JSONObject> batches = server.state("batchtickets", new CopyOnWriteArrayList<JSONObject>());
				int id = nextId(batches, 8001);
				String code = String.valueOf(10000000 + id * 7919L % 90000000);
				JSONArray ids = new JSONArray();
				for (JSONObject c : coupons.subList(0, count))
					ids.put(c.getInt("ID"));
				batches.add(new JSONObject().put("ID", id).put("UserID", u.getInt("UserID")).put("Code", code).put("Coupons", ids)
						.put("Time", System.currentTimeMillis()));
				return new DPObject("BatchTicket").edit().putInt("BatchTicketID", id).putString("Code", code)
						.putString("Title", DealRoutes.deal(server, deal).optString("Title")).generate();
			}
		});
		server.route("getuserdiscount.pay", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				int userId = user(server, call).getInt("UserID");
				boolean expired = "1".equals(call.param("expired"));
				List<DPObject> list = new ArrayList<DPObject>();
				for (JSONObject d : expired ? mine(userId, "discounts") : BuyRoutes.discounts(server, userId)) {
					if (!expired || d.getLong("Date") < System.currentTimeMillis())
						list.add(Server.toDPObject(d, "Discount"));
				}
				return page(list, call.intParam("start", 0), call.intParam("limit", 25));
			}
		});
		server.route("getuserredenvelope.pay", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				List<DPObject> list = new ArrayList<DPObject>();
				for (JSONObject r : mine(user(server, call).getInt("UserID"), "redenvelopes")) {
					long left = r.getLong("ExpiredTime") - System.currentTimeMillis();
					list.add(Server.toDPObject(r.put("RemainDay", (int) Math.max(0, left / 86400000L)), "RedEnvelope"));
				}
				return page(list, call.intParam("start", 0), 10);
			}
		});
	}

	/** The orders kept while the server runs. */
	public static List<JSONObject> orders(Server server) {
		return server.state("orders", new CopyOnWriteArrayList<JSONObject>());
	}

	/** The refund records: ID, UserID, OrderId, Status (4/5), Type, Reason, Amount, Time, Receipts (the coupons). */
	public static List<JSONObject> refunds(Server server) {
		return server.state("refunds", new CopyOnWriteArrayList<JSONObject>());
	}

	/** Coupons sent to a phone: CouponID, Phone, CallID. */
	public static List<JSONObject> sent(Server server) {
		return server.state("sentcoupons", new CopyOnWriteArrayList<JSONObject>());
	}

	/** The prepaid cards bought: ID, UserID, OrderId, Title, CardNo, Balance. */
	public static List<JSONObject> prepaidCards(Server server) {
		return server.state("prepaidcards", new CopyOnWriteArrayList<JSONObject>());
	}

	/** The order's reservation, when the order and it are at these statuses. */
	private static JSONObject reservation(JSONObject order, int status, int reservationStatus) {
		JSONObject deal = order.optJSONObject("RelativeDeal"), r = deal == null ? null : deal.optJSONObject("Reservation");
		if (r == null || order.optInt("Status") != status || r.optInt("Status") != reservationStatus)
			throw new Server.Fail("提示", status == 9 ? "该订单不能预约" : "该订单不能发送入园凭证");
		return r;
	}

	/** The days from tomorrow, a week long, up to the reservation's last day. */
	private static List<String> dates(JSONObject reservation) throws Exception {
		List<String> out = new ArrayList<String>();
		for (int i = 1; i <= 7 && System.currentTimeMillis() + i * 86400000L <= reservation.getLong("EndDate"); i++)
			out.add(format("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + i * 86400000L)));
		return out;
	}

	/** A refund's steps: asked, then done to the balance or still going back to the paying account. */
	private static DPObject[] steps(JSONObject refund) throws Exception {
		String time = format("yyyy-MM-dd HH:mm").format(new Date(refund.getLong("Time")));
		boolean done = refund.getInt("Status") == 4;
		return new DPObject[] { new DPObject("Pair").edit().putString("Name", "提交退款申请").putString("ID", time).generate(),
				new DPObject("Pair").edit().putString("Name", done ? "退款已退至账户余额" : "退回原支付账户，3-10个工作日到账").putString("ID", done ? time : "处理中")
						.generate() };
	}

	private static SimpleDateFormat format(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(MovieRoutes.CHINA);
		return f;
	}

	/** An ID above every ID of the list, at least first. */
	public static synchronized int nextId(List<JSONObject> list, int first) {
		int id = first;
		for (JSONObject o : list)
			id = Math.max(id, o.optInt("ID") + 1);
		return id;
	}

	/** Paid: not unpaid (1, 8) nor failed (3, 4). */
	static boolean paid(JSONObject order) {
		int s = order.optInt("Status");
		return s != 1 && s != 8 && s != 3 && s != 4;
	}

	/** 1 unused, 2 used, 3 expired. */
	static int status(JSONObject coupon) {
		return coupon.optBoolean("IsUsed") ? 2 : coupon.optBoolean("IsExpired") ? 3 : 1;
	}

	private static void addAll(List<JSONObject> to, JSONArray a) throws Exception {
		for (int i = 0; i < a.length(); i++)
			to.add(a.getJSONObject(i));
	}

	private static JSONObject user(Server server, Call call) throws Exception {
		return UserRoutes.user(server, call.require("token"));
	}

	private static JSONObject order(Server server, JSONObject user, int id) {
		for (JSONObject o : orders(server)) {
			if (o.optInt("ID") == id && o.optInt("UserID") == user.optInt("UserID"))
				return o;
		}
		throw new Server.Fail("提示", "订单不存在");
	}

	static JSONObject find(List<JSONObject> list, int id) {
		for (JSONObject o : list) {
			if (o.optInt("ID") == id)
				return o;
		}
		return null;
	}

	private static List<JSONObject> couponsOf(Server server, JSONObject order) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject c : DealRoutes.coupons(server)) {
			if (c.optInt("OrderId") == order.getInt("ID"))
				out.add(c);
		}
		return out;
	}

	/** The order's coupons not used, when its deal may be refunded. */
	private static List<JSONObject> refundable(Server server, JSONObject order) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject c : couponsOf(server, order)) {
			if (status(c) != 2 && relativeDeal(server, order).optBoolean("CanRefund"))
				out.add(c);
		}
		return out;
	}

	private static int refundStatus(Server server, JSONObject order) throws Exception {
		for (JSONObject r : refunds(server)) {
			if (r.getInt("OrderId") == order.getInt("ID") && r.getInt("Status") == 5)
				return 1;
		}
		return couponsOf(server, order).isEmpty() ? 3 : 2;
	}

	private static BigDecimal unitPrice(JSONObject order) throws Exception {
		return new BigDecimal(order.getString("TotalPrice")).divide(BigDecimal.valueOf(order.getInt("Count")), 2, BigDecimal.ROUND_HALF_UP);
	}

	static boolean canDelete(JSONObject o) {
		int s = o.optInt("Status");
		return s == 1 || s == 8 || s == 3 || s == 4 || s == 5 || o.optInt("RefundStatus") == 3
				|| o.optInt("DealType") == 2 && o.optString("Shipment").length() > 0;
	}

	/** The user's coupons still to use, by deal. */
	private static Map<Integer, List<JSONObject>> usable(Server server, JSONObject user) throws Exception {
		Map<Integer, List<JSONObject>> byDeal = new LinkedHashMap<Integer, List<JSONObject>>();
		for (JSONObject c : DealRoutes.coupons(server)) {
			if (c.getInt("UserID") == user.getInt("UserID") && status(c) == 1) {
				if (!byDeal.containsKey(c.getInt("DealID")))
					byDeal.put(c.getInt("DealID"), new ArrayList<JSONObject>());
				byDeal.get(c.getInt("DealID")).add(c);
			}
		}
		return byDeal;
	}

	private static List<JSONObject> mine(int userId, String key) throws Exception {
		JSONArray a = new JSONObject(Server.data("orders.json")).getJSONArray(key);
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) {
			if (a.getJSONObject(i).getInt("UserID") == userId)
				out.add(a.getJSONObject(i));
		}
		return out;
	}

	/** The deal with the order's own fields laid over it. */
	private static JSONObject relativeDeal(Server server, JSONObject order) throws Exception {
		JSONObject deal = new JSONObject(DealRoutes.deal(server, order.getInt("DealID")).toString()).put("_class", "Deal");
		deal.put("DealSelectList", BuyRoutes.selects(deal));
		JSONObject over = order.optJSONObject("RelativeDeal");
		for (Iterator<String> k = over == null ? null : over.keys(); k != null && k.hasNext();) {
			String name = k.next();
			deal.put(name, over.get(name));
		}
		return deal;
	}

	private static DPObject toOrder(Server server, JSONObject o) throws Exception {
		JSONObject deal = relativeDeal(server, o), copy = new JSONObject(o.toString());
		copy.remove("UserID");
		int s = o.optInt("Status");
		copy.put("StatusMemo", o.optString("StatusMemo", s >= 0 && s < STATUS_MEMO.length ? STATUS_MEMO[s] : ""));
		copy.put("Title", o.optString("Title", deal.optString("Title"))).put("Photo", o.optString("Photo", deal.optString("Photo")))
				.put("DealType", o.optInt("DealType", deal.optInt("DealType"))).put("RelativeDeal", deal).put("CanDelete", canDelete(o));
		JSONArray hints = new JSONArray();
		for (JSONObject r : refunds(server)) {
			if (r.getInt("OrderId") == o.getInt("ID"))
				hints.put(new JSONArray().put(new JSONObject().put("text", r.getJSONArray("Receipts").length() + "张"
						+ (r.getInt("Status") == 4 ? "已退款" : "退款中") + " ￥" + r.getString("Amount"))
						.put("color", r.getInt("Status") == 4 ? "#999999" : "#FF6633")).toString());
		}
		if (hints.length() > 0)
			copy.put("RefundHints", hints);
		return Server.toDPObject(copy, "Order");
	}

	private static DPObject toCoupon(JSONObject c) throws Exception {
		JSONObject copy = new JSONObject(c.toString()).put("Status", status(c));
		copy.remove("UserID");
		return Server.toDPObject(copy, "Coupon");
	}

	private static DPObject page(List<DPObject> list, int start, int limit) {
		int end = Math.min(list.size(), start + limit);
		List<DPObject> page = start < end ? list.subList(start, end) : Collections.<DPObject> emptyList();
		return new DPObject("ResultList").edit().putArray("List", page.toArray(new DPObject[0])).putBoolean("IsEnd", end >= list.size())
				.putInt("RecordCount", list.size()).putInt("StartIndex", start).putInt("NextStartIndex", end).generate();
	}
}
