package com.dianping.t.server;

import com.dianping.archive.DPObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Accounts, on UserRoutes' users:
 * login (logingn.bin; after two wrong passwords for a name it asks for the captcha of
 * getvalidationcodegn.bin; user.bin gives the profile after a web login), sign-up
 * (requestcodegn.bin and verifycodegn.bin prove a phone, signupgn.bin; an e-mail sign-up is
 * confirmed by a captcha), third-party accounts (thirdauthgn.bin with its authorize page
 * thirdoauth.html, thirdlogingn.bin, thirdsignupgn.bin, thirdbindgn.bin, bindthirdgn.bin; one
 * stand-in account per site), the phone (sendverifycodegn.bin, bindphonegn.bin,
 * rebindsendverifycodegn.bin, rebindverifyoldphonegn.bin, rebindgn.bin) and delivery addresses
 * (deliverylistgn.bin, getdeliveryareagn.bin, adddeliverygn.bin, updatedeliverygn.bin).
 * Passwords, areas and the first addresses come from data/accounts.json. A code sent by SMS or
 * shown in a captcha is kept in {@link #codes}, under the phone or the ticket.
 */
public class AccountRoutes {
	private static final String[] NAMES = { "logingn.bin", "user.bin", "getvalidationcodegn.bin", "requestcodegn.bin", "verifycodegn.bin",
			"signupgn.bin", "thirdauthgn.bin", "thirdoauth.html", "thirdlogingn.bin", "thirdlogin.bin", "thirdsignupgn.bin",
			"thirdbindgn.bin", "bindthirdgn.bin", "bindthird.bin", "sendverifycodegn.bin", "bindphonegn.bin",
			"rebindsendverifycodegn.bin", "rebindverifyoldphonegn.bin", "rebindgn.bin", "deliverylistgn.bin",
			"getdeliveryareagn.bin", "adddeliverygn.bin", "updatedeliverygn.bin" };
	private static final String WRONG_PASSWORD = "用户名或密码错误";
	private static final Random RANDOM = new Random();

	public static void register(final Server server) {
		Server.Route route = new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				JSONObject s = store(server);
				synchronized (s) {
					return AccountRoutes.answer(server, s, call);
				}
			}
		};
		for (String name : NAMES)
			server.route(name, route);
	}

	/** The codes sent by SMS (by phone number) or shown in captchas (by ticket). */
	public static Map<String, String> codes(Server server) {
		return server.state("codes", new ConcurrentHashMap<String, String>());
	}

	/** How many delivery addresses the user has. */
	public static int addressCount(Server server, int userId) throws Exception {
		JSONObject s = store(server);
		synchronized (s) {
			return deliveries(s, userId).size();
		}
	}

	private static synchronized JSONObject store(Server server) throws Exception {
		JSONObject s = server.state("accounts", new JSONObject());
		if (!s.has("areas")) {
			JSONObject d = new JSONObject(Server.data("accounts.json"));
			for (String k : new String[] { "passwords", "areas", "deliveries" })
				s.put(k, d.get(k));
			for (String k : new String[] { "failures", "phtokens", "auths", "bindings", "verified" })
				s.put(k, new JSONObject());
		}
		return s;
	}

	private static Object answer(Server server, JSONObject s, Call c) throws Exception {
		JSONObject u;
		switch (c.name) {
		case "logingn.bin": {
			String name = c.require("user"), pass = c.require("pass");
			JSONObject fails = s.getJSONObject("failures");
			boolean asks = fails.optInt(name) >= 2;
			if (asks && !solved(server, c))
				return security(null, validation(server), null);
			u = byName(server, name);
			if (u == null || !pass.equals(s.getJSONObject("passwords").optString(u.getString("UserID"), null))) {
				fails.put(name, fails.optInt(name) + 1);
				if (asks)
					return security(null, null, Server.simpleMsg("登录失败", WRONG_PASSWORD));
				throw new Server.Fail("登录失败", WRONG_PASSWORD);
			}
			fails.remove(name);
			return asks ? security(signIn(u), null, null) : signIn(u);
		}
		case "user.bin":
			return UserRoutes.profile(UserRoutes.user(server, c.require("token")));
		case "getvalidationcodegn.bin":
			return validation(server);
		case "requestcodegn.bin": {
			String phone = phone(c, "phone");
			if (holder(server, phone, null) != null)
				throw new Server.Fail(400, "提示", "该手机号已注册，请直接登录", 1);
			return send(server, phone);
		}
		case "verifycodegn.bin": {
			String phone = phone(c, "phone");
			checkCode(server, phone, c.require("code"), 0);
			String phtoken = UUID.randomUUID().toString();
			s.getJSONObject("phtokens").put(phtoken, phone);
			return Server.successMsg(phtoken);
		}
		case "signupgn.bin": {
			int type = c.intParam("type", 0);
			String email = c.param("email") == null ? "" : c.param("email").trim(), phone = "";
			if (type == 1 && (phone = s.getJSONObject("phtokens").optString(String.valueOf(c.param("phtoken")), null)) == null)
				throw new Server.Fail("提示", "手机验证已失效，请重新获取验证码");
			if (type != 1 && !email.matches("[\\w.-]+@[\\w-]+(\\.[\\w-]+)+"))
				throw new Server.Fail(400, "提示", "请输入正确的邮箱地址", 1);
			if (email.length() > 0 && byName(server, email) != null)
				throw new Server.Fail(400, "提示", "该邮箱已注册", 1);
			String pw = c.param("pw") == null ? "" : c.param("pw");
			if (pw.length() < 6)
				throw new Server.Fail(400, "提示", "密码至少6位", 3);
			checkNick(server, c.param("nickname"));
			if (type != 1 && !solved(server, c))
				return security(null, validation(server), null);
			s.getJSONObject("phtokens").remove(String.valueOf(c.param("phtoken")));
			DPObject p = signIn(newUser(server, s, c.param("nickname").trim(), email, phone, pw));
			return type != 1 ? security(p, null, null) : p;
		}
		case "thirdauthgn.bin": {
			int type = c.requireInt("type");
			if (site(type) == null)
				throw new Server.Fail("提示", "不支持该网站");
			String auth = "auth" + UUID.randomUUID().toString().substring(0, 8);
			s.getJSONObject("auths").put(auth, new JSONObject().put("type", type).put("callback", c.require("callback")));
			return new DPObject("ThirdAuth").edit().putString("Url", server.domain() + "thirdoauth.html?auth=" + auth).putString("Auth", auth).generate();
		}
		case "thirdoauth.html": {
			JSONObject a = s.getJSONObject("auths").optJSONObject(c.require("auth"));
			if (a == null)
				throw new Server.Fail("提示", "授权已失效");
			int type = a.getInt("type");
			String back = a.getString("callback"), key = type == 32 ? "oauth_vericode" : type == 8 ? "code" : "oauth_verifier";
			back += (back.contains("?") ? "&" : "?") + key + "=";
			return "<html><body><p>" + site(type) + "用户授权登录</p><a href=\"" + back + "v-" + c.param("auth") + "\">授权</a> <a href=\"" + back + "\">取消</a></body></html>";
		}
		case "thirdlogingn.bin":
		case "thirdlogin.bin": {
			JSONObject a = auth(s, c, true);
			JSONObject bound = user(server, s.getJSONObject("bindings").optInt(a.getString("key")));
			if (bound != null)
				return signIn(bound);
			String nick = site(a.getInt("type")) + "用户";
			JSONObject json = new JSONObject().put("nickname", nick).put("token", c.param("auth")).put("id", a.getString("uid")).put("flag", byName(server, nick) == null ? 0 : 1);
			throw new Server.Fail(400, "提示", json.toString(), 1);
		}
		case "thirdsignupgn.bin": {
			JSONObject a = auth(s, c, false);
			checkNick(server, c.param("nickname"));
			u = newUser(server, s, c.param("nickname").trim(), "", "", null);
			s.getJSONObject("bindings").put(a.getString("key"), u.getInt("UserID"));
			return signIn(u);
		}
		case "thirdbindgn.bin": {
			JSONObject a = auth(s, c, false);
			u = byName(server, c.require("user"));
			if (u == null || !c.require("pass").equals(s.getJSONObject("passwords").optString(u.getString("UserID"), null)))
				throw new Server.Fail("提示", WRONG_PASSWORD);
			s.getJSONObject("bindings").put(a.getString("key"), u.getInt("UserID"));
			return signIn(u);
		}
		case "bindthirdgn.bin":
		case "bindthird.bin": {
			u = UserRoutes.user(server, c.require("token"));
			JSONObject a = auth(s, c, true);
			s.getJSONObject("bindings").put(a.getString("key"), u.getInt("UserID"));
			u.put("FeedFlag", u.optInt("FeedFlag") | a.getInt("type"));
			return Server.successMsg("绑定成功");
		}
		case "sendverifycodegn.bin": {
			u = UserRoutes.user(server, c.require("token"));
			String phone = phone(c, "phone");
			if (holder(server, phone, u) != null && !"1".equals(c.param("rebind")))
				throw new Server.Fail(400, "提示", "该手机号已绑定其他账户，继续验证将解除原绑定，是否继续？", 1);
			return send(server, phone);
		}
		case "bindphonegn.bin": {
			u = UserRoutes.user(server, c.require("token"));
			String phone = phone(c, "phone");
			checkCode(server, phone, c.require("code"), 1);
			setPhone(server, u, phone);
			return Server.successMsg("手机号绑定成功");
		}
		case "rebindsendverifycodegn.bin": {
			u = oldPhone(server, c);
			if ("old".equals(c.param("target")))
				return send(server, c.param("phone"));
			String phone = phone(c, "newphone");
			if (phone.equals(u.optString("Phone")))
				throw new Server.Fail("提示", "新手机号与原手机号相同");
			if (holder(server, phone, u) != null && !"1".equals(c.param("confirm")))
				throw new Server.Fail(400, "提示", "该手机号已绑定其他账户，继续将解除原绑定，是否继续？", 1);
			return send(server, phone);
		}
		case "rebindverifyoldphonegn.bin":
			u = oldPhone(server, c);
			checkCode(server, c.param("phone"), c.require("code"), 0);
			s.getJSONObject("verified").put(u.getString("UserID"), c.param("phone"));
			return Server.successMsg("原手机号验证成功");
		case "rebindgn.bin": {
			u = oldPhone(server, c);
			if (u.getJSONObject("_tuan").optInt("IsRebindEnabled") == 2 && !c.param("phone").equals(s.getJSONObject("verified").optString(u.getString("UserID"))))
				throw new Server.Fail("提示", "请先验证原手机号");
			String phone = phone(c, "newphone");
			checkCode(server, phone, c.require("code"), 0);
			s.getJSONObject("verified").remove(u.getString("UserID"));
			setPhone(server, u, phone);
			return Server.successMsg("手机号修改成功");
		}
		case "deliverylistgn.bin": {
			u = UserRoutes.user(server, c.require("token"));
			List<JSONObject> list = deliveries(s, u.getInt("UserID"));
			DPObject[] out = new DPObject[list.size()];
			for (int i = 0; i < out.length; i++) {
				JSONObject d = new JSONObject(list.get(i).toString());
				d.remove("UserID");
				d.put("ShowAddress", name(s, d.getInt("Province")) + name(s, d.getInt("City")) + name(s, d.getInt("County")) + d.getString("Address"));
				out[i] = Server.toDPObject(d, "Delivery");
			}
			return new DPObject("DeliveryList").edit().putArray("List", out).putInt("RecordCount", out.length).putBoolean("IsEnd", true).generate();
		}
		case "getdeliveryareagn.bin": {
			JSONArray areas = s.getJSONArray("areas");
			DPObject[] out = new DPObject[areas.length()];
			for (int i = 0; i < out.length; i++)
				out[i] = Server.toDPObject(areas.getJSONObject(i), "Pair");
			return out;
		}
		case "adddeliverygn.bin":
		case "updatedeliverygn.bin": {
			u = UserRoutes.user(server, c.require("token"));
			JSONObject d = null;
			if (c.name.equals("updatedeliverygn.bin")) {
				int id = c.requireInt("id");
				for (JSONObject x : deliveries(s, u.getInt("UserID")))
					d = x.getInt("ID") == id ? x : d;
				if (d == null)
					throw new Server.Fail("提示", "收货地址不存在");
			}
			String province = c.require("province"), city = c.require("city"), county = c.param("county") == null ? "" : c.param("county");
			String[] p = path(s, county.length() > 0 ? county : city);
			if (p == null || !p[0].equals(province) || !p[1].equals(city) || county.length() == 0 && p[2] != null)
				throw new Server.Fail("提示", "请选择正确的省、市、区");
			if (!c.require("postcode").matches("\\d{6}"))
				throw new Server.Fail("提示", "请输入6位邮政编码");
			if (d == null) {
				int id = 0;
				JSONArray all = s.getJSONArray("deliveries");
				for (int i = 0; i < all.length(); i++)
					id = Math.max(id, all.getJSONObject(i).getInt("ID"));
				d = new JSONObject().put("ID", id + 1).put("UserID", u.getInt("UserID")).put("Memo", "")
						.put("IsDefault", deliveries(s, u.getInt("UserID")).isEmpty() ? "1" : "0");
				all.put(d);
			}
			d.put("Receiver", c.require("receiver")).put("PhoneNo", c.require("phone")).put("Province", Integer.parseInt(province))
					.put("City", Integer.parseInt(city)).put("County", county.length() == 0 ? 0 : Integer.parseInt(county))
					.put("Address", c.require("address")).put("PostCode", c.param("postcode"));
			return Server.successMsg(c.name.equals("adddeliverygn.bin") ? "收货地址已添加" : "收货地址已修改");
		}
		}
		throw new Server.Fail(404, "错误", "没有这个接口: " + c.name, 0);
	}

	private static DPObject security(DPObject profile, DPObject validation, DPObject message) {
		DPObject.Editor e = new DPObject("UserSecurity").edit().putBoolean("Succeed", profile != null);
		if (profile != null)
			e.putObject("UserProfile", profile);
		if (validation != null)
			e.putObject("Validation", validation);
		if (message != null)
			e.putObject("Message", message);
		return e.generate();
	}

	/** A new captcha: a 4-digit code kept under a new ticket, shown as a PNG in base64 parts. */
	private static DPObject validation(Server server) throws Exception {
		// The captcha image is a plain grey 80 by 30 PNG with no digits drawn on it, so its code
		// sits only in codes under the ticket; a captcha of the real service shows its code in the
		// image for the user to read.
		String ticket = UUID.randomUUID().toString(), code = String.valueOf(1000 + RANDOM.nextInt(9000));
		codes(server).put(ticket, code);
		BufferedImage img = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 80; x++)
			for (int y = 0; y < 30; y++)
				img.setRGB(x, y, 0xe0e0e0);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		String b64 = Base64.getEncoder().encodeToString(png.toByteArray());
		List<String> parts = new ArrayList<String>();
		for (int i = 0; i < b64.length(); i += 100)
			parts.add(b64.substring(i, Math.min(b64.length(), i + 100)));
		return new DPObject("Validation").edit().putStringArray("Image", parts.toArray(new String[0])).putString("Ticket", ticket).generate();
	}

	/** Whether the call carries a captcha ticket and its code; the ticket is used up either way. */
	private static boolean solved(Server server, Call c) {
		String ticket = c.param("ticket"), code = c.param("code");
		return ticket != null && code != null && code.equals(codes(server).remove(ticket));
	}

	private static DPObject send(Server server, String phone) {
		// No SMS goes out here, even though the answer says one was sent. The six-digit code, from
		// 100000 to 999999, is only stored in codes under the phone number, where a later
		// checkCode for that phone finds it.
		codes(server).put(phone, String.valueOf(100000 + RANDOM.nextInt(900000)));
		return Server.successMsg("验证码已发送到" + phone + "，请查收短信");
	}

	private static void checkCode(Server server, String phone, String code, int flag) {
		if (!code.equals(codes(server).get(phone)))
			throw new Server.Fail(400, "验证失败", "验证码错误，请重新输入", flag);
		codes(server).remove(phone);
	}

	private static String phone(Call c, String key) {
		String phone = c.require(key).trim();
		if (!phone.matches("1\\d{10}"))
			throw new Server.Fail("提示", "请输入正确的手机号");
		return phone;
	}

	/** The token's user, whose bound phone must be the call's "phone". */
	private static JSONObject oldPhone(Server server, Call c) throws Exception {
		JSONObject u = UserRoutes.user(server, c.require("token"));
		if (!u.optString("Phone").equals(c.param("phone")) || u.optString("Phone").length() == 0)
			throw new Server.Fail("提示", "原手机号不正确");
		return u;
	}

	/** The user other than but whose phone this is, or null. */
	private static JSONObject holder(Server server, String phone, JSONObject but) throws Exception {
		for (JSONObject u : UserRoutes.users(server)) {
			if (u != but && phone.equals(u.optString("Phone")))
				return u;
		}
		return null;
	}

	/** Binds the phone to the user, taking it from any other. */
	private static void setPhone(Server server, JSONObject u, String phone) throws Exception {
		for (JSONObject other; (other = holder(server, phone, u)) != null;)
			other.put("Phone", "").put("PhoneMasked", "");
		u.put("Phone", phone).put("PhoneMasked", phone.substring(0, 3) + "****" + phone.substring(7));
	}

	private static JSONObject byName(Server server, String name) throws Exception {
		for (JSONObject u : UserRoutes.users(server)) {
			if (name.equalsIgnoreCase(u.optString("Email")) || name.equals(u.optString("Phone")) || name.equals(u.optString("NickName")))
				return u;
		}
		return null;
	}

	private static JSONObject user(Server server, int id) throws Exception {
		for (JSONObject u : UserRoutes.users(server)) {
			if (u.getInt("UserID") == id)
				return u;
		}
		return null;
	}

	private static void checkNick(Server server, String nick) throws Exception {
		if (nick == null || nick.trim().length() == 0)
			throw new Server.Fail(400, "提示", "请输入昵称", 2);
		if (byName(server, nick.trim()) != null)
			throw new Server.Fail(400, "提示", "该昵称已被使用", 2);
	}

	private static JSONObject newUser(Server server, JSONObject s, String nick, String email, String phone, String pw) throws Exception {
		List<JSONObject> users = UserRoutes.users(server);
		int id = 0;
		for (JSONObject u : users)
			id = Math.max(id, u.getInt("UserID"));
		JSONObject u = new JSONObject().put("UserID", id + 1).put("NickName", nick).put("Email", email).put("Phone", "").put("PhoneMasked", "")
				.put("Avatar", "").put("Balance", "0.00").put("FeedFlag", 0).put("IsLocked", false)
				.put("_tuan", new JSONObject().put("IsRebindEnabled", 1));
		if (phone.length() > 0)
			setPhone(server, u, phone);
		if (pw != null)
			s.getJSONObject("passwords").put(String.valueOf(id + 1), pw);
		users.add(u);
		return u;
	}

	/** A new token for the user, and its profile. */
	private static DPObject signIn(JSONObject u) throws Exception {
		String t = u.getInt("UserID") + "-" + UUID.randomUUID().toString().substring(0, 8);
		u.put("Token", "token-" + t).put("NewToken", "newtoken-" + t);
		return UserRoutes.profile(u);
	}

	private static String site(int type) {
		switch (type) {
		case 1: return "新浪微博";
		case 2: return "开心网";
		case 4: return "腾讯微博";
		case 8: return "人人网";
		case 16: return "支付宝";
		case 32: return "QQ";
		}
		return null;
	}

	/**
	 * The third-party sign-in of the call's "auth" and "type" (with its "verifier" from the
	 * authorize page, or the "thirduid" it named), with the stand-in account "uid" of that site and
	 * its binding "key".
	 */
	private static JSONObject auth(JSONObject s, Call c, boolean verifier) throws Exception {
		String auth = c.require("auth");
		JSONObject a = s.getJSONObject("auths").optJSONObject(auth);
		String uid = a == null ? null : "sns" + a.getInt("type");
		if (a == null || a.getInt("type") != c.intParam("type", 0) || (verifier ? !("v-" + auth).equals(c.param("verifier")) : !uid.equals(c.param("thirduid"))))
			throw new Server.Fail("提示", "授权失败，请重试");
		return a.put("uid", uid).put("key", a.getInt("type") + ":" + uid);
	}

	private static List<JSONObject> deliveries(JSONObject s, int userId) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray all = s.getJSONArray("deliveries");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getInt("UserID") == userId)
				list.add(all.getJSONObject(i));
		}
		return list;
	}

	private static String name(JSONObject s, int id) throws Exception {
		JSONArray areas = s.getJSONArray("areas");
		for (int i = 0; i < areas.length(); i++) {
			if (areas.getJSONObject(i).getString("ID").equals(String.valueOf(id)))
				return areas.getJSONObject(i).getString("Name");
		}
		return "";
	}

	/**
	 * The IDs {province, city, county} down to the area of this ID in the flat list (each province
	 * followed by its cities, each city by its counties); for a city with counties, county is
	 * the first of them. Null for an unknown ID.
	 */
	private static String[] path(JSONObject s, String id) throws Exception {
		JSONArray areas = s.getJSONArray("areas");
		String[] p = new String[3];
		for (int i = 0; i < areas.length(); i++) {
			JSONObject a = areas.getJSONObject(i);
			int type = a.getInt("Type");
			p[type] = a.getString("ID");
			for (int t = type + 1; t < 3; t++)
				p[t] = null;
			if (p[type].equals(id)) {
				JSONObject next = areas.optJSONObject(i + 1);
				if (type == 1 && next != null && next.getInt("Type") == 2)
					p[2] = next.getString("ID");
				return type == 0 ? null : p;
			}
		}
		return null;
	}
}
