/*
 * A screen shown when binding a bank card fails. It pushes itself onto the back stack with an
 * error message and an extra bundle, splits the message into a main text and a tip, and shows both
 * with a warning icon. The rebind button and the back action each open a deep link, passing the
 * extra bundle along.
 */
package com.dianping.t.ui.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dianping.t.R;
import com.dianping.t.util.Utils;
import com.dianping.util.actionbarcompat.ActionBarActivity;

public class BankBindFailureFromAccount extends BankBindResultFragment implements View.OnClickListener {

	private String errorMessage;
	private Drawable tipdrDrawable;
	private Bundle extraBundle;
	private String errorMsg;
	private String errorTip;

	public static BankBindFailureFromAccount newInstance(ActionBarActivity activity, String errorMessage, Bundle bundle) {
		BankBindFailureFromAccount instance = new BankBindFailureFromAccount();
		Bundle arg = new Bundle();
		arg.putString("errorMessage", errorMessage);
		arg.putBundle("com.dianping.t.ExtraBundle", bundle);
		instance.setArguments(arg);
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		transaction.add(android.R.id.content, instance);
		transaction.addToBackStack(null);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		errorMessage = getArguments().getString("errorMessage");
		extraBundle = getArguments().getBundle("com.dianping.t.ExtraBundle");
		// With no message the fragment pops itself and skips the rest of setup.
		if (TextUtils.isEmpty(errorMessage)) {
			 getFragmentManager().popBackStack();
			 return;
		}
		// message and tip are separated by '|'
		String[] array = errorMessage.split("\\|");
		// "A|B" gives message A and tip B; any other shape, such as "A" or "A|B|C", shows the
		// whole string as the message and leaves the tip null.
		if (array != null && array.length == 2) {
			errorMsg = array[0];
			errorTip = array[1];
		} else {
			errorMsg = errorMessage;
		}
		tipdrDrawable = getResources().getDrawable(R.drawable.tip_alert);
	    // Bounds must be set because setCompoundDrawables draws the drawable at the bounds it
	    // already has.
	    tipdrDrawable.setBounds(0, 0, tipdrDrawable.getIntrinsicWidth(), tipdrDrawable.getIntrinsicHeight());
	    
	    // The page view is recorded only on first creation, not when the fragment is recreated
	    // from saved state.
	    if (savedInstanceState == null) {
		      recordPageView("dptuan://bankbindfailure?from=account");
		    }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bank_bind_result_account, container, false);
		((TextView)view.findViewById(R.id.error_info)).setCompoundDrawables(tipdrDrawable, null, null, null);
		((TextView)view.findViewById(R.id.error_info)).setText(getStringMaskTelephone(errorMsg));
		((TextView)view.findViewById(R.id.error_info)).setMovementMethod(LinkMovementMethod.getInstance());
		((TextView)view.findViewById(R.id.error_tip)).setText(getStringMaskTelephone(errorTip));
		((TextView)view.findViewById(R.id.error_tip)).setMovementMethod(LinkMovementMethod.getInstance());
		view.findViewById(R.id.btn_rebind).setOnClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle("开通一键支付");
	}

	@Override
	public void onResume() {
		super.onResume();
		Utils.hideKeyboard(getView());
	}

	@Override
	public boolean onGoBack() {
		// Going back opens the "more" page before the default back handling runs.
		forward("dptuan://more");
		return super.onGoBack();
	}
	
	private void forward(String url){
		if(url != null){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.putExtra("com.dianping.t.ExtraBundle", extraBundle);
			// FLAG_ACTIVITY_CLEAR_TOP closes the activities above the target when the target is
			// already in the task.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_rebind:
			statisticsEvent("oneclick", "oneclick_new", "", 0);
			forward("dptuan://banklist");
			// After opening the bank list, the fragment removes itself at once.
			getFragmentManager().popBackStackImmediate();
			break;

		default:
			break;
		}
	}
}
