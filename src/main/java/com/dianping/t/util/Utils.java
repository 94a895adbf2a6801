package com.dianping.t.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.dianping.archive.DPObject;
import com.dianping.t.model.UserProfile;
import com.dianping.util.DPUtils;
import com.dianping.util.DateUtil;
import com.dianping.utils.DateUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.util.Date;

public class Utils {

	public static int dip2px(Context context, float dp) {
		return DPUtils.dip2px(context, dp);
	}

	public static boolean isDPObjectof(Object o) {
		return o instanceof DPObject;
	}

	public static boolean isDPObjectof(Object o, String className) {
		return o instanceof DPObject && ((DPObject) o).isClass(className);
	}

	public static boolean isArrayEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	/** A result list with no items in its "List". */
	public static boolean isResultListEmpty(DPObject resultList) {
		return isResultListEmpty(resultList, "List");
	}

	/** No object, or no items in its array member name. */
	public static boolean isResultListEmpty(DPObject obj, String name) {
		return obj == null || isArrayEmpty(obj.getArray(name));
	}

	/** A price in yuan with at most two decimals and no trailing zeros: 12.0 gives "12", 9.5 "9.5". */
	public static String formatPrice(double price) {
		return new DecimalFormat("0.##").format(price);
	}

	/** A coupon code in groups of four: "123456789" gives "1234 5678 9". */
	public static String formateCode(String code) {
		if (code == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < code.length(); i++) {
			sb.append(i > 0 && i % 4 == 0 ? " " : "").append(code.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * The time left until end by the server's clock, in whole minutes rounded up: "剩余2天3小时",
	 * "剩余3小时5分钟" or "剩余5分钟"; "" once it has passed.
	 */
	public static String format2RemainTime(Date end) {
		long left = end.getTime() - DateUtil.currentTimeMillis();
		if (left <= 0) {
			return "";
		}
		long minutes = (left + 59999) / 60000, days = minutes / 1440, hours = minutes / 60 % 24;
		if (days > 0) {
			return "剩余" + days + "天" + hours + "小时";
		}
		return "剩余" + (hours > 0 ? hours + "小时" : "") + minutes % 60 + "分钟";
	}

	public static String formatDate2TimeZone(long time, String format, String timeZone) {
		return DateUtils.formatDate2TimeZone(time, format, timeZone);
	}

	/** Error text for EditText.setError, dark so that it reads on the light popup. */
	public static Spanned htmlTextViewError(String error) {
		return Html.fromHtml("<font color=#333333>" + error + "</font>");
	}

	/**
	 * Styled text from a JSON array of runs, each {"text", optional "color" ("#RRGGBB"), "size"
	 * (dp) and "strike" (true)}. Any other text is shown as it is; null gives an empty text.
	 */
	public static SpannableStringBuilder jsonParseText(String json) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		if (json == null) {
			return sb;
		}
		try {
			JSONArray runs = new JSONArray(json);
			for (int i = 0; i < runs.length(); i++) {
				JSONObject run = runs.getJSONObject(i);
				int start = sb.length();
				sb.append(run.optString("text"));
				if (run.has("color")) {
					sb.setSpan(new ForegroundColorSpan(Color.parseColor(run.getString("color"))), start, sb.length(), 0);
				}
				if (run.has("size")) {
					sb.setSpan(new AbsoluteSizeSpan(run.getInt("size"), true), start, sb.length(), 0);
				}
				if (run.optBoolean("strike")) {
					sb.setSpan(new StrikethroughSpan(), start, sb.length(), 0);
				}
			}
			return sb;
		} catch (Exception e) {
			return new SpannableStringBuilder(json);
		}
	}

	public static void hideKeyboard(View view) {
		((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** Whether the point (screen coordinates) falls on the view. */
	public static boolean isPointInsideView(float x, float y, View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		return x >= at[0] && x < at[0] + view.getWidth() && y >= at[1] && y < at[1] + view.getHeight();
	}

	/** Re-applies a tiled bitmap background's tile mode, which older systems lose. */
	public static void fixBackgroundRepeat(View view) {
		Drawable bg = view.getBackground();
		if (bg instanceof BitmapDrawable) {
			BitmapDrawable b = (BitmapDrawable) bg;
			b.mutate();
			b.setTileModeXY(b.getTileModeX(), b.getTileModeY());
		}
	}

	private static NetworkInfo network(Context context) {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	public static boolean hasNetwork(Context context) {
		NetworkInfo info = network(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifi(Context context) {
		return DPUtils.isWIFIConnection(context);
	}

	/** A mobile connection through a WAP access point (such as cmwap). */
	public static boolean isWap(Context context) {
		NetworkInfo info = network(context);
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE && info.getExtraInfo() != null
				&& info.getExtraInfo().toLowerCase().contains("wap");
	}

	/** Images load on Wi-Fi always, on a mobile network as the setting "show_image_in_mobile_network" says. */
	public static boolean shouldImageInMobileNewwork(Context context) {
		return shouldImageInMobileNewwork(context, context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
				.getBoolean("show_image_in_mobile_network", true));
	}

	/** Images load on Wi-Fi always, on a mobile network if showInMobile. */
	public static boolean shouldImageInMobileNewwork(Context context, boolean showInMobile) {
		return showInMobile || isWifi(context);
	}

	/** Both the GPS and the network location providers are on. */
	public static boolean isAllLocationServiceOpen(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public static boolean isAppInstalled(String packageName, Context context) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Saves the picture the view shows now into the gallery and says whether that worked. */
	public static void savePhotoToAlbum(ImageView view, Context context) {
		Drawable d = view.getDrawable();
		String uri = null;
		if (d instanceof BitmapDrawable) {
			uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), ((BitmapDrawable) d).getBitmap(),
					"photo" + System.currentTimeMillis(), null);
		}
		Toast.makeText(context, uri != null ? "图片已保存到相册" : "图片未加载完成，保存失败", Toast.LENGTH_SHORT).show();
	}

	/** The archive form of a profile, as the account service keeps it. */
	public static DPObject userprofile2dpobject(UserProfile p) {
		return new DPObject("UserProfile").edit().putInt("UserID", p.id()).putInt("FeedFlag", p.feedFlag())
				.putBoolean("IsLocked", p.isLocked()).putString("Token", p.token()).putString("NickName", p.nickName())
				.putString("Phone", p.phone()).putString("PhoneMasked", p.phoneMasked()).putString("Email", p.email())
				.putString("Avatar", p.avatar()).putString("Balance", p.balance()).generate();
	}
}
