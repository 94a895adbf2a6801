/*
 * Shows a paged list of banks under a statement header and opens the card editor for the bank that
 * is tapped. The first rows, the has-more flag and any error come from the extras bundle or from
 * saved state, and are saved again on rotation and passed to the editor so onNewIntent can restore
 * the same list. The adapter drives paging: drawing the trailing loading row calls loadBankList
 * with the current row count as the start index, and each reply appends one page and updates
 * hasNext. A failed page turns the trailing row into an error row whose retry resets the state.
 */
package com.dianping.t.ui.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dianping.adapter.BasicAdapter;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.SimpleMsg;
import com.dianping.t.R;
import com.dianping.t.util.Base64Utils;
import com.dianping.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class BankListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		RequestHandler<MApiRequest, MApiResponse> {

	private static final String TAG = BankListActivity.class.getSimpleName();

	/**
	 * Loaded BankInfo rows in display order; the size doubles as the start index of the next page.
	 */
	private ArrayList<DPObject> dpBankInfos = new ArrayList<DPObject>();
	/**
	 * Together with errorMessage, decides whether a trailing loading row is shown.
	 */
	private boolean hasNext = true;	
	/**
	 * Non-empty after a failed load, which makes the adapter show an error row instead of the
	 * loading row.
	 */
	private String errorMessage;
	private Bundle extraBundle;

	private ListView bankListView;
	private View bankListTitle;
	private BankListAdapter bankListAdapter;
	/**
	 * Non-null while a page request is pending; duplicate loads and stale replies are dropped
	 * against it.
	 */
	private MApiRequest bankListRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		extraBundle = getIntent().getBundleExtra("com.dianping.t.ExtraBundle");
		if (extraBundle == null) {
			finish();
		} else {
			ArrayList<DPObject> list = extraBundle.getParcelableArrayList("bankinfos");
			if (list != null) {
				dpBankInfos.addAll(list);
			}
			hasNext = extraBundle.getBoolean("banklisthasnext", true);
			errorMessage = extraBundle.getString("banklisterrormessage");
		}
		setContentView(R.layout.bank_list_layout);

		// After recreation, the saved state overrides the values read from the intent.
		if (savedInstanceState != null) {
			dpBankInfos  = savedInstanceState.getParcelableArrayList("bankinfos");
			hasNext = savedInstanceState.getBoolean("banklisthasnext");
			errorMessage = savedInstanceState.getString("banklisterrormessage");
			Log.i(TAG, "get args from savedInstanceState");
		}

		bankListView = (ListView) findViewById(R.id.bankList);

		bankListView.setDivider(getResources().getDrawable(R.drawable.setting_item_divider_2));
		bankListView.setFastScrollEnabled(true);
		bankListView.setOnItemClickListener(this);
		
		bankListTitle = getLayoutInflater().inflate(
				R.layout.one_key_pay_statement, bankListView, false);
		// With the header in place, list positions are offset by one, so onItemClick reads items
		// through parent.getItemAtPosition.
		bankListView.addHeaderView(bankListTitle);

		bankListAdapter = new BankListAdapter();
		bankListView.setAdapter(bankListAdapter);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle args = intent.getBundleExtra("com.dianping.t.ExtraBundle");
		if (args != null) {
			dpBankInfos  = args.getParcelableArrayList("bankinfos");
			hasNext = args.getBoolean("banklisthasnext");
			errorMessage = args.getString("banklisterrormessage");
			// The incoming bundle replaces the list state and the adapter is redrawn with it.
			bankListAdapter.notifyDataSetChanged();

			Log.i(TAG, "banklist onNewIntent");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("bankinfos", dpBankInfos);
		outState.putBoolean("banklisthasnext", hasNext);
		outState.putString("banklisterrormessage", errorMessage);
	}

	private void loadBankList(int startIndex) {
		// Only one page request runs at a time; repeated calls from getView while loading are
		// ignored.
		if (bankListRequest != null) {
			Log.i(TAG, "bankListRequest is running");
			return;
		} else {
			// Start index 0 means a fresh load, so previously loaded rows are cleared first.
			if (startIndex == 0) {
				dpBankInfos.clear();
			}
			StringBuffer bf = new StringBuffer("http://app.tuan.example/");
			bf.append("banklistgn.bin?")
			  .append("start=").append(startIndex);
			// Caching is disabled so every page comes from the server.
			bankListRequest = BasicMApiRequest.mapiGet(bf.toString(), CacheType.DISABLED);
			mapiService().exec(bankListRequest, this);
		}
	}

	@Override
	public void onRequestStart(MApiRequest req) { }

	@Override
	public void onRequestProgress(MApiRequest req, int count, int total) { }

	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse resp) {
		// Replies for any request other than the current one are ignored.
		if (bankListRequest != req) {
			return;
		}

		bankListRequest = null;

		if (!(resp.result() instanceof DPObject)) {
			return;
		}

		DPObject bankInfosObject = null;
		try {
			bankInfosObject = (DPObject) resp.result();
		} catch (Exception e) {
			Log.i(TAG, e.getLocalizedMessage());
			errorMessage = e.getLocalizedMessage();
		}
		// An empty page ends the list, so the loading row does not request the same start index
		// again.
		if (bankInfosObject != null && bankInfosObject.getArray(33821) != null
				&& bankInfosObject.getArray(33821).length > 0) {

			// The page's IsEnd flag decides whether another page is requested.
			hasNext = !bankInfosObject.getBoolean("IsEnd");
			errorMessage = null;
			if (dpBankInfos == null) {
				dpBankInfos = new ArrayList<DPObject>();
			}
			
			dpBankInfos.addAll(Arrays.asList(bankInfosObject.getArray(33821)));
		} else if (bankInfosObject != null) {
			hasNext = false;
		}
		
		bankListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {
		if (bankListRequest != req) {
			return;
		}

		bankListRequest = null;

		// A failure message turns the trailing row into an error row; without a message the state
		// stays as it is.
		SimpleMsg msg = resp.message();
		if (msg != null) {
			errorMessage = msg.content();
			bankListAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The header item is not a BankInfo object, so tapping it does nothing.
		Object item = parent.getItemAtPosition(position);
		if (isDPObjectof(item, "BankInfo")) {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("dptuan://bankinfoeditor"));
			// The chosen bank and the current list state go into the shared bundle, so the editor
			// gets the bank and the list can be rebuilt from the same bundle later.
			extraBundle.putParcelable("bankinfo", (DPObject)item);
			extraBundle.putParcelableArrayList("bankinfos", dpBankInfos);
			extraBundle.putBoolean("banklisthasnext", hasNext);
			extraBundle.putString("banklisterrormessage", errorMessage);
			intent.putExtra("com.dianping.t.ExtraBundle", extraBundle);
			startActivity(intent);
		}
	}

	/**
	 * Clearing the error and setting hasNext brings back the loading row, whose drawing starts the
	 * next load; with clear set, the row count drops to 0 and loading restarts at the first page.
	 */
	private void afteErrorRetry(boolean clear) {
		errorMessage = null;
		hasNext = true;
		if (clear) {
			dpBankInfos.clear();
		}

		bankListAdapter.notifyDataSetChanged();
	}

	private class BankListAdapter extends BasicAdapter {

		@Override
        public int getCount() {
            // One extra row follows the banks unless the list is finished with no error; 20 banks
            // with hasNext true gives 21, and with hasNext false and no error gives 20.
            return !hasNext && TextUtils.isEmpty(errorMessage) ? (dpBankInfos != null ? dpBankInfos
                    .size() : 0) : dpBankInfos.size() + 1;
        }

		@Override
		public Object getItem(int position) {
			// Past the bank rows, the item is LOADING when more pages may exist and no error is
			// set, ERROR when an error is set, otherwise null.
			return position < dpBankInfos.size() ? dpBankInfos.get(position)
					: hasNext && TextUtils.isEmpty(errorMessage)? LOADING
							: (!TextUtils.isEmpty(errorMessage) ? ERROR : null);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			Object item = getItem(position);
			return isDPObjectof(item, "BankInfo") ? 1
					: (item == LOADING ? 2 : -1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = getItem(position);
			View view;
			if (isDPObjectof(item, "BankInfo")) {
				if (convertView == null || getItemViewType(position) != 1) {
					view = null;
				} else {
					view = convertView;
				}
				ViewHolder viewHolder;
				if (view == null) {
					viewHolder = new ViewHolder();
					view = getLayoutInflater().inflate(R.layout.bank_list_item, parent, false);
					viewHolder.bankTitle = (TextView) view.findViewById(R.id.bank_title);
					view.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) view.getTag();
				}
				// The logo is decoded from base64 each time a bank row is bound.
				BitmapDrawable bankLogo = new BitmapDrawable(getResources(),Base64Utils.getBitmapFromBase64Str(((DPObject) item).getString("BankLogo")));
				viewHolder.bankTitle.setText(((DPObject) item).getString("BankName"));
				viewHolder.bankTitle.setCompoundDrawablesWithIntrinsicBounds(bankLogo, null, null, null);
			} else if (item == LOADING && TextUtils.isEmpty(errorMessage)) {
				// Drawing the loading row fetches the next page starting at the current row count,
				// e.g. start=20 after 20 banks.
				loadBankList(dpBankInfos.size());
				view = getLoadingView(parent, convertView);
			} else {
				view = getFailedView(errorMessage, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Retrying keeps the banks already loaded and continues from the next
						// index.
						afteErrorRetry(false);
					}
				}, parent, convertView);
			}
			return view;
		}
	}

	/**
	 * Caches the title view in the row's tag so a reused row skips the view lookup.
	 */
	public final class ViewHolder {
		public TextView bankTitle;
	}
}
