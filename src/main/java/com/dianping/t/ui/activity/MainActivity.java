/*
 * Hosts the app's four bottom tabs and runs its startup work: a package-signature test that ends
 * the process on failure, an update check driven by config values, splash and coupon prefetching,
 * and tab selection from a launching Uri. onCreate and onNewIntent record the Uri host, and the
 * next onResume turns it into a tab and clears it. Listeners for the "versionCode" and "splashes"
 * config keys are added in onCreate and removed in onDestroy. Update state flows from
 * checkNewVersion to showUpdateDialog to one of three managed dialogs, whose buttons call
 * launchUpdate or the installer. Resource getters return an override set through
 * setOverrideResources and fall back to the platform's.
 */
package com.dianping.t.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.view.View;

import com.dianping.app.DPApplication;
import com.dianping.app.UpdateService;
import com.dianping.configservice.ConfigChangeListener;
import com.dianping.loader.MyResources;
import com.dianping.t.R;
import com.dianping.t.splashes.SplashManager;
import com.dianping.t.titlebar.TitleBar;
import com.dianping.t.ui.business.CouponListApiHelper;
import com.dianping.t.ui.fragment.DealListFragmentWithRangeFilter;
import com.dianping.t.ui.fragment.MoreSettingFragment;
import com.dianping.t.ui.fragment.TuanHomeAgentFragment;
import com.dianping.t.ui.fragment.UserFragment;
import com.dianping.t.util.NovaTuanFeatureConfig;
import com.dianping.util.DateUtil;

import org.json.JSONArray;

public class MainActivity extends FragmentTabActivity implements ConfigChangeListener, MyResources.ResourceOverrideable
{
    public static final String TAG = MainActivity.class.getSimpleName();

    private static final String TABTOP = "首页";
    private static final String TABNEAR = "附近";
    private static final String TABMY = "我的";
    private static final String TABMORE = "更多";

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog; the three must differ from
     * each other.
     */
    private static final int DLG_UPDATE = 242;
    private static final int DLG_INSTALL = 243;
    private static final int DLG_EXPIRED = 252;
    private boolean disableNearby = false;
    /**
     * Host of the last launching Uri; it is consumed and reset to null by onResume.
     */
    private String host;
    /**
     * Kept so onDestroy can remove the same listener instance that onCreate registered.
     */
    private ConfigChangeListener splashesListener;

    @Override
	protected void setOnContentView() {
    	this.setContentView(R.layout.fragment_tabs_bottom);
	}
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When no signature matches, the process is killed before any tab or listener is set up.
        if(!checkSignature()) {
        	Process.killProcess(Process.myPid());
        }
        setTabWidgetBackground(R.drawable.common_footbar_bkg);
        startLocate();
        // The order of these calls fixes the tab widget's child indexes; toggleNearby hides child
        // 1, so the nearby tab must stay second.
        addTab(TABTOP, R.layout.main_tab_indicator_deal, TuanHomeAgentFragment.class, null);
        addTab(TABNEAR, R.layout.main_tab_indicator_near, DealListFragmentWithRangeFilter.class, null);
        addTab(TABMY, R.layout.main_tab_indicator_my, UserFragment.class, null);
        addTab(TABMORE, R.layout.main_tab_indicator_setting, MoreSettingFragment.class, null);
        
        configService().addListener("versionCode", this);
        if(checkNewVersion(true)) {
            UpdateService.hasNewUpdate = true;
        }
        // Cached splash config is applied at once, and the listener below reapplies it whenever
        // the "splashes" key changes.
        JSONArray splashesConfig = configService().dump().optJSONArray("splashes");
        if (splashesConfig != null) {
            SplashManager.instance(MainActivity.this).doGetSplashResponse(splashesConfig);
        }
        configService().addListener("splashes", splashesListener = new ConfigChangeListener() {

            @Override
            public void onConfigChange(String key, Object from, Object to) {
                JSONArray splashesConfig = configService().dump().optJSONArray("splashes");
                if (splashesConfig != null) {
                    SplashManager.instance(MainActivity.this).doGetSplashResponse(splashesConfig);
                }
            }
        });

        new CouponListApiHelper(this).asyncFetchCouponList();

