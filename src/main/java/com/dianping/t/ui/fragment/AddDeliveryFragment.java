/*
 * A form for adding a new delivery address or editing an existing one. It pushes itself onto the
 * activity's back stack, then requests a flat list of areas once the activity exists, and builds
 * province, city and county pickers from slices of that list. When an existing delivery was passed
 * in, the form's text fields and pickers are filled once the area list arrives. On submit it
 * checks the fields in order, then posts an add or an update request depending on whether a
 * delivery was passed in. On success it pops itself and notifies the listener.
 */
package com.dianping.t.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.SimpleMsg;
import com.dianping.t.R;
import com.dianping.t.ui.activity.UserInfoSettingActivity;
import com.dianping.t.util.Utils;
import com.dianping.util.Log;
import com.dianping.util.actionbarcompat.ActionBarActivity;

import java.util.ArrayList;
import java.util.List;

public class AddDeliveryFragment extends BaseFragment implements
		RequestHandler<MApiRequest, MApiResponse>, View.OnClickListener {

	private static final String TAG = AddDeliveryFragment.class.getSimpleName();
	private TextView postcodeView;
	private TextView phoneView;
	private TextView addressView;
	private TextView receiverView;
	private TextView countryView;
	private TextView cityView;
	private TextView provinceView;
	/**
	 * Holds the delivery being edited, or null when adding; being non-null is what makes submit
	 * send an update instead of an add.
	 */
	private DPObject dpDelivery;
	/**
	 * Each request field is non-null only while its request is in flight; the null checks before
	 * sending stop a second identical request from starting.
	 */
	private MApiRequest getAreaRequest;
	private MApiRequest submitDeliveryRequest;
	private MApiRequest updateDeliveryRequest;
	
	/**
	 * All areas from the server, in server order; the city and county lists are rebuilt as slices
	 * of this list whenever a province or city is chosen.
	 */
	private ArrayList<DPObject> dpAreaListPair = new ArrayList<DPObject>();
	private DPObject dpSelectedProvincePair;
	private DPObject dpSelectedCityPair;
	private DPObject dpSelectedCountyPair;
	private OnAddDeliveryListener onAddDeliveryListener;
	/**
	 * Only entries with Type 0, i.e. the choices offered by the province picker.
	 */
	private ArrayList<DPObject> dpPListPair = new ArrayList<DPObject>();
	private ArrayList<DPObject> dpCityListPair = new ArrayList<DPObject>();
	private ArrayList<DPObject> dpCountyListPair = new ArrayList<DPObject>();
	private String errorMsg;

	public static AddDeliveryFragment newInstance(ActionBarActivity activity) {
		return newInstance(activity, null);
	}

	/**
	 * The delivery goes into the arguments bundle and is read back in onCreate;
	 * commitAllowingStateLoss lets the transaction commit even after the activity has saved its
	 * state.
	 */
	public static AddDeliveryFragment newInstance(ActionBarActivity activity,
			DPObject dpDelivery) {
		AddDeliveryFragment fragment = new AddDeliveryFragment();
		Bundle args = new Bundle();
		args.putParcelable("delivery", dpDelivery);
		fragment.setArguments(args);
		FragmentTransaction transaction = activity.getSupportFragmentManager()
				.beginTransaction();
		transaction.add(android.R.id.content, fragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
		activity.invalidateOptionsMenu();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dpDelivery = (DPObject) getArguments().getParcelable("delivery");
	}

	@Override
	protected View onSetContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.add_delivery_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		provinceView = (TextView) view.findViewById(R.id.edit_province);
		provinceView.setOnClickListener(this);
		cityView = (TextView) view.findViewById(R.id.edit_city);
		cityView.setOnClickListener(this);
		countryView = (TextView) view.findViewById(R.id.edit_county);
		countryView.setOnClickListener(this);
		receiverView = (TextView) view.findViewById(R.id.edit_receiver);
		addressView = (TextView) view.findViewById(R.id.edit_adress);
		postcodeView = (TextView) view.findViewById(R.id.edit_postcode);
		phoneView = (TextView) view.findViewById(R.id.edit_phone);
		view.findViewById(R.id.submit).setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getActivity() instanceof UserInfoSettingActivity) {
			showTitleBar();
		}

		setTitle("新增收货地址");
		getActivity().setTitle("新增收货地址");
		// The area fetch starts here, after onViewCreated has bound the views that the response
		// handler fills in.
		getDeliveryAreaList();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private void getDeliveryAreaList() {
		// Does nothing while an earlier area request is still pending.
		if (getAreaRequest == null) {
			getAreaRequest = BasicMApiRequest.mapiGet("http://app.example/getdeliveryareagn.bin",
					CacheType.DISABLED);
			mapiService().exec(getAreaRequest, this);
			showProgressDialog("正在获取区域列表....");
		}
	}

	private void submitDelivery() {
		// verifyInfo runs first and marks the first invalid field, so nothing is sent unless every
		// check passes and no add request is pending.
		if (verifyInfo() && submitDeliveryRequest == null) {
			String receiver = receiverView.getText().toString();
			String province = dpSelectedProvincePair.getString("ID");
			String city = dpSelectedCityPair.getString("ID");
			String address = addressView.getText().toString();
			String postcode = postcodeView.getText().toString();
			String phongNo = phoneView.getText().toString();
			String token = accountService().token();
			// County goes out as an empty string when none was chosen, as with a city that has no
			// counties.
			submitDeliveryRequest = BasicMApiRequest
					.mapiPost("https://app.example/adddeliverygn.bin", "receiver", receiver,
							"province", province, "city", city, "county", dpSelectedCountyPair == null ? "" : "" + dpSelectedCountyPair.getString("ID"), 
							"address", address, "postcode",
							postcode, "phone", phongNo, "token", token,
							"callid", callId);
			mapiService().exec(submitDeliveryRequest, this);
			showProgressDialog("正在提交...");
		}
	}

	public void setOnAddDeliveryListener(
			OnAddDeliveryListener onAddDeliveryListener) {
		this.onAddDeliveryListener = onAddDeliveryListener;
	}

	private void updateDelivery(DPObject dpDelivery) {
		// Same validation and in-flight guard as submitDelivery, but the request also carries the
		// edited delivery's ID.
		if (verifyInfo() && updateDeliveryRequest == null) {
			String receiver = receiverView.getText().toString();
			String province = dpSelectedProvincePair.getString("ID");
			String city = dpSelectedCityPair.getString("ID");
			String country = "";
			if (dpSelectedCountyPair != null) {
				country = dpSelectedCountyPair.getString("ID");
			}
			String address = addressView.getText().toString();
			String postcode = postcodeView.getText().toString();
			String phongNo = phoneView.getText().toString();
			String token = accountService().token();
			updateDeliveryRequest = BasicMApiRequest.mapiPost("https://app.example/updatedeliverygn.bin",
					"receiver", receiver, "province", province, "city", city,
					"county", country, "address", address, "postcode",
					postcode, "phone", phongNo, "token", token, "id",
					"" + dpDelivery.getInt("ID"));
			mapiService().exec(updateDeliveryRequest, this);
			showProgressDialog("正在提交...");
			// Rebuilds the local delivery from the form so the listener gets the new values; the
			// area IDs are parsed from their string form into ints, County becomes 0 when none is
			// selected, and ShowAddress, IsDefault and Memo are copied from the old delivery.
			this.dpDelivery = new DPObject("Delivery").edit()
					.putInt("ID", dpDelivery.getInt("ID"))
					.putString("Receiver", receiver)
					.putString("PhoneNo", phongNo)
					.putInt("Province",
							Integer.parseInt(dpSelectedProvincePair
									.getString("ID")))
					.putInt("City",
							Integer.parseInt(dpSelectedCityPair
									.getString("ID")))
					.putInt("County",
							dpSelectedCountyPair == null ? 0 : Integer.parseInt(dpSelectedCountyPair
									.getString("ID")))
					.putString("Address", address)
					.putString("PostCode", postcode)
					.putString("ShowAddress",
							dpDelivery.getString("ShowAddress"))
					.putString("IsDefault", dpDelivery.getString("IsDefault"))
					.putString("Memo", dpDelivery.getString("Memo")).generate();
		}
	}

	/**
	 * Checks fields in a fixed order and stops at the first failure, so only one error shows at a
	 * time; for example, an empty receiver and an empty phone mark only the receiver. The postcode
	 * check rejects fewer than 6 characters, so "12345" fails.
	 */
	private boolean verifyInfo() {
		boolean result = false;
		if (TextUtils.isEmpty(receiverView.getText())) {
			receiverView.setError(Utils.htmlTextViewError("请输入收货人"));
		} else if (dpSelectedProvincePair == null) {
			provinceView.setError(Utils.htmlTextViewError("请选择省"));
		} else if (dpSelectedCityPair == null) {
			cityView.setError(Utils.htmlTextViewError("请选择市"));
		} else if (dpSelectedCountyPair == null && dpCountyListPair.size() > 0) {
			// a county is only required when the selected city has any
			countryView.setError(Utils.htmlTextViewError("请选择区"));
		} else if (TextUtils.isEmpty(addressView.getText())) {
			addressView.setError(Utils.htmlTextViewError("请输入收货地址"));
		} else if (TextUtils.isEmpty(postcodeView.getText()) || postcodeView.getText().toString().length() < 6) {
			postcodeView.setError(Utils.htmlTextViewError("请输入6位邮政编码"));
		} else if (TextUtils.isEmpty(phoneView.getText())) {
			phoneView.setError(Utils.htmlTextViewError("请输入电话号码"));
		} else {
			result = true;
		}
		return result;
	}

	@Override
	public void onRequestStart(MApiRequest req) {

	}

	@Override
	public void onRequestProgress(MApiRequest req, int count, int total) {

	}

	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse response) {
		// The progress dialog is dismissed first, whatever request finished.
		dismissProgressDialog();
		try {
			if (req == getAreaRequest) {
				if (response.result() != null && response.result() instanceof DPObject[]) {
					DPObject[] array = (DPObject[]) response.result();
					for (DPObject dpArea : array) {
						// Every entry goes into the flat list; provinces (Type 0) also go into the
						// province list.
						if (dpArea.getInt("Type") == 0) {
							dpPListPair.add(dpArea);
						}
						dpAreaListPair.add(dpArea);
					}
				}

				getAreaRequest = null;
				// Prefill for editing: each level is matched by comparing the string ID with the
				// saved int, e.g. Province 11 matches ID "11". The next level's list is then
				// rebuilt from that match before the next loop searches it.
				if (dpDelivery != null) {
					phoneView.setText(dpDelivery.getString("PhoneNo"));
					receiverView.setText(dpDelivery.getString("Receiver"));
					postcodeView.setText(dpDelivery.getString("PostCode"));
					addressView.setText(dpDelivery.getString("Address"));
					for (DPObject pair : dpPListPair) {
						if (pair.getString("ID").equals(""+ dpDelivery.getInt("Province"))) {
							dpSelectedProvincePair = pair;
							provinceView.setText(pair.getString("Name"));
							break;
						}
					}
					setCityList(dpSelectedProvincePair);
					for (DPObject pair : dpCityListPair) {
						if (pair.getString("ID").equals(""+ dpDelivery.getInt("City"))) {
							dpSelectedCityPair = pair;
							cityView.setText(pair.getString("Name"));
							break;
						}
					}
					setCountryList(dpSelectedCityPair);
					for (DPObject pair : dpCountyListPair) {
						if (pair.getString("ID").equals(""+ dpDelivery.getInt("County"))) {
							dpSelectedCountyPair = pair;
							countryView.setText(pair.getString("Name"));
							break;
						}
					}
				}
			} else if (submitDeliveryRequest == req
					|| req == updateDeliveryRequest) {
				// Add and update finish the same way; the listener gets dpDelivery, which is null
				// for an add and the rebuilt copy for an update.
				DPObject dpObject = (DPObject) response.result();
				submitDeliveryRequest = null;
				updateDeliveryRequest = null;
				getFragmentManager().popBackStackImmediate();
				if (onAddDeliveryListener != null) {
					onAddDeliveryListener.onAddDelivery(dpDelivery);
				}
				Toast.makeText(getActivity(), dpObject.getString("Content"),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Log.i(TAG, e.getLocalizedMessage());
		}
	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse response) {

		// Does nothing once the fragment is detached; otherwise clears all three request fields so
		// that any of them can be sent again.
		if (getActivity() != null) {
			dismissProgressDialog();
			getAreaRequest = null;
			submitDeliveryRequest = null;
			updateDeliveryRequest = null;
			SimpleMsg simpleMsg = response.message();
			if (simpleMsg != null) {
				Log.i(TAG, response.message().toString());
				errorMsg = simpleMsg.toString();
				Toast.makeText(getActivity(), errorMsg , Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onProgressDialogCancel() {
		// Cancelling the progress dialog aborts whichever requests are pending and closes the
		// form.
		if (submitDeliveryRequest != null) {
			mapiService().abort(submitDeliveryRequest, this, true);
			submitDeliveryRequest = null;
		}
		if (updateDeliveryRequest != null) {
			mapiService().abort(updateDeliveryRequest, this, true);
			updateDeliveryRequest = null;
		}
		if (getAreaRequest != null) {
			mapiService().abort(getAreaRequest, this, true);
			getAreaRequest = null;
		}
		getFragmentManager().popBackStackImmediate();
	}

	public interface OnAddDeliveryListener {
		public void onAddDelivery(DPObject dpDelivery);
	}

	/**
	 * Picker shared by all three levels: rows show each entry's Name, and a tap is handled by the
	 * entry's Type, not by which list was shown.
	 */
	public void showListDialog(String title, final ArrayList<DPObject> list) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		ArrayAdapter adapter = new ArrayAdapter(getActivity(),
				android.R.layout.simple_list_item_1, android.R.id.text1, list) {

			@Override
			public String getItem(int position) {
				return list.get(position) != null ? list.get(position).getString("Name") : "";
			}
		};
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				DPObject dpPair = list.get(which);
				if (dpPair.getInt("Type") == 0) {

					// A different province clears the chosen city and county and rebuilds the city
					// list; tapping the current province changes nothing.
					if (dpSelectedProvincePair != dpPair) {
						dpSelectedProvincePair = dpPair;
						provinceView.setText(dpPair.getString("Name"));
						dpSelectedCityPair = null;
						cityView.setText(null);
						countryView.setText(null);
						dpSelectedCountyPair = null;
						setCityList(dpSelectedProvincePair);
					}
				} else if (dpPair.getInt("Type") == 1) {
					if (dpSelectedCityPair != dpPair) {
						dpSelectedCityPair = dpPair;
						cityView.setText(dpPair.getString("Name"));
						countryView.setText(null);
						dpSelectedCountyPair = null;
						setCountryList(dpSelectedCityPair);
						// The county row is hidden when the chosen city has no counties;
						// verifyInfo then doesn't require a county, because the county list is
						// empty.
						if (dpCountyListPair.size() == 0) {
							getView().findViewById(R.id.edit_county_layout).setVisibility(View.GONE);
						} else {
							getView().findViewById(R.id.edit_county_layout).setVisibility(View.VISIBLE);
						}
					}
				} else if (dpPair.getInt("Type") == 2) {
					if (dpSelectedCountyPair != dpPair) {
						dpSelectedCountyPair = dpPair;
						countryView.setText(dpPair.getString("Name"));
					}
				}
				// Any pick clears the error marks on all three pickers.
				provinceView.setError(null);
				cityView.setError(null);
				countryView.setError(null);
			}
		});
		final AlertDialog dlg = builder.create();
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});
		dlg.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_province:
			Utils.hideKeyboard(provinceView);
			showListDialog("选择省", dpPListPair);
			break;
		case R.id.edit_city:
			Utils.hideKeyboard(cityView);
			 // City and county pickers need the level above chosen first, because their lists are
			 // built from that choice.
			 if (dpSelectedProvincePair == null) {
				 Toast.makeText(getActivity(), "请先选择省", Toast.LENGTH_SHORT).show();
			} else {
				showListDialog("选择城市", dpCityListPair);
			}
			break;
		case R.id.edit_county:
			Utils.hideKeyboard(countryView);
			if (dpSelectedCityPair == null) {
				 Toast.makeText(getActivity(), "请先选择城市", Toast.LENGTH_SHORT).show();
			} else {
				showListDialog("选择区", dpCountyListPair);
			}
			break;
		case R.id.submit:
			if (dpDelivery != null) {
				updateDelivery(dpDelivery);
				recordPageView("dptuan://updatedelivery");
			} else {
				submitDelivery();
				recordPageView("dptuan://adddelivery");
			}
			break;
		default:
			break;
		}

	}

	// The area list is flat: each province is followed by its cities, each city by its counties.
	public void setCityList(DPObject dpProvince) {
		dpCityListPair.clear();
		// Example: with a flat list [P1, C1, K1, K2, C2, P2], picking P1 scans from C1, keeps C1
		// and C2, skips counties K1 and K2, and stops at P2.
		int startIndex = dpAreaListPair.indexOf(dpProvince);
		List<DPObject> subAreaList = dpAreaListPair.subList(startIndex + 1, dpAreaListPair.size());
		for (DPObject dpArea : subAreaList) {
			if (dpArea.getInt("Type") == 0) {
				break;
			}
			if (dpArea.getInt("Type") != 2) {
				dpCityListPair.add(dpArea);
			}
		}
	}

	public void setCountryList(DPObject dpCity) {
		dpCountyListPair.clear();
		// With the list [P1, C1, K1, K2, C2, P2], picking C1 collects K1 and K2 and stops at C2; a
		// city followed at once by another city or province gets an empty list.
		int startIndex = dpAreaListPair.indexOf(dpCity);
		List<DPObject> subAreaList = dpAreaListPair.subList(startIndex + 1, dpAreaListPair.size());
		for (DPObject dpArea : subAreaList) {
			if (dpArea.getInt("Type") == 0 || dpArea.getInt("Type") == 1) {
				break;
			}
			dpCountyListPair.add(dpArea);
		}
	}
}
