/*
 * Resolves drawables and colors by logical name, preferring a bundled skin package and falling
 * back to the host app's own resources. The first getInstance reads default_theme.xml from the
 * app's assets into the default descriptor. It then copies skin.apk from the assets into the cache
 * directory, wraps it in a SkinContext with a DexClassLoader, and reads the package's theme.xml
 * into the skin descriptor. getResourceId checks the skin descriptor before the default one, and
 * the sign of the id it returns tells which Resources object owns it.
 */
package com.alipay.android.app.ui.quickpay.skin;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.alipay.android.app.sys.GlobalContext;
import com.alipay.android.app.util.LogUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SkinManager
{
  private static final String DEFAULT_THEME_FILE = "default_theme.xml";
  private static SkinManager instance;
  private SkinDescriptor defaultDescriptor;
  private Context context;
  private SkinDescriptor skinDescriptor;
  private SkinContext skinContext;

  private SkinManager()
  {
    this.context = GlobalContext.getInstance().getContext();
    loadDefaultDescriptor();
    loadSkinPackage();
  }

  // Skin resources are returned as negative ids, default resources as positive ids
  private int getResourceId(String type, String resName) {
    String deRes = type + "/" + resName;
    int id = -1;
    if ((skinContext != null) && (skinDescriptor != null)) {
      String skinResName = skinDescriptor.getResourceName(deRes);
      // A missing mapping gives 0, and getIdentifier also returns 0 for an unknown name, so either
      // case falls through to the default lookup.
      id = (skinResName == null) ? 0 : skinContext.getResources().getIdentifier(skinResName, type, skinDescriptor.packageName);
      if (id > 0)
        return id * -1;
    }
    String defalutResName = defaultDescriptor.getResourceName(deRes);
    id = this.context.getResources().getIdentifier(defalutResName, type, this.context.getPackageName());
    return id;
  }

  /**
   * Creates the single instance on the first call, and construction does all the loading,
   * including the file copy.
   */
  public static SkinManager getInstance() {
    if (instance == null)
      instance = new SkinManager();

    return instance;
  }

  private void parseDescriptor(InputStream is, SkinDescriptor descriptor) {
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      DocumentBuilder db = dbf.newDocumentBuilder();
      Document doc = db.parse(is);
      Element element = doc.getDocumentElement();

      String comment = element.getAttribute("description");
      String packageName = element.getAttribute("packageName");
      descriptor.description = comment;
      descriptor.packageName = packageName;
      descriptor.id = packageName.hashCode();
      // "*" matches every descendant element, so nested elements are read as well as direct
      // children.
      NodeList nodeList = element.getElementsByTagName("*");

      for (int i = 0; i < nodeList.getLength(); i++) {
        Node node = nodeList.item(i);

        Node nameAttr = node.getAttributes().getNamedItem("name");
        if (nameAttr == null) {
          continue;
        }
        String value = node.getTextContent();
        // The key is the element's tag plus its name attribute, e.g. <drawable
        // name="icon">skin_icon</drawable> stores "drawable/icon" mapped to "skin_icon". Elements
        // with empty text are skipped.
        String key = node.getNodeName() + "/" + nameAttr.getNodeValue();
        if ((TextUtils.isEmpty(value)) || (TextUtils.isEmpty(key))) {
          continue;
        }
        descriptor.putResourceName(key, value);
      }
    }
    catch (Exception e) {
      LogUtils.printExceptionStackTrace(e);
    } finally {
      // Closes the stream whether or not parsing succeeded, so callers hand it over and must not
      // reuse it.
      if (is != null)
        try {
          is.close();
        } catch (IOException e) {
          LogUtils.printExceptionStackTrace(e);
        }
    }
  }

  private void copyStreamToFile(InputStream inputStream, String outputFileName)
  {
    File outputFile = new File(outputFileName);
    FileOutputStream fos = null;
    try
    {
      fos = new FileOutputStream(outputFile);
      byte[] bytes = new byte[2048];
      int length = 0;
      // read returns -1 at end of stream, which ends the loop; a full 2048-byte buffer is written
      // as one chunk.
      while ((length = inputStream.read(bytes)) > 0) {
        fos.write(bytes, 0, length);
      }
      fos.flush();
    } catch (IOException e) {
      LogUtils.printExceptionStackTrace(e);
    } finally {
      try {
        if (inputStream != null)
          inputStream.close();
        if (fos != null)
          fos.close();
      } catch (IOException e) {
        LogUtils.printExceptionStackTrace(e);
      }
    }
  }

  private void loadDefaultDescriptor() {
    this.defaultDescriptor = new SkinDescriptor();
    AssetManager am = this.context.getAssets();
    try {
      InputStream is = am.open(DEFAULT_THEME_FILE);
      parseDescriptor(is, this.defaultDescriptor);
    } catch (IOException e) {
      LogUtils.printExceptionStackTrace(e);
    }
  }

  private void loadSkinPackage() {
    try {
      // The copy is rewritten on every construction, and the same cache directory also serves as
      // the DexClassLoader's output directory.
      String parentFilePath = this.context.getCacheDir().getCanonicalPath();
      String skinPath = parentFilePath + File.separator + "skin.apk";
      InputStream skinStream = this.context.getAssets().open("skin.apk");
      // AssetManager.open throws IOException when the asset is absent; the catch below logs it,
      // leaving skinContext and skinDescriptor null so lookups use only the defaults.
      if (skinStream != null) {
        copyStreamToFile(skinStream, skinPath);
        DexClassLoader dexLoader = new DexClassLoader(skinPath, parentFilePath, null, getClass().getClassLoader());

        // Theme id 0 goes to the wrapper's superclass; SkinContext builds its own theme from the
        // skin resources.
        this.skinContext = new SkinContext(this.context, 0, skinPath, dexLoader);

        AssetManager am = this.skinContext.getAssets();
        if (am != null) {
          InputStream is = am.open("theme.xml");
          this.skinDescriptor = new SkinDescriptor();
          parseDescriptor(is, this.skinDescriptor);
        }
      }
    } catch (IOException e) {
      LogUtils.printExceptionStackTrace(e);
    }
  }

  public Drawable getDrawable(String resName) {
    int id = getResourceId("drawable", resName);
    Drawable drawable = null;
    // Positive ids come from the host app and negative ids from the skin; 0 means not found and
    // yields null.
    if (id > 0)
      drawable = this.context.getResources().getDrawable(id);
    else if (id < 0) {
      drawable = this.skinContext.getResources().getDrawable(-id);
    }
    return drawable;
  }

  public int getColor(String resName) {
    int id = getResourceId("color", resName);
    // Stays -1 when neither source resolves the name.
    int color = -1;

    if (id > 0)
      color = this.context.getResources().getColor(id);
    else if (id < 0) {
      color = this.skinContext.getResources().getColor(-id);
    }
    return color;
  }
}
