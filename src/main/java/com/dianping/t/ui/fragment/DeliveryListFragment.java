/*
 * Holds the address list in deliveries and the current pick in selected, both seeded from the
 * arguments bundle that newInstance fills. onActivityCreated either renders a handed-in list
 * through show or fetches one with load, whose response reaches onRequestFinish and then show. An
 * add or edit screen opened from here reports back through onAddDelivery, which reloads. onAttach
 * sets listener before the rest runs, and listener decides whether rows are single-choice picks or
 * edit targets; onDestroy is where the pick leaves the fragment.
 */
package com.dianping.t.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.t.R;
import com.dianping.t.ui.activity.UserInfoSettingActivity;
import com.dianping.util.actionbarcompat.ActionBarActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The user's delivery addresses (deliverylistgn.bin, unless the host hands the list in). A tap
 * picks an address for a host that is an {@link OnDeliverySelectedListener} (the order form) and
 * closes the list; for any other host it opens the address for editing, as a long tap does.
 * "新增收货地址" adds one; an added or changed address reloads the list. When the list goes, the
 * listener hears the picked address and the list.
 */
public class DeliveryListFragment extends BaseFragment implements RequestHandler<MApiRequest, MApiResponse>,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AddDeliveryFragment.OnAddDeliveryListener {

	/**
	 * Implemented by the host activity, which onAttach finds only by an instanceof check; there is
	 * no separate registration call.
	 */
	public interface OnDeliverySelectedListener {
		void onDeliveryListFragmentDismissed(DPObject selectedDelivery, List<DPObject> deliveries);
	}

	private ArrayList<DPObject> deliveries;
	/**
	 * May hold an older copy from the arguments; show swaps it for the list entry with the same
	 * ID.
	 */
	private DPObject selected;
	private OnDeliverySelectedListener listener;
	/**
	 * Non-null only while a fetch is in flight, so onDestroy and a cancelled progress dialog know
	 * whether there is anything to abort.
	 */
	private MApiRequest listRequest;
	private ListView listView;

	/**
	 * Adds the fragment over android.R.id.content on the back stack, so back or
	 * popBackStackImmediate removes it and runs onDestroy.
	 */
	public static DeliveryListFragment newInstance(ActionBarActivity activity, ArrayList<DPObject> deliveries, DPObject selected) {
		DeliveryListFragment fragment = new DeliveryListFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList("deliveries", deliveries);
		args.putParcelable("selected", selected);
		fragment.setArguments(args);
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		transaction.add(android.R.id.content, fragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
		activity.invalidateOptionsMenu();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof OnDeliverySelectedListener)
			listener = (OnDeliverySelectedListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<DPObject> given = getArguments().getParcelableArrayList("deliveries");
		// Takes its own copy of a handed-in list; a missing list stays null so onActivityCreated
		// fetches it.
		deliveries = given == null ? null : new ArrayList<DPObject>(given);
		selected = getArguments().getParcelable("selected");
	}

	@Override
	protected View onSetContentView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.delivery_list_layout, container, false);
		listView = (ListView) view.findViewById(android.R.id.list);
		listView.setEmptyView(view.findViewById(android.R.id.empty));
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		view.findViewById(R.id.add_delivery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddDeliveryFragment.newInstance((ActionBarActivity) getActivity()).setOnAddDeliveryListener(DeliveryListFragment.this);
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() instanceof UserInfoSettingActivity)
			showTitleBar();
		setTitle("收货地址");
		getActivity().setTitle("收货地址");
		// A handed-in list is shown as is with no request; only a missing one is fetched.
		if (deliveries == null)
			load();
		else
			show();
	}

	@Override
	public void onDestroy() {
		// Aborts an unfinished fetch so its callbacks do not arrive after the fragment is gone.
		if (listRequest != null)
			mapiService().abort(listRequest, this, true);
		// The pick and current list reach the host whether the fragment closed by a tap or by
		// back; with no list loaded, nothing is reported.
		if (listener != null && deliveries != null)
			listener.onDeliveryListFragmentDismissed(selected, deliveries);
		super.onDestroy();
	}

	private void load() {
		// With caching disabled, each load goes to the server, so an address just added or edited
		// shows after onAddDelivery.
		listRequest = BasicMApiRequest.mapiGet(DEFAULT_API_DOMAIN + "deliverylistgn.bin?token=" + accountService().token(), CacheType.DISABLED);
		mapiService().exec(listRequest, this);
		showProgressDialog("正在获取收货地址...");
	}

	private void show() {
		ArrayList<String> rows = new ArrayList<String>();
		int checked = -1;
		for (int i = 0; i < deliveries.size(); i++) {
			DPObject d = deliveries.get(i);
			rows.add(d.getString("Receiver") + "  " + d.getString("PhoneNo") + "\n" + d.getString("ShowAddress"));
			// Matches by ID rather than identity, because selected may be an older object.
			// Example: selected has ID 7 and the list holds IDs 3, 7, 9; i = 1 matches, checked
			// becomes 1, and selected becomes that fresh entry, which onDestroy later hands out.
			if (selected != null && d.getInt("ID") == selected.getInt("ID")) {
				selected = d;
				checked = i;
			}
		}
		// Without a listener, rows carry no check mark and a tap edits instead of picking.
		listView.setChoiceMode(listener == null ? ListView.CHOICE_MODE_NONE : ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ArrayAdapter<String>(getActivity(),
				listener == null ? android.R.layout.simple_list_item_1 : android.R.layout.simple_list_item_single_choice, rows));
		if (checked >= 0)
			listView.setItemChecked(checked, true);
	}

	private void edit(int position) {
		AddDeliveryFragment.newInstance((ActionBarActivity) getActivity(), deliveries.get(position)).setOnAddDeliveryListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (listener == null) {
			edit(position);
		} else {
			selected = deliveries.get(position);
			// Pops this fragment at once so onDestroy runs and passes this pick to the listener.
			getFragmentManager().popBackStackImmediate();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		edit(position);
		return true;
	}

	@Override
	public void onAddDelivery(DPObject delivery) {
		// The added or changed address is not merged locally; the whole list is fetched again.
		load();
	}

	@Override
	protected void onProgressDialogCancel() {
		if (listRequest != null)
			mapiService().abort(listRequest, this, true);
		listRequest = null;
	}

	@Override
	public void onRequestStart(MApiRequest req) {
	}

	@Override
	public void onRequestProgress(MApiRequest req, int count, int total) {
	}

	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse resp) {
		// Cleared first so onDestroy does not try to abort a request that has already finished.
		listRequest = null;
		dismissProgressDialog();
		// A response after detach, or one without an object, leaves the old list in place.
		if (getActivity() != null && resp.result() instanceof DPObject) {
			deliveries = new ArrayList<DPObject>(Arrays.asList(((DPObject) resp.result()).getArray("List")));
			show();
		}
	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {
		listRequest = null;
		dismissProgressDialog();
		if (getActivity() != null)
			Toast.makeText(getActivity(), resp.message().content(), Toast.LENGTH_SHORT).show();
	}
}
