package com.alipay.android.app.ui.quickpay.skin;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;

import com.alipay.android.app.util.LogUtils;

class SkinContext extends ContextThemeWrapper
{
  private AssetManager assetManager = null;
  private ClassLoader classLoader;
  private Resources resources = null;
  private int themeResId;
  private Resources.Theme theme = null;

  public SkinContext(Context paramContext, int paramInt, String paramString, ClassLoader paramClassLoader)
  {
    super(paramContext, paramInt);
    this.classLoader = paramClassLoader;
    this.assetManager = createAssetManager(paramString);
    this.resources = createResources(paramContext, this.assetManager);
    this.theme = createTheme(this.resources);
  }

  private AssetManager createAssetManager(String paramString)
  {
    AssetManager localAssetManager = null;
    try
    {
      localAssetManager = (AssetManager)AssetManager.class.newInstance();
      AssetManager.class.getDeclaredMethod("addAssetPath", new Class[] { String.class }).invoke(localAssetManager, new Object[] { paramString });
      return localAssetManager;
    }
    catch (Throwable localThrowable)
    {
      LogUtils.printExceptionStackTrace(localThrowable);
    }
    return localAssetManager;
  }

  private Resources.Theme createTheme(Resources paramResources)
  {
    Resources.Theme localTheme = paramResources.newTheme();
    this.themeResId = getResourceId("com.android.internal.R.style.Theme");
    localTheme.applyStyle(this.themeResId, true);
    return localTheme;
  }

  private Resources createResources(Context paramContext, AssetManager paramAssetManager)
  {
    DisplayMetrics localDisplayMetrics = paramContext.getResources().getDisplayMetrics();
    Configuration localConfiguration = paramContext.getResources().getConfiguration();
    return new Resources(paramAssetManager, localDisplayMetrics, localConfiguration);
  }

  private int getResourceId(String paramString)
  {
    int i = -1;
    try
    {
      String str1 = paramString.substring(0, 2 + paramString.indexOf(".R."));
      int j = paramString.lastIndexOf(".");
      String str2 = paramString.substring(j + 1, paramString.length());
      String str3 = paramString.substring(0, j);
      String str4 = str3.substring(1 + str3.lastIndexOf("."), str3.length());
      i = Class.forName(str1 + "$" + str4).getDeclaredField(str2).getInt(null);
      return i;
    }
    catch (Throwable localThrowable)
    {
      LogUtils.printExceptionStackTrace(localThrowable);
    }
    return i;
  }

  public Resources getSkinResources()
  {
    return this.resources;
  }

  public void setClassLoader(ClassLoader paramClassLoader)
  {
    this.classLoader = paramClassLoader;
  }

  @Override
  public AssetManager getAssets()
  {
    return this.assetManager;
  }

  @Override
  public ClassLoader getClassLoader()
  {
    if (this.classLoader != null)
      return this.classLoader;
    return super.getClassLoader();
  }

  @Override
  public Resources getResources()
  {
    return this.resources;
  }

  @Override
  public Resources.Theme getTheme()
  {
    return this.theme;
  }
}
