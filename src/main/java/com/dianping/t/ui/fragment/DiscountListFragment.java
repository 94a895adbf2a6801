/*
 * Lets the user pick one discount from the payment info's discount list, pick the leading "no
 * discount" row, or enter a promo code that is checked with a POST request. newInstance packs the
 * inputs into arguments and adds the fragment over the activity content on the back stack.
 * onCreate reads the arguments back, and onActivityCreated builds the promo-code footer and the
 * adapter. Each choice is passed to OnDiscountSelectedListener, and the fragment then pops itself
 * off the back stack. discountId decides which radio button is drawn checked, and
 * verifyCouponCodeRequest stays non-null while a code check is pending.
 */
package com.dianping.t.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.adapter.BasicAdapter;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.SimpleMsg;
import com.dianping.t.R;
import com.dianping.t.util.Utils;
import com.dianping.util.Log;
import com.dianping.util.actionbarcompat.ActionBarActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DiscountListFragment extends BaseListFragment implements RequestHandler<MApiRequest, MApiResponse> {

    private static final String TAG = DiscountListFragment.class.getSimpleName();
    /**
     * Formats the date as year-month-day followed by a fixed suffix word, and is used only from
     * getView.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 过期");

    private Adapter adapter;
    private DPObject dpPaymentInfo;
    private DPObject dpDeal, dpDealSelect;
    private int buyCount;
    /**
     * Compared as a string with each discount's integer ID; an empty or null value marks the "no
     * discount" row as checked.
     */
    private String discountId;
    private ListView listView;
    /**
     * Non-null while a code check is pending; cleared on finish, on failure and on dialog cancel
     * so a new check can start.
     */
    private MApiRequest verifyCouponCodeRequest;
    private EditText promoEditText;
    private OnDiscountSelectedListener onDiscountSelectedListener;

    public interface OnDiscountSelectedListener {
        void onDiscountSelected(DPObject picked);
    }

    /**
     * The arguments are read back in onCreate under these same keys. Because the transaction is on
     * the back stack, popBackStackImmediate later removes this fragment. The commit is
     * asynchronous, so the returned fragment may not yet be attached.
     */
    public static DiscountListFragment newInstance(ActionBarActivity activity, DPObject paymentInfo, DPObject deal, DPObject dealSelect, int buyCount, String discountId) {
        DiscountListFragment fragment = new DiscountListFragment();

        activity.invalidateOptionsMenu();

        Bundle args = new Bundle();
        args.putParcelable("paymentinfo", paymentInfo);
        args.putParcelable("deal", deal);
        args.putParcelable("dealSelect", dealSelect);
        args.putString("discountId", discountId);
        args.putInt("buyCount", buyCount);
        fragment.setArguments(args);

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(android.R.id.content, fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commit();

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Falls back to the activity only when no listener was set through the setter. If the
            // activity does not implement the interface, the cast fails, the listener stays null
            // and selections are not reported.
            if (onDiscountSelectedListener == null)
                onDiscountSelectedListener = (OnDiscountSelectedListener) activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Records the page view only on first creation, not when the fragment is recreated from
        // saved state.
        if (savedInstanceState == null)
            recordPageView("dptuan://discountselect");

        // getArguments is non-null only when the fragment was built by newInstance.
        dpPaymentInfo = getArguments().getParcelable("paymentinfo");
        dpDeal = getArguments().getParcelable("deal");
        dpDealSelect = getArguments().getParcelable("dealSelect");
        discountId = getArguments().getString("discountId");
        buyCount = getArguments().getInt("buyCount");

        getActivity().setTitle("使用优惠");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listView = getListView();
        listView.setHeaderDividersEnabled(false);
        listView.setFooterDividersEnabled(false);

        // The footer holds the promo-code field and its check button, which both start
        // verifyCouponCode.
        View footerView = getLayoutInflater(savedInstanceState).inflate(R.layout.promo_code_view, listView, false);

        footerView.findViewById(R.id.check_code_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                verifyCouponCode(promoEditText.getText().toString());
            }
        });

        promoEditText = (EditText) footerView.findViewById(R.id.promo_code);
        promoEditText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View arg0, int keyCode, KeyEvent keyEvent) {
                // Returning true consumes both the down and the up event of Enter, so one press
                // can call verifyCouponCode twice. The second call returns early because the first
                // call has already set verifyCouponCodeRequest.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    verifyCouponCode(promoEditText.getText().toString());
                    return true;
                } else {
                    return false;
                }
            }
        });
        promoEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean arg1) {
                // typing a promo code clears the previously selected discount
                discountId = "null";
                // The string "null" is not empty and matches no numeric ID, so after the redraw no
                // row is checked, not even the no-discount row. This runs on both gaining and
                // losing focus.
                adapter.notifyDataSetChanged();
            }
        });
        // The footer is added before setAdapter, which older ListView versions require.
        // getItemAtPosition returns null for the footer, so tapping it matches no branch in
        // onListItemClick.
        listView.addFooterView(footerView);
        listView.setDivider(getResources().getDrawable(R.drawable.deal_list_divider_right_inset));

        adapter = new Adapter();
        listView.setAdapter(adapter);

        setListShown(true);

    }

    @Override
    public void onPause(){
        super.onPause();
        Utils.hideKeyboard(getView());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        Object obj = l.getItemAtPosition(position);

        // The head row reports a null pick, meaning no discount, and closes the fragment even when
        // there is no listener.
        if (obj == BasicAdapter.HEAD) {
            if (onDiscountSelectedListener != null) {
                onDiscountSelectedListener.onDiscountSelected(null);
            }
            // close current view
            getFragmentManager().popBackStackImmediate();

        } else if (obj instanceof DPObject && ((DPObject) obj).isClass("Discount")) {
            // A discount row closes the fragment only when a listener exists to receive it.
            if (onDiscountSelectedListener != null) {
                onDiscountSelectedListener.onDiscountSelected((DPObject) obj);
                getFragmentManager().popBackStackImmediate();
            }
        }
    }

    public void setOnDiscountSelectedListener(OnDiscountSelectedListener onDiscountSelectedListener) {
        this.onDiscountSelectedListener = onDiscountSelectedListener;
    }

    private class Adapter extends BasicAdapter {

        @Override
        public int getCount() {
            // One row more than the discount array for the head row. For example, 3 discounts give
            // 4 rows, and positions 1 to 3 map to array indexes 0 to 2. DiscountList must be
            // non-null.
            return dpPaymentInfo.getArray("DiscountList").length + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? HEAD : dpPaymentInfo.getArray("DiscountList")[position - 1];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Separate view types keep a recycled discount row from being handed to the head row,
            // and the other way round.
            return position == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Object item = getItem(position);
            if (item == HEAD) {
                // The head row ignores convertView and is inflated fresh on each call, so its
                // checked state is always set from the current discountId.
                View noDiscountView = LayoutInflater.from(getActivity()).inflate(R.layout.no_discount_view, listView, false);
                if (TextUtils.isEmpty(discountId))
                    ((RadioButton) noDiscountView.findViewById(R.id.check)).setChecked(true);
                return noDiscountView;
            } else {
                ViewHolder holder;
                if (view == null) {
                    holder = new ViewHolder();
                    view = getActivity().getLayoutInflater().inflate(R.layout.discount_list_item, parent, false);
                    holder.expireTimeView = (TextView) view.findViewById(R.id.expire_time);
                    holder.titleView = (TextView) view.findViewById(android.R.id.title);
                    holder.priceView = (TextView) view.findViewById(R.id.price);
                    holder.selectedView = (RadioButton) view.findViewById(R.id.check);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }
                DPObject dpDiscount = (DPObject) getItem(position);
                // The integer ID is turned into text before the compare; for example, ID 42
                // matches a discountId of "42".
                if (String.valueOf(dpDiscount.getInt("ID")).equalsIgnoreCase(discountId)) {
                    holder.selectedView.setChecked(true);
                } else {
                    holder.selectedView.setChecked(false);
                }
                holder.titleView.setText(dpDiscount.getString("Title"));
                holder.priceView.setText("¥" + dpDiscount.getString("Price"));
                // getTime gives milliseconds, which Date takes directly.
                holder.expireTimeView.setText(sdf.format(new Date(dpDiscount.getTime("Date"))));
                return view;
            }
        }
    }

    /**
     * Caches a discount row's child views in the row's tag so recycled rows skip findViewById.
     */
    public static final class ViewHolder {
        public TextView expireTimeView;
        public TextView priceView;
        private CompoundButton selectedView;
        public TextView titleView;
    }

    /**
     * Empty input only shows a toast, and a call made while a request is pending is ignored.
     * dealid is the selected sub-deal's ID when one exists, otherwise the deal's ID, while groupid
     * is always the deal's ID.
     */
    private void verifyCouponCode(String code) {
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(getActivity(), "请输入优惠代码", Toast.LENGTH_SHORT).show();
        } else {
            if (verifyCouponCodeRequest != null) {
                Log.i(TAG, "already requesting");
                return;
            }
            verifyCouponCodeRequest = BasicMApiRequest.mapiPost("https://app.t.dianping.com/verifyCouponCodegn.bin",
                    "dealid", dpDealSelect == null ? dpDeal.getInt("ID") + "" : dpDealSelect.getInt("ID") + "",
                    "count", buyCount + "", "token", accountService().token(), "cityid", city().id() + "",
                    "groupid", dpDeal.getInt("ID") + "", "code", code);
            mapiService().exec(verifyCouponCodeRequest, this);
            // Cancelling this dialog goes through onProgressDialogCancel, which aborts the
            // request.
            showProgressDialog("正在验证优惠代码...");
        }
    }

    @Override
    protected void onProgressDialogCancel() {
        super.onProgressDialogCancel();
        if (verifyCouponCodeRequest != null) {
            // Aborting and then clearing the field lets the user submit a code again.
            mapiService().abort(verifyCouponCodeRequest, this, true);
            verifyCouponCodeRequest = null;
        }
    }

    @Override
    public void onRequestStart(MApiRequest req) {

    }

    @Override
    public void onRequestProgress(MApiRequest req, int count, int done) {

    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        // Cleared before anything else so that a retry is possible whatever the result.
        verifyCouponCodeRequest = null;
        dismissProgressDialog();
        // Only a DPObject result is handed to the listener as the picked discount. Any other
        // result just closes the dialog and leaves the list open.
        if (resp.result() instanceof DPObject) {
            DPObject result = (DPObject) resp.result();
            if (result != null) {
                if (onDiscountSelectedListener != null) {
                    onDiscountSelectedListener.onDiscountSelected(result);
                    getFragmentManager().popBackStackImmediate();
                }
            }
        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        verifyCouponCodeRequest = null;
        dismissProgressDialog();
        SimpleMsg message = resp.message();
        // Shows the server message as "title:content".
        String errorMsg = message.title() + ":" + message.content();
        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
    }
}
