/*
 * Shows the discounts that can be used on one order, fetched page by page, and lets the user pick
 * one, enter a promo code that the server checks, or choose no discount. Each choice goes to an
 * OnDiscountSelectedListener, and then the fragment pops itself off the back stack. The Adapter
 * and the request callbacks share dpDiscountList. Drawing the trailing loading row calls
 * loadDiscount, and onRequestFinish or onRequestFailed then appends the page or stores an error.
 * The two request fields are non-null only while a request is in flight, and they block duplicate
 * sends.
 */
package com.dianping.t.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.adapter.BasicAdapter;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.SimpleMsg;
import com.dianping.t.R;
import com.dianping.t.util.Utils;
import com.dianping.util.Log;
import com.dianping.widget.pulltorefresh.PullToRefreshBase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Handles both the paged list request and the promo code request, and tells them apart by
 * comparing the request object.
 */
public class DiscountListFragmentV2 extends BasePtrListFragment implements MApiRequestHandler {
    private static final String TAG = DiscountListFragment.class.getSimpleName();;

    /**
     * Formats the start and end of each discount's validity range as year, month and day joined by
     * hyphens.
     */
    private final DateFormat VALID_DATE = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * 传递过来的订单
     */
    private String orderId;

    /**
     * Must be non-null: onCreate reads its ProductType without a check, and both requests send
     * that value.
     */
    private DPObject dpProduct;

    /**
     * The discount that is already chosen, if any; its ID decides which radio button starts
     * checked.
     */
    private DPObject dpDiscount;

    /**
     * Grows with each page that arrives, and its size is the start offset of the next page
     * request.
     */
    private ArrayList<DPObject> dpDiscountList = new ArrayList<>();

    /**
     * discountId is compared as text with each item's ID; while it is null, no row is checked.
     */
    private String productType, discountId;

    /**
     * Each field is set when its request is sent and cleared in onRequestFinish, onRequestFailed
     * or a cancel.
     */
    private MApiRequest discountRequest, verifyCouponCodeRequest;

    private EditText promoEditText;

    private Adapter adapter;