        onHandleIntent();
        toggleNearby();
    }
    
    /**
     * Hashes each signing certificate's hex string with String.hashCode, formats the hash as hex
     * and compares it, ignoring case, against two fixed values; the first match returns true.
     */
    private boolean checkSignature() {
		try {
			Signature[] signs = getPackageManager()
					.getPackageInfo(getPackageName(),
							PackageManager.GET_SIGNATURES).signatures;
			if (signs == null || signs.length == 0) {
				return false;
			}
			for (Signature sign : signs) {
				int key = sign.toCharsString().hashCode();
				String mine = Integer.toHexString(key);
				if ("ac6fc3fe".equalsIgnoreCase(mine) || "600cf559".equalsIgnoreCase(mine)) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		// Reached when no certificate matches, when the list is empty, or when the package lookup
		// throws.
		return false;
	}

    @Override
    protected void onResume()
    {
        super.onResume();
        // host is set from the launching Uri in onCreate and onNewIntent. An unknown host falls
        // back to the home tab.
        if(host != null){
        	
        	if("home".equalsIgnoreCase(host)){
        		setCurrentTabByTag(TABTOP);
        	}else if("nearby".equalsIgnoreCase(host)){
        		setCurrentTabByTag(TABNEAR);
        	}else if("my".equalsIgnoreCase(host)){
        		setCurrentTabByTag(TABMY);
        	}else if("more".equalsIgnoreCase(host)){
        		setCurrentTabByTag(TABMORE);
        	}else{
        		setCurrentTabByTag(TABTOP);
        	}
        	
        	host = null;
        }
        configService().refresh();
        
        DPApplication.instance().setIntentAfterBuy(getIntent());
    }

    @Override
    protected void onDestroy()
    {
        // The versionCode and splashes listeners are removed before super.onDestroy, so a later
        // config change cannot reach a destroyed activity.
        configService().removeListener("versionCode", this);
        configService().removeListener("splashes", splashesListener);
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        showAlertDialog("确定退出点评团购?", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });
    }

    @Override
    protected TitleBar initCustomTitle() {
    	return TitleBar.build(this, 2);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so onHandleIntent reads the new Uri, and the onResume that follows
        // switches the tab.
        setIntent(intent);        
        onHandleIntent();
        toggleNearby();
    }

    @Override
    public void onConfigChange(String key, Object from, Object to)
    {
        // Runs on each "versionCode" change, so a newer version can show its dialog while the
        // activity is open.
        if(checkNewVersion(true))
            UpdateService.hasNewUpdate = true;
        else
            UpdateService.hasNewUpdate = false;
    }
    
    /**
     * Returns true when the installed build is expired or older than the configured "versionCode",
     * and false when update checks are disabled or the package lookup throws.
     */
    public boolean checkNewVersion(boolean showDialog) {
    	boolean has = false;
        if(NovaTuanFeatureConfig.instance().disableCheckUpdate())
            return has;
        SharedPreferences prefs = preferences();
        try{
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            int temFileVersionCode = prefs.getInt("updateTemFileVersionCode", 0);
            // A downloaded file no newer than the installed build is stale; for example, file 100
            // with installed 100 triggers a reset.
            if(temFileVersionCode != 0 && temFileVersionCode <= versionCode)
                UpdateService.reset(this);
            // The default 0 never expires a positive build; expiredVersionCode 100 against
            // installed 100 takes this branch and reports true on every call.
            if(configService().getRootInt("expiredVersionCode", 0) >= versionCode){
                if(showDialog)
                    showUpdateDialog(true, configService().getRootInt("expiredVersionCode", 0));
                has = true;
            } else if(configService().getRootInt("versionCode", 0) > versionCode) {
                long nextNotifyTime = prefs.getLong("nextUpdateNotifyTime", 0L);
                // The prompt is rate limited: after a showing, the next one waits until the stored
                // next-day time, yet the method still returns true meanwhile.
                if(nextNotifyTime < DateUtil.currentTimeMillis()){
                    prefs.edit().putLong("nextUpdateNotifyTime", DateUtil.getNextDayTimeMillis()).commit();
                    if(showDialog)
                        showUpdateDialog(false, configService().getRootInt("versionCode", 0));
                } 
                has = true;
            } else 
                prefs.edit().putLong("nextUpdateNotifyTime", 0L).commit();
        } catch (Exception exception){
        }
        return has;
    }
    
    /**
     * Prefers the install dialog when a finished download is at least the offered version; with
     * file 105 and new 105 it shows DLG_INSTALL, while file 103 is reset and a download or expiry
     * dialog follows.
     */
    public void showUpdateDialog(boolean isExpired, int newVersionCode)
    {
        SharedPreferences prefs = preferences();
        boolean isUpdateFileOk = prefs.getBoolean("updatefileok", false);
        if(isUpdateFileOk) {
            int versionCode = prefs.getInt("updateTemFileVersionCode", 0);
            if(versionCode >= newVersionCode) {
                showDialog(DLG_INSTALL);
                return;
            } else 
                UpdateService.reset(this);
        }
        if(isExpired)
            showDialog(DLG_EXPIRED);
        else
            showDialog(DLG_UPDATE);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are built once per id and then reused, so the version texts read here
        // reflect config at first creation.
        Dialog dlg = null;
        if(id == DLG_UPDATE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("有新版本可用");
            builder.setIcon(android.R.drawable.ic_dialog_info);
            String newVersionName = configService().getRootString("versionName", null);
            String versionNote = configService().getRootString("versionNote", null);
            if(versionNote == null)
                builder.setMessage("有最新版本" + (newVersionName == null ? "" : "(V" + newVersionName + ")") + "可用，是否现在升级？");
            else
                builder.setMessage(versionNote);
            builder.setPositiveButton("现在升级", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    launchUpdate();
                }
            });
            builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    dialog.cancel();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					
				}
			});
            dlg = builder.create();
        } else if(id == DLG_INSTALL) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("软件更新");
            builder.setIcon(android.R.drawable.ic_dialog_info);
            String newVersionName = configService().getRootString("versionName", null);
            // The positive button rereads the stored file version at click time rather than using
            // a value captured here.
            builder.setMessage("最新版本" + (newVersionName == null ? "" : "(" + newVersionName + ")") + "已下载完成，是否现在前往安装？");
            builder.setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences prefs = preferences();
                    int versionCode = prefs.getInt("updateTemFileVersionCode", 0);
                    UpdateService.gotoInstall(MainActivity.this, versionCode);
                }
            });
            builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialoginterface, int i) {

                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					
				}
			});
            dlg = builder.create();
        } else if (id == DLG_EXPIRED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("软件更新");
            builder.setIcon(android.R.drawable.ic_dialog_info);
            String versionName = null;
            try {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pi.versionName;
            } catch (Exception e) {}
            String newVersionName = configService().getRootString("versionName", null);
            builder.setMessage("您当前使用的软件版本" + (versionName == null ? "" : "(" + versionName + ")") + "已过期，请升级到最新版" + (newVersionName == null ? "" : "(" + newVersionName + ")") + "。");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    launchUpdate();
                    finish();
                }
            });
            // The expired dialog cannot be cancelled; its only button starts the update and then
            // finishes the activity.
            AlertDialog noExitDlg = builder.create();
            noExitDlg.setCancelable(false);
            dlg = noExitDlg;
        } else 
            dlg = super.onCreateDialog(id);
        return dlg;
    }

    public void launchUpdate()
    {
        // A null url makes the call a no-op; a url ending in ".apk" goes to the download service
        // with the configured versionCode, and any other url opens in an ACTION_VIEW activity.
        String url = configService().getRootString("url", null);
        if(url == null)
            return;
        if(url.endsWith(".apk")) {
            int versionCode = configService().getRootInt("versionCode", 0);
            UpdateService.serviceStart(this, url, versionCode);
        } else {
            try {
                Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            } catch (Exception exception) {
            }
        }
    }
    
    private void onHandleIntent() {
        // Without Uri data, host keeps its value, so an intent lacking data leaves the tab
        // unchanged.
        Uri data = getIntent().getData();
        if(data == null) {
            return;
        }
        host = data.getHost();
    }
    
    private void toggleNearby() {
        // Reread from config on each creation and new intent, so the tab's visibility follows the
        // latest config value.
        disableNearby = configService().getRootBoolean("disableNearby", false);
        mTabHost.getTabWidget().getChildAt(1).setVisibility(disableNearby ? View.GONE : View.VISIBLE);
    }
    
    private AssetManager assetManager;
	private Resources resources;
	private Resources.Theme theme;

	@Override
	public AssetManager getAssets() {
		// A null override field means no override is installed, and the platform value is
		// returned.
		return assetManager == null ? super.getAssets() : assetManager;
	}

	@Override
	public Resources getResources() {
		return resources == null ? super.getResources() : resources;
	}

	@Override
	public Resources.Theme getTheme() {
		return theme == null ? super.getTheme() : theme;
	}
	
	@Override
	public MyResources getOverrideResources() {
		return myResources;
	}
	
	private MyResources myResources;
	
	@Override
	public void setOverrideResources(MyResources myres) {
		// A null argument clears all four fields together, returning every getter to the platform
		// values.
		if (myres == null) {
			myResources = null;
			resources = null;
			assetManager = null;
			theme = null;
		} else {
			myResources = myres;
			resources = myres.getResources();
			assetManager = myres.getAssets();
			Resources.Theme newTheme = myres.getResources().newTheme();
			// getTheme runs before theme is replaced, so the new theme copies whichever theme was
			// active, the platform's or a previous override.
			newTheme.setTo(getTheme());
			theme = newTheme;
		}
	}
}
