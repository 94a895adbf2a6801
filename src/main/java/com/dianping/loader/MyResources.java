package com.dianping.loader;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dianping.app.DPApplication;

/**
 * The resources a class's views are built from. All of the app's classes come with the app
 * package, so each gets the application's resources.
 */
public class MyResources {

	/** A screen whose resources may be replaced by another MyResources. */
	public interface ResourceOverrideable {
		MyResources getOverrideResources();

		void setOverrideResources(MyResources res);
	}

	private static MyResources appResources;
	private final Context context;

	private MyResources(Context context) {
		this.context = context;
	}

	public static synchronized MyResources getResource(Class<?> clazz) {
		if (appResources == null)
			appResources = new MyResources(DPApplication.instance());
		return appResources;
	}

	public Resources getResources() {
		return context.getResources();
	}

	public AssetManager getAssets() {
		return context.getAssets();
	}

	public Drawable getDrawable(int id) {
		return getResources().getDrawable(id);
	}

	public int getColor(int id) {
		return getResources().getColor(id);
	}

	public int getDimensionPixelSize(int id) {
		return getResources().getDimensionPixelSize(id);
	}

	public View inflate(Context ctx, int layoutId, ViewGroup parent, boolean attachToRoot) {
		return LayoutInflater.from(ctx).inflate(layoutId, parent, attachToRoot);
	}

	/** Inflates the layout of that name. */
	public View inflate(Context ctx, String layoutName, ViewGroup parent, boolean attachToRoot) {
		return inflate(ctx, getResources().getIdentifier(layoutName, "layout", context.getPackageName()), parent, attachToRoot);
	}
}