    /**
     * Returns null and adds nothing when orderId is empty or dpProduct is null. Otherwise it adds
     * the fragment over android.R.id.content on the back stack, which is what lets
     * popBackStackImmediate close it later.
     */
    public static DiscountListFragmentV2 newInstance(FragmentActivity activity, DPObject dpProduct, String orderId,
            DPObject dpDiscount) {

        DiscountListFragmentV2 fragment = null;
        if (!TextUtils.isEmpty(orderId) && dpProduct != null) {
            fragment = new DiscountListFragmentV2();

            Bundle args = new Bundle();
            args.putString("orderid", orderId);
            args.putParcelable("product", dpProduct);
            args.putParcelable("discount", dpDiscount);
            fragment.setArguments(args);

            FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(android.R.id.content, fragment);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A listener given through the setter before attach wins. Otherwise the activity is
            // cast; if it does not implement the interface, the exception is swallowed, the
            // listener stays null, and taps select nothing.
            if (onDiscountSelectedListener == null) {
                onDiscountSelectedListener = (OnDiscountSelectedListener) activity;
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderId = getArguments().getString("orderid");
        dpProduct = getArguments().getParcelable("product");
        dpDiscount = getArguments().getParcelable("discount");
        // Turns the int into text so it can be appended to the query and passed as a POST value.
        productType = dpProduct.getInt("ProductType") + "";
        if (dpDiscount != null) {
            // With no preselected discount, discountId stays null.
            discountId = dpDiscount.getInt("ID") + "";
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle("使用优惠");

        LayoutInflater layoutInflater = getLayoutInflater(savedInstanceState);

        /**
         * header
         */
        View headerView = layoutInflater.inflate(R.layout.discount_fragment_list_v2_header,
                listView.getRefreshableView(), false);
        // The check button and the Enter key both send the current text to verifyCouponCode.
        headerView.findViewById(R.id.check_code_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyCouponCode(promoEditText.getText().toString());
            }
        });
        promoEditText = (EditText) headerView.findViewById(R.id.promo_code);
        promoEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean hasHandle = false;
                // The key action is not checked, so one Enter press can reach verifyCouponCode
                // twice. The in-flight guard there drops the second call while the first request
                // is pending. Other keys return false and pass through.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    verifyCouponCode(promoEditText.getText().toString());
                    hasHandle = true;
                }
                return hasHandle;
            }
        });

        promoEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs on both gaining and losing focus. The text "null" matches no numeric ID, so
                // the redraw unchecks every radio button while a code is being typed.
                discountId = "null";
                adapter.notifyDataSetChanged();
            }
        });

        // Reports null to the listener to mean no discount, and closes only if a listener exists.
        headerView.findViewById(R.id.no_discount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onDiscountSelectedListener != null) {
                    onDiscountSelectedListener.onDiscountSelected(null);
                    getFragmentManager().popBackStackImmediate();
                }
            }
        }); 

        listView.getRefreshableView().addHeaderView(headerView);
        // Refresh is off; paging is driven only by the loading row at the end of the adapter.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        adapter = new Adapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard when leaving, because the promo field may still hold focus.
        Utils.hideKeyboard(getView());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition on the parent accounts for the header row. Only discount objects
        // select; the LOADING and ERROR markers are ignored.
        Object object = parent.getItemAtPosition(position);
        if (object instanceof DPObject && onDiscountSelectedListener != null) {
            onDiscountSelectedListener.onDiscountSelected((DPObject) object);
            getFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Does nothing while a page request is pending, so repeated redraws of the loading row send
     * one request. For example, with 20 items loaded it asks for start=20. The cache is disabled,
     * so every page is fetched fresh.
     */
    private void loadDiscount() {
        if (discountRequest == null) {
            StringBuilder mapiPath = new StringBuilder();
            mapiPath.append("https://api.p.dianping.com/discountlist.pay?");
            mapiPath.append("orderid=").append(orderId);
            mapiPath.append("&producttype=").append(productType);
            mapiPath.append("&token=").append(accountService().token()); 
            mapiPath.append("&start=").append(dpDiscountList.size());

            discountRequest = BasicMApiRequest.mapiGet(mapiPath.toString(), CacheType.DISABLED);
            mapiService().exec(discountRequest, this);
        }
    }

    private OnDiscountSelectedListener onDiscountSelectedListener;

    public void setOnDiscountSelectedListener(OnDiscountSelectedListener onDiscountSelectedListener) {
        this.onDiscountSelectedListener = onDiscountSelectedListener;
    }

    public static interface OnDiscountSelectedListener {

        void onDiscountSelected(DPObject dpDiscount);
    }

    public static final class ViewHolder {

        public TextView priceView;

        public TextView titleView;

        public TextView validView;

        public RadioButton radioButton;

        public void reset() {
            priceView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
            validView.setVisibility(View.VISIBLE);

            priceView.setText("");
            titleView.setText("");
            validView.setText("");

            radioButton.setVisibility(View.VISIBLE);
            radioButton.setChecked(false);
        }
    }

    private void verifyCouponCode(String couponCodeString) {
        // An empty code only shows a toast and sends nothing.
        if (TextUtils.isEmpty(couponCodeString)) {
            Toast.makeText(getActivity(), "请输入优惠代码", Toast.LENGTH_SHORT).show();
        } else if (verifyCouponCodeRequest != null) {
            Log.i(TAG, "already requesting");
        } else {
            verifyCouponCodeRequest = BasicMApiRequest.mapiPost("https://api.p.dianping.com/verifyDiscountCode.pay", "producttype",
                    productType, "token", accountService().token(), "code", couponCodeString, "orderid", orderId);
            mapiService().exec(verifyCouponCodeRequest, this);
            // The progress dialog can be cancelled, which reaches onProgressDialogCancel and
            // aborts this request.
            showProgressDialog("正在验证优惠代码...");
        }
    }

    @Override
    protected void onProgressDialogCancel() {
        super.onProgressDialogCancel();
        if (verifyCouponCodeRequest != null) {
            // The field is cleared after aborting so that the next tap can send a new request.
            mapiService().abort(verifyCouponCodeRequest, this, true);
            verifyCouponCodeRequest = null;
        }
    }

    @Override
    public void onRequestStart(MApiRequest req) {
    }

    @Override
    public void onRequestProgress(MApiRequest req, int current, int total) {
    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        // Dismissed for both request kinds, though only the code check shows the dialog.
        dismissProgressDialog();
        if (resp.result() instanceof DPObject) {
            DPObject dpResponse = (DPObject) resp.result();
            if (verifyCouponCodeRequest == req) {
                verifyCouponCodeRequest = null;
                if (dpResponse != null && onDiscountSelectedListener != null) {
                    // The server's reply to the code check is passed on as the selected discount
                    // itself.
                    onDiscountSelectedListener.onDiscountSelected(dpResponse);
                    getFragmentManager().popBackStackImmediate();
                }
            } else if (discountRequest == req) {
                discountRequest = null; 
                // A null error clears any earlier error row, so the list returns to its normal
                // state.
                adapter.appendDiscount(dpResponse,null);
            }
        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        dismissProgressDialog();
        SimpleMsg simpleMsg = resp.message();
        // Builds the text shown to the user, for example a title and content joined as
        // "title:content".
        String errorMsg = simpleMsg.title() + ":" + simpleMsg.content();
        if (verifyCouponCodeRequest == req) {
            verifyCouponCodeRequest = null;
            Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
        } else if (discountRequest == req) {
            discountRequest = null; 
            adapter.appendDiscount(null, errorMsg);
        }
    }

    class Adapter extends BasicAdapter {
        private boolean isEnd;

        private String errorMsg;

        @Override
        public int getCount() {
            // Adds one trailing row while more pages remain or an error is stored. For example, 10
            // items with IsEnd false gives 11 rows, and the last one is LOADING.
            return dpDiscountList.size() + (!isEnd||!TextUtils.isEmpty(errorMsg) ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            // Any position past the loaded items maps to ERROR when an error message is stored,
            // and to LOADING otherwise.
            return position >= dpDiscountList.size() ? TextUtils.isEmpty(errorMsg) ? LOADING : ERROR
                    : dpDiscountList.get(position);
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
            Object object = getItem(position);
            // Types 0, 1 and 2 are discount, loading and error, which matches the count of 3 given
            // above.
            return isDPObjectof(object, "Discount") ? 0
                    : TextUtils.isEmpty(errorMsg) ? 1 : 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            Object object = getItem(position);
            if (isDPObjectof(object, "Discount")) {
                view = convertView == null || getItemViewType(position) != 0 ? null : convertView;
                ViewHolder holder;
                if (view == null) {
                    holder = new ViewHolder();
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.discount_list_item_1, parent, false);
                    holder.priceView = (TextView) view.findViewById(R.id.price);
                    holder.titleView = (TextView) view.findViewById(android.R.id.title);
                    holder.validView = (TextView) view.findViewById(R.id.valid_time);
                    holder.radioButton = (RadioButton) view.findViewById(R.id.check);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                // Clears a recycled row before filling it, so no text or check state carries over
                // from another item.
                holder.reset();
                DPObject dpDiscount = (DPObject) object;
                // "Date" gives the end and "BeginDate" the start of the range shown as "start 至
                // end".
                Date endDate = new Date(dpDiscount.getTime("Date"));
                Date startDate = new Date(dpDiscount.getTime("BeginDate"));

                holder.priceView.setText("￥" + dpDiscount.getString("Price"));
                holder.titleView.setText(dpDiscount.getString("Title"));
                holder.validView.setText(VALID_DATE.format(startDate) + " 至 " + VALID_DATE.format(endDate));

                // The ID is compared as text, ignoring case, with discountId, so only the chosen
                // discount shows as checked.
                if (String.valueOf(((DPObject) object).getInt("ID")).equalsIgnoreCase(discountId)) {
                    holder.radioButton.setChecked(true);
                } else {
                    holder.radioButton.setChecked(false);
                }

            } else if (object == LOADING) {
                // Drawing the loading row is what triggers the next page fetch.
                loadDiscount();
                view = getLoadingView(parent, convertView);
            } else if (object == ERROR) {
                // Tapping the error row retries the same page, because the offset still equals the
                // current list size.
                view = getFailedView(errorMsg, new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        loadDiscount();
                    }
                }, parent, convertView);
            }
            return view;
        }

        public void appendDiscount(DPObject dpDiscountInputList, String errorMsg) {
            if (Utils.isDPObjectof(dpDiscountInputList)) {
                // A missing List array adds nothing but still updates IsEnd.
                DPObject[] discounts = dpDiscountInputList.getArray("List");
                if (discounts != null) {
                    dpDiscountList.addAll(Arrays.asList(discounts));
                }
                // IsEnd changes only when a page arrives; a failure keeps the previous value, so
                // the trailing row stays.
                isEnd = dpDiscountInputList.getBoolean("IsEnd");
            }
            // Set on every call, so a success (null) clears the error and a failure shows the
            // error row.
            this.errorMsg = errorMsg; 
            notifyDataSetChanged();
        }
    }

}
