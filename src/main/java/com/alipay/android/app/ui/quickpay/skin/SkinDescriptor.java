/*
 * Holds a skin package's metadata and maps keys of the form "type/name", such as "drawable/icon",
 * to resource names inside that package.
 */
package com.alipay.android.app.ui.quickpay.skin;

import java.util.HashMap;
import java.util.Map;

public class SkinDescriptor
{
  public String description;
  public int id;
  public String packageName;
  private Map resourceNames = new HashMap();
  public String title;

  public String getResourceName(String key)
  {
    return (String)this.resourceNames.get(key);
  }

  public void putResourceName(String key, String resourceName)
  {
    this.resourceNames.put(key, resourceName);
  }
}
