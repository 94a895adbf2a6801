/*
 * Builds and starts intents that show a shop, a DPObject with Latitude, Longitude, Name and
 * Address, in an installed map app or the in-app map. A static table indexed by the MAP_*
 * constants holds each app's name and package, and the remote config integer "configMapDisable" is
 * a bitmask that turns apps off. The public launchMap checks that the shop has a usable location,
 * then acts on only the first try-list entry, configMapFirstChoice. It either launches a named app
 * through the private launchMap or calls selectMap. selectMap reuses a remembered choice from
 * preferences, launches directly when at most one app qualifies, or else shows a chooser dialog
 * that can save the pick.
 */
package com.dianping.t.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.app.DPActivity;
import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.configservice.ConfigService;
import com.dianping.t.R;
import com.dianping.t.ui.activity.ShopShowInGoogleMapActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

public class MapUtils {
	/**
	 * MAP_GOOGLE through MAP_GAODE are indexes into SRouteMapInfo, and MAP_MAX is its length.
	 */
	final public static int MAP_GOOGLE = 0;
	final public static int MAP_BRUT = 1;
	final public static int MAP_BAIDU = 2;
	final public static int MAP_BAR = 3;
	final public static int MAP_GAODE = 4;
	final public static int MAP_MAX = 5;

	/**
	 * Negative types stand for in-app maps, which have no table entry; the private launchMap
	 * handles MAP_INTERNAL, but MAP_INTERNAL2 falls to its default case and returns false.
	 */
	final public static int MAP_INTERNAL = -1;
	final public static int MAP_INTERNAL2 = -2;

	/**
	 * These bits are tested against configMapDisable, and a set bit disables that map. They do not
	 * follow the MAP_* numbering: for example, configMapDisable = 20 (16 + 4) disables Baidu and
	 * the in-app map.
	 */
	final public static int GOOGLE_MAP_BIT = 1;
	final public static int BRUT_MAP_BIT = 2;
	final public static int INTERNAL_MAP_BIT = 4;
	final public static int INTERNAL2_MAP_BIT = 8;
	final public static int BAIDU_MAP_BIT = 16;
	final public static int GAODE_MAP_BIT = 32;
	final public static int MAPBAR_MAP_BIT = 64;

	public static class RouteMapInfo {
		public int type;
		public String name;
		public String pkg;
		public boolean installed;
		public Drawable icon;

		/**
		 * Reads the config on every call; a type with no case here is never disabled.
		 */
		public boolean isDisabled() {
			switch (type) {
			case MAP_GOOGLE:
				return ((configService().getRootInt("configMapDisable", 0) & GOOGLE_MAP_BIT) != 0);
			case MAP_BRUT:
				return ((configService().getRootInt("configMapDisable", 0) & BRUT_MAP_BIT) != 0);
			case MAP_BAIDU:
				return ((configService().getRootInt("configMapDisable", 0) & BAIDU_MAP_BIT) != 0);
			case MAP_BAR:
				return ((configService().getRootInt("configMapDisable", 0) & MAPBAR_MAP_BIT) != 0);
			case MAP_GAODE:
				return ((configService().getRootInt("configMapDisable", 0) & GAODE_MAP_BIT) != 0);
			default:
				return false;
			}
		}
	};

	/**
	 * These entries are shared for the whole process: getSupportedRouteMaps writes icon and can
	 * rewrite pkg, and later calls and the intent builders see those changes.
	 */
	private static RouteMapInfo[] SRouteMapInfo = new RouteMapInfo[MAP_MAX];
	static {
		RouteMapInfo gmap = new RouteMapInfo();
		gmap.type = MAP_GOOGLE;
		gmap.name = "谷歌地图";
		gmap.pkg = "com.google.android.apps.maps";
		SRouteMapInfo[MAP_GOOGLE] = gmap;

		RouteMapInfo brut = new RouteMapInfo();
		brut.type = MAP_BRUT;
		brut.name = "谷歌地图 (Brut)";
		brut.pkg = "brut.googlemaps";
		SRouteMapInfo[MAP_BRUT] = brut;

		RouteMapInfo baidu = new RouteMapInfo();
		baidu.type = MAP_BAIDU;
		baidu.name = "百度地图";
		baidu.pkg = "com.baidu.BaiduMap";
		SRouteMapInfo[MAP_BAIDU] = baidu;

		RouteMapInfo mapbar = new RouteMapInfo();
		mapbar.type = MAP_BAR;
		mapbar.name = "图吧地图";
		mapbar.pkg = "com.mapbar.android.mapbarmap";
		SRouteMapInfo[MAP_BAR] = mapbar;

		RouteMapInfo gaode = new RouteMapInfo();
		gaode.type = MAP_GAODE;
		gaode.name = "高德地图";
		gaode.pkg = "com.autonavi.minimap";
		SRouteMapInfo[MAP_GAODE] = gaode;
	}

