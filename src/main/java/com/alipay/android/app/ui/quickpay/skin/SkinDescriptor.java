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

  public String getResourceName(String paramString)
  {
    return (String)this.resourceNames.get(paramString);
  }

  public void putResourceName(String paramString1, String paramString2)
  {
    this.resourceNames.put(paramString1, paramString2);
  }
}
