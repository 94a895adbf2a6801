/*
 * Shared base for tabbed trade pages that need a signed-in user. onActivityCreated either calls
 * the subclass's setupView or starts login; an account switch toggles the tab content layer and
 * calls onLogin once logged in. Cancelling login leaves the page. Helpers split coupon codes and
 * space them in groups of four.
 */
package com.dianping.t.ui.fragment;

import android.os.Bundle;
import android.view.View;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.fragment.base.TabPagerFragment;
import com.dianping.t.model.UserProfile;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public abstract class TuanTradeFragment extends TabPagerFragment{
	protected static final DateFormat FMT = new SimpleDateFormat("yyyy年MM月dd日");
	
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.showTitleBar();
		if(isLogined()){
			setupView();
		}else{
			accountService().login(this);
		}
	}



	abstract void setupView();

	@Override
	public void onAccountSwitched(UserProfile oldAccount) {
		// When logged out, show is true, which makes the layer INVISIBLE; when logged in, show is
		// false and the layer becomes VISIBLE.
		toggleTabContentVisibility(!isLogined());
		if(isLogined()){
			onLogin();
		}
	}
	
	@Override
	public void onLoginCancel() {
		// The isAdded guard matters because the fragment manager and activity are used only while
		// the fragment is attached; if nothing can be popped, the hosting activity is finished
		// instead.
		if(isAdded()){
			if (!getFragmentManager().popBackStackImmediate()) {
				getActivity().finish();
			}
			super.onLoginCancel();
		}
	}
	
	abstract void onLogin();
	
	private void toggleTabContentVisibility(boolean show) {
		View view = this.getView();
		if (view != null) {
			view.findViewById(R.id.tabcontent_layer).setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        }
	}
	

	protected String[] parseCouponCode(DPObject codeObj){
		if(codeObj==null || codeObj.getString("Name")==null)
			return new String[]{""};
		
		int type = codeObj.getInt("Type");
		String name = codeObj.getString("Name");
		
		// For type 3, "1234*abcd" gives {"1234","abcd"}, "1234*" gives {"1234"}, and a name with
		// no '*' gives {name}. Other types return the name unchanged, and a null object or name
		// returns {""}.
		switch (type) {
		case 3:
			String[] ret=new String[1];
			int i = name.indexOf("*");
			if(i > -1){
				ret[0]=name.substring(0,i);
				String password = name.substring(i,name.length());
				if(password.length()>1){
					ret = new String[]{ret[0], password.substring(1)};
				}
			}else{
				ret[0] = name;
			}
			return ret;
		default:
			return new String[]{name};	

		}
	}
	
	/**
	 * 四位分开显示
	 */
	protected String formateCode(String code){
		StringBuilder sb = new StringBuilder();
		// A space is added before each group of four, including the first, so "12345678" becomes "
		// 1234 5678" and "" stays "".
		for (int i = 0; i < code.length(); i++) {
			if(i%4==0){
				sb.append(" ");
			}
			sb.append(code.charAt(i));
		}
		return sb.toString();
	}
}
