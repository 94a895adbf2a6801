/*
 * Builds a Context whose assets, resources and theme come from a separate package file at a given
 * path instead of the host app. The constructor chains three steps in a fixed order. It creates an
 * AssetManager for the file, wraps it in Resources using the base context's display metrics and
 * configuration, then builds a Theme from those resources. The overridden getters return these
 * objects, so lookups through this context resolve against the package file, and the class loader
 * can be replaced.
 */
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

  public SkinContext(Context base, int themeResId, String skinPath, ClassLoader loader)
  {
    super(base, themeResId);
    this.classLoader = loader;
    this.assetManager = createAssetManager(skinPath);
    this.resources = createResources(base, this.assetManager);
    this.theme = createTheme(this.resources);
  }

  private AssetManager createAssetManager(String skinPath)
  {
    AssetManager manager = null;
    try
    {
      // The AssetManager constructor and addAssetPath are reached by reflection; if either step
      // throws, the error is logged and the manager is returned as it stands, possibly null.
      manager = AssetManager.class.newInstance();
      AssetManager.class.getDeclaredMethod("addAssetPath", new Class[] { String.class }).invoke(manager, new Object[] { skinPath });
      return manager;
    }
    catch (Throwable e)
    {
      LogUtils.printExceptionStackTrace(e);
    }
    return manager;
  }

  private Resources.Theme createTheme(Resources res)
  {
    Resources.Theme newTheme = res.newTheme();
    // Resolves the framework style id by reflecting on the R class; if the lookup fails,
    // themeResId is -1 and that value is passed to applyStyle.
    this.themeResId = getResourceId("com.android.internal.R.style.Theme");
    newTheme.applyStyle(this.themeResId, true);
    return newTheme;
  }

  private Resources createResources(Context base, AssetManager assets)
  {
    DisplayMetrics metrics = base.getResources().getDisplayMetrics();
    Configuration config = base.getResources().getConfiguration();
    return new Resources(assets, metrics, config);
  }

  /**
   * Splits a dotted path into the R class, the nested type and the field, then reads the static
   * int. Example: for "com.android.internal.R.style.Theme", ".R." is at index 20, so substring(0,
   * 22) gives "com.android.internal.R". The type is "style" and the field is "Theme", read from
   * class "com.android.internal.R$style". It returns -1 on any failure.
   */
  private int getResourceId(String fieldPath)
  {
    int id = -1;
    try
    {
      String rClassName = fieldPath.substring(0, 2 + fieldPath.indexOf(".R."));
      int lastDot = fieldPath.lastIndexOf(".");
      String fieldName = fieldPath.substring(lastDot + 1, fieldPath.length());
      String typePath = fieldPath.substring(0, lastDot);
      String typeName = typePath.substring(1 + typePath.lastIndexOf("."), typePath.length());
      id = Class.forName(rClassName + "$" + typeName).getDeclaredField(fieldName).getInt(null);
      return id;
    }
    catch (Throwable e)
    {
      LogUtils.printExceptionStackTrace(e);
    }
    return id;
  }

  public Resources getSkinResources()
  {
    return this.resources;
  }

  public void setClassLoader(ClassLoader loader)
  {
    this.classLoader = loader;
  }

  @Override
  public AssetManager getAssets()
  {
    return this.assetManager;
  }

  @Override
  public ClassLoader getClassLoader()
  {
    // Falls back to the base context's loader when no loader was given or it was set to null.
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
