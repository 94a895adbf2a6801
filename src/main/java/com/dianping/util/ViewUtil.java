/*
 * Visibility helpers: hideView chooses GONE, which frees layout space, or INVISIBLE, which keeps
 * it, and isShow is true only for VISIBLE.
 */
package com.dianping.util;

import android.view.View;

public class ViewUtil {
	public static void showView(View v){
		v.setVisibility(View.VISIBLE);
	}
	public static void hideView(View v,boolean isGone){
		if(isGone){
			v.setVisibility(View.GONE);
		}else{
			v.setVisibility(View.INVISIBLE);
		}
	}
	
	public static boolean isShow(View v){
		return v.getVisibility()==View.VISIBLE;
	}
	
}
