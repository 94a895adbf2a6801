/*
 * Reads key-value feature switches from a properties file bundled in the app's assets into a map,
 * once, on the first call to instance(), and answers whether a named switch is set. Each query
 * parses the stored string with Boolean.parseBoolean, so a missing key or any value other than
 * "true" (case ignored) reads as false.
 */
package com.dianping.t.util;

import android.content.Context;

import com.dianping.t.app.TuanApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * 从 assets 中的配置文件读取功能开关
 */
public class NovaTuanFeatureConfig {
	
	private static final String FEATURE_CONFIG_FILE = "feature.txt";
	private HashMap<String, String> featureConfigMap = new HashMap<String, String>();
	
	private static NovaTuanFeatureConfig instance;
	
	private NovaTuanFeatureConfig(){}
	
	public static NovaTuanFeatureConfig instance(){
		if(instance == null){
			instance = new NovaTuanFeatureConfig();
			// The asset is loaded only here, when the instance is first created; every later call
			// reuses the same map.
			instance.init(FEATURE_CONFIG_FILE);
		}
		return instance;
	}
	
	
	private void init(String configFilePath){
		loadProperties(TuanApplication.instance(), configFilePath);
	}
	
	
	private void loadProperties(Context context, String fileName) {
		Properties p;
		p = new Properties();
		InputStream in = null;
		try {
			in = context.getAssets().open(fileName);
			// If opening, parsing or copying fails, the exception is swallowed and the map keeps
			// only the entries copied before the failure, so the affected switches read false.
			p.load(in);
			for ( Object key : p.keySet() ){
				featureConfigMap.put((String)key , (String)p.get(key));
			}
		} catch (Exception e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {}
			}
		}
	}
	
	/**
	 * 判断[更多应用]是否关闭
	 */
	public boolean disableMoreApplication(){
		return Boolean.parseBoolean(this.featureConfigMap.get("disableMoreApplication"));
	}
	
	/**
	 * 判断[检查更新]是否关闭
	 */
	public boolean disableCheckUpdate(){
		return Boolean.parseBoolean(this.featureConfigMap.get("disableCheckUpdate"));
	}
	
	/**
	 * 判断微信好友功能是否关闭
	 */
	public boolean disableSendByWeixin(){
		return Boolean.parseBoolean(this.featureConfigMap.get("disableSendByWeixin"));
	}
	
	/**
	 * 根据配置的功能名称读取该功能的开关值
	 */
	public boolean checkFeatureByName(String featrueName){
		// Example: with "disableCheckUpdate=TRUE" in the file,
		// checkFeatureByName("disableCheckUpdate") returns true, while an unknown name gets null
		// from the map, which parseBoolean turns into false.
		return Boolean.parseBoolean(this.featureConfigMap.get(featrueName));
	}

}