	public static ConfigService configService() {
		return DPApplication.instance().configService();
	}

	/**
	 * Returns null for a null context; otherwise it returns, in table order, each enabled entry
	 * whose icon the PackageManager can load, that is, each installed app.
	 */
	public static ArrayList<RouteMapInfo> getSupportedRouteMaps(Context context) {
		if (context == null)
			return null;
		ArrayList<RouteMapInfo> ret = new ArrayList<RouteMapInfo>();
		PackageManager pm = context.getPackageManager();
		for (RouteMapInfo mapInfo : SRouteMapInfo) {
			if (!mapInfo.isDisabled()) {
				try {
					mapInfo.icon = pm.getApplicationIcon(mapInfo.pkg);
					ret.add(mapInfo);
				} catch (PackageManager.NameNotFoundException e) {
					// If the primary Mapbar package is missing, the alternate package is tried
					// and, if found, written into the shared entry, so getMapbarIntent targets it
					// from then on.
					if (mapInfo.pkg.equals("com.mapbar.android.mapbarmap")) {
						try {
							Drawable icon = pm
									.getApplicationIcon("com.mapbar.android.maps");
							if (icon != null) {
								mapInfo.pkg = "com.mapbar.android.maps";
								mapInfo.icon = icon;
								ret.add(mapInfo);
							}
						} catch (PackageManager.NameNotFoundException e1) {
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Builds a directions URL. For example, latitude 31.2304, longitude 121.4737 and name "A B"
	 * give ...&daddr=31.2304,121.4737(A+B). The "###.######" pattern keeps at most six decimals
	 * and drops trailing zeros.
	 */
	private static Intent getGoogleRouteIntent(DPObject shop, String pkg) {
		DecimalFormat df = new DecimalFormat("###.######");
		Intent i = new Intent(Intent.ACTION_VIEW);
		StringBuilder sb = new StringBuilder();
		sb.append("http://maps.google.com/?myl=saddr&dirflg=r&f=d&daddr=");
		sb.append(df.format(shop.getDouble("Latitude")));
		sb.append(",");
		sb.append(df.format(shop.getDouble("Longitude")));
		sb.append("(").append(URLEncoder.encode(shop.getString("Name")))
				.append(")");
		Uri uri = Uri.parse(sb.toString());
		i.setData(uri);
		if (!TextUtils.isEmpty(pkg)) {
			try {
				// setPackage is called through reflection; if that fails, the error is printed and
				// the intent is returned without a package, so any app that handles the URL may
				// open it.
				Method m = Intent.class.getMethod("setPackage", String.class);
				m.invoke(i, pkg);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		return i;
	}

	public static Intent getGMapRouteIntent(DPObject shop) {
		return getGoogleRouteIntent(shop, SRouteMapInfo[MAP_GOOGLE].pkg);
	}

	public static Intent getBrutRouteIntent(DPObject shop) {
		return getGoogleRouteIntent(shop, SRouteMapInfo[MAP_BRUT].pkg);
	}

	/**
	 * Returns null when neither both coordinates nor an address of at least five characters are
	 * present. Otherwise it builds, for example, "geo:31.2304,121.4737?q=31.2304,121.4737(Name)",
	 * or with a missing coordinate "geo:0,0?q=<address>(Name)".
	 */
	private static Intent getGoogleMapIntent(DPObject shop, String pkg) {
		DecimalFormat df = new DecimalFormat("###.######");
		double latitude = shop.getDouble("Latitude");
		double longitude = shop.getDouble("Longitude");
		StringBuffer sb = new StringBuffer();

		sb.append("geo:").append(df.format(latitude)).append(',')
				.append(df.format(longitude)).append("?q=");

		// A zero in either coordinate counts as no coordinates.
		if (latitude != 0 && longitude != 0) {
			sb.append(df.format(latitude)).append(",")
					.append(df.format(longitude));
		} else {
			if (shop.getString("Address") != null
					&& shop.getString("Address").length() >= 5) {
				sb.append(shop.getString("Address"));
			} else {
				return null;
			}
		}
		sb.append("(").append(URLEncoder.encode(shop.getString("Name")))
				.append(")");

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(sb.toString()));
		if (!TextUtils.isEmpty(pkg)) {
			try {
				Method m = Intent.class.getMethod("setPackage", String.class);
				m.invoke(i, pkg);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return i;
	}

	public static Intent getGMapIntent(DPObject shop) {
		return getGoogleMapIntent(shop, SRouteMapInfo[MAP_GOOGLE].pkg);
	}

	public static Intent getBrutIntent(DPObject shop) {
		return getGoogleMapIntent(shop, SRouteMapInfo[MAP_BRUT].pkg);
	}

	/**
	 * Shared by the Baidu, Mapbar and Gaode helpers. Unlike getGoogleMapIntent it never returns
	 * null: with a zero coordinate and an empty address it still takes the coordinate branch, for
	 * example "geo:0,121.4,商户位置?z=15".
	 */
	public static Intent getCNMapIntent(DPObject shop, String pkg) {
		DecimalFormat df = new DecimalFormat("###.######");
		StringBuffer sb = new StringBuffer();

		// With coordinates, puts a fixed label as a third geo: component and zoom level 15, for
		// example "geo:31.2,121.4,商户位置?z=15"; otherwise it queries the shop address.
		if ((shop.getDouble("Latitude") == 0 || shop.getDouble("Longitude") == 0)
				&& !TextUtils.isEmpty(shop.getString("Address"))) {
			// Uri.encode percent-encodes the address so it stays a single query value.
			sb.append("geo:0,0?q=").append(Uri.encode(shop.getString("Address")));
		} else {
			sb.append("geo:").append(df.format(shop.getDouble("Latitude")))
					.append(',').append(df.format(shop.getDouble("Longitude")))
					.append(',').append("商户位置");
			sb.append("?z=15");
		}
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
		if (!TextUtils.isEmpty(pkg)) {
			try {
				Method m = Intent.class.getMethod("setPackage", String.class);
				m.invoke(i, pkg);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return i;
	}

	public static Intent getBaiduIntent(DPObject shop) {
		return getCNMapIntent(shop, SRouteMapInfo[MAP_BAIDU].pkg);
	}

	public static Intent getMapbarIntent(DPObject shop) {
		return getCNMapIntent(shop, SRouteMapInfo[MAP_BAR].pkg);
	}

	public static Intent getGaodeIntent(DPObject shop) {
		return getCNMapIntent(shop, SRouteMapInfo[MAP_GAODE].pkg);
	}

	/**
	 * Same bit test as RouteMapInfo.isDisabled for MAP_GOOGLE; the next method does the same for
	 * MAP_BRUT.
	 */
	public static boolean isGoogleMapDisabled() {
		return ((configService().getRootInt("configMapDisable", 0) & GOOGLE_MAP_BIT) != 0);
	}

	public static boolean isBrutMapDisabled() {
		return ((configService().getRootInt("configMapDisable", 0) & BRUT_MAP_BIT) != 0);
	}

	/**
	 * The first entry is configMapFirstChoice (empty by default), then the name of each enabled
	 * map, then a final "". launchMap reads only the first entry, so an empty first choice leads
	 * to selectMap.
	 */
	private static String[] getTryList() {
		ArrayList<String> ret = new ArrayList<String>();

		ret.add(configService().getRootString(
				"configMapFirstChoice", ""));
		if ((configService().getRootInt("configMapDisable", 0) & GOOGLE_MAP_BIT) == 0)
			ret.add("GoogleMap");
		if ((configService().getRootInt("configMapDisable", 0) & BRUT_MAP_BIT) == 0)
			ret.add("Brut");
		if ((configService().getRootInt("configMapDisable", 0) & BAIDU_MAP_BIT) == 0)
			ret.add("Baidu");

		if ((configService().getRootInt("configMapDisable", 0) & GAODE_MAP_BIT) == 0)
			ret.add("MiniMap");
		if ((configService().getRootInt("configMapDisable", 0) & MAPBAR_MAP_BIT) == 0) {
			ret.add("Mapbar1");
			ret.add("Mapbar2");
		}

		if ((configService().getRootInt("configMapDisable", 0) & INTERNAL2_MAP_BIT) == 0)
			ret.add("Internal2");
		if ((configService().getRootInt("configMapDisable", 0) & INTERNAL_MAP_BIT) == 0)
			ret.add("Internal");
		ret.add("");
		return ret.toArray(new String[0]);
	}

	/**
	 * The location check here uses the same rule as getGoogleMapIntent, so the MAP_INTERNAL launch
	 * that follows cannot receive a null intent. The method returns false when the toast is shown.
	 */
	public static boolean launchMap(Activity context, DPObject shop) {
		boolean ret = false;
		if (context == null || shop == null)
			return false;

		if (!((shop.getDouble("Latitude") != 0 && shop.getDouble("Longitude") != 0) || (shop.getString("Address") != null && shop
				.getString("Address").length() >= 5))) {
			Toast.makeText(context, "无法找到商户确切位置", Toast.LENGTH_SHORT).show();
		} else {
			// only the first entry of the try list is used
			for (String tryItem : getTryList()) {
				try {
					// For example, a first choice of "MiniMap" starts the Gaode intent; if
					// startActivity throws because no app handles it, the catch below falls back
					// to selectMap. Any unrecognized name, including "", goes straight to
					// selectMap.
					if ("GoogleMap".equals(tryItem)) {
						ret = launchMap(MAP_GOOGLE, context, shop);
					} else if ("BaiduMap".equals(tryItem)) {
						ret = launchMap(MAP_BAIDU, context, shop);
					} else if ("Brut".equals(tryItem)) {
						ret = launchMap(MAP_BRUT, context, shop);
					} else if ("Mapbar".equals(tryItem)
							|| "Mapbar1".equals(tryItem)
							|| "Mapbar2".equals(tryItem)) {
						ret = launchMap(MAP_BAR, context, shop);
					} else if ("MiniMap".equals(tryItem)) {
						ret = launchMap(MAP_GAODE, context, shop);
					} else if ("Internal".equals(tryItem)) {
						ret = launchMap(MAP_INTERNAL, context, shop);
					} else if ("Internal2".equals(tryItem)) {
						ret = launchMap(MAP_INTERNAL2, context, shop);
					} else {
						ret = selectMap(context, shop);
					}
				} catch (Exception e) {
					// Any launch failure falls back to the picker in selectMap, and tells the user
					// when that fails too.
					try {
						ret = selectMap(context, shop);
					} catch (Exception e1) {
						Toast.makeText(context,
								"无法打开地图程序，请使用最新版地图软件或选择其他地图",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
		}
		return ret;
	}

	/**
	 * Returns true once startActivity has been called and false for an unknown type. Exceptions
	 * from startActivity are not caught here, so both callers wrap this call.
	 */
	private static boolean launchMap(int type, Context context, DPObject shop) {
		if (context == null || shop == null)
			return false;
		switch (type) {
		case MAP_INTERNAL:
			// Passing a null package keeps the geo intent untargeted before setClass redirects it
			// to the in-app map, which shows the shop_list; this throws if getGoogleMapIntent
			// returns null.
			Intent i = MapUtils.getGoogleMapIntent(shop, null);
			i.setClass(context, ShopShowInGoogleMapActivity.class);
			i.putExtra("shop", shop);
			i.putParcelableArrayListExtra("shop_list", new ArrayList<DPObject>(Collections.singletonList(shop)));
			i.putExtra("latitude", shop.getDouble("Latitude"));
			i.putExtra("longitude", shop.getDouble("Longitude"));
			context.startActivity(i);
			break;
		case MAP_GOOGLE:
			context.startActivity(MapUtils.getGMapIntent(shop));
			break;
		case MAP_BRUT:
			context.startActivity(MapUtils.getBrutIntent(shop));
			break;
		case MAP_BAIDU:
			context.startActivity(MapUtils.getBaiduIntent(shop));
			break;
		case MAP_BAR:
			context.startActivity(MapUtils.getMapbarIntent(shop));
			break;
		case MAP_GAODE:
			context.startActivity(MapUtils.getGaodeIntent(shop));
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Static flag shared by the checkbox listener and the dialog click handler; selectMap resets
	 * it before each dialog, so a tick from an earlier dialog does not carry over.
	 */
	private static boolean mShouldRemember = false;

	private static boolean selectMap(final Activity context,
			final DPObject shop) {
		if (context == null || shop == null)
			return false;
		SharedPreferences sharedPref = DPActivity.preferences(context);
		boolean remembered = sharedPref.getBoolean("remember_map_choice", false);
		// The default type is MAP_INTERNAL2 (-2), and the >= MAP_INTERNAL test excludes it, so
		// only real app types and MAP_INTERNAL are relaunched. If that launch returns false or
		// throws, the saved choice is cleared and the type reset to MAP_INTERNAL, so the chooser
		// appears instead.
		int mapType = sharedPref.getInt("remember_map_type", MAP_INTERNAL2);
		if (remembered && mapType >= MAP_INTERNAL) {
			try {
				if (launchMap(mapType, context, shop)) {
					return true;
				}
			} catch (Exception e) {
			}
			SharedPreferences.Editor ed = sharedPref.edit();
			ed.putBoolean("remember_map_choice", false);
			ed.putInt("remember_map_type", MAP_INTERNAL);
			ed.commit();
		}
		mShouldRemember = false;

		final ArrayList<RouteMapInfo> supportedMaps = MapUtils
				.getSupportedRouteMaps(context);
		// With no installed map, MAP_INTERNAL2 is tried first, but launchMap returns false for it,
		// so MAP_INTERNAL is used when its bit is clear. When both are disabled, the toast is
		// shown and true is still returned.
		if (supportedMaps.isEmpty()) {
			if ((configService().getRootInt("configMapDisable", 0) & INTERNAL2_MAP_BIT) == 0
					&& launchMap(MAP_INTERNAL2, context, shop)) {
				return true;
			} else if ((configService().getRootInt(
					"configMapDisable", 0) & INTERNAL_MAP_BIT) == 0) {
				return launchMap(MAP_INTERNAL, context, shop);
			} else {
				Toast.makeText(context, "您的手机尚未安装地图工具，建议您先安装地图软件！", Toast.LENGTH_SHORT).show();
			}
			return true;
		}
		// With exactly one installed map it launches at once, with no dialog and nothing
		// remembered.
		if (supportedMaps.size() == 1)
			return launchMap(supportedMaps.get(0).type, context, shop);

		// The return value true means the dialog was shown, not that a map opened; the launch
		// happens later in the click handler.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle("使用以下方式打开");
		LayoutInflater li = context.getLayoutInflater();
		View rememberView = li.inflate(R.layout.remember_route_choice, null);
		CheckBox remember = (CheckBox) rememberView
				.findViewById(R.id.remember_sel);
		final TextView defaultHint = (TextView) rememberView
				.findViewById(R.id.clearDefaultHint);
		defaultHint.setText("长按“商户地址”或“地图”，您可以更改地图选项。");
		remember
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mShouldRemember = isChecked;
						defaultHint.setVisibility(isChecked ? View.VISIBLE
								: View.GONE);
					}
				});
		builder.setView(rememberView);
		// getView fills each row with the entry's name and icon, reusing convertView when one is
		// given. Positions match supportedMaps, which the click handler indexes.
		builder.setAdapter(new ArrayAdapter<RouteMapInfo>(context,
				R.layout.simple_icon_list_item, android.R.id.text1,
				supportedMaps) {
			@Override
			public View getView(final int position, final View convertView,
					final ViewGroup parent) {
				final RouteMapInfo info = getItem(position);

				final View view = ((convertView == null) ? LayoutInflater.from(
						context).inflate(R.layout.simple_icon_list_item,
						parent, false) : convertView);

				final TextView textView = (TextView) view
						.findViewById(android.R.id.text1);
				final ImageView icon = (ImageView) view
						.findViewById(android.R.id.icon);

				textView.setText(info.name);
				icon.setImageDrawable(info.icon);

				return view;
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// which is the clicked row position; it indexes the same supportedMaps list the
					// adapter shows.
					launchMap(supportedMaps.get(which).type, context, shop);
				} catch (Exception e) {
					Toast.makeText(
							context,
							"无法打开地图程序，请使用最新版地图软件或选择其他地图",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// The choice is saved only after launchMap did not throw; the stored type is what
				// the remembered branch at the top of selectMap reads next time.
				if (mShouldRemember) {
					SharedPreferences sharedPref = DPActivity
							.preferences(context);
					SharedPreferences.Editor ed = sharedPref.edit();
					ed.putBoolean("remember_map_choice", mShouldRemember);
					ed.putInt("remember_map_type", supportedMaps.get(which).type);
					ed.commit();
				}
			}
		});

		AlertDialog dlg = builder.create();
		dlg.show();

		return true;
	}
}
