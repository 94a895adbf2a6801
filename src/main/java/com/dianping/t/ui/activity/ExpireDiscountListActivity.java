/*
 * Shows the signed-in user's expired discount vouchers in a list that pages its data from a server
 * API. onCreate sets up the list and either attaches the inner Adapter straight away or asks the
 * user to log in first. The adapter's loadNextData starts a paged GET request. The activity, as
 * the request handler, passes the result or an error text back to the adapter through appendList.
 * The field discountListRequest is shared by both classes: it marks the one request in flight and
 * lets responses from stale requests be ignored.
 */
package com.dianping.t.ui.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.SimpleMsg;
import com.dianping.t.R;
import com.dianping.t.adapter.BaseDPAdapter;
import com.dianping.t.model.UserProfile;
import com.dianping.t.widget.DiscountListItem;
import com.dianping.widget.pulltorefresh.PullToRefreshBase;
import com.dianping.widget.pulltorefresh.PullToRefreshListView;

/**
 * 过期抵用券列表
 */
public class ExpireDiscountListActivity extends BaseNovaActivity implements
      MApiRequestHandler {

   /**
    * Display mode passed to DiscountListItem.showItem when expired() is true; otherwise 0 is
    * passed.
    */
   private static final int EXPIRE = 1;
   /**
    * Page size sent as the limit query parameter of each request.
    */
   private static final int DEFAULT_LIMITE = 25;
   private PullToRefreshListView discountListView;

   private Adapter adapter;

   /**
    * The request currently in flight, or null when none is pending; loadDiscount starts no new
    * request while it is set.
    */
   private MApiRequest discountListRequest;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.discount_list_layout);
      discountListView = (PullToRefreshListView) findViewById(R.id.list); // 获取到listview对象
      discountListView.setMode(PullToRefreshBase.Mode.DISABLED);
      discountListView.getRefreshableView().setBackgroundColor(getResources().getColor(R.color.common_bk_color)); // 设置listview的背景色
      discountListView.getRefreshableView().setDivider(null); // listview分割线
      discountListView.getRefreshableView().setSelector(new ColorDrawable(0));
      discountListView.getRefreshableView().setFastScrollEnabled(true);

      View headView = LayoutInflater.from(this).inflate(R.layout.expire_discount_head, null, false);
      discountListView.getRefreshableView().addHeaderView(headView);
      
      // Created before the login check, because initList and onAccountSwitched both rely on it.
      adapter = new Adapter();
      // 这里判断用户是否登陆了
      if (isLogined()) {               
         initList();
      } else {
         // The list stays unattached here; onAccountSwitched attaches it once an account arrives,
         // and onLoginCancel closes the screen.
         accountService().login(this);
      }
   }


@Override
   public void onLoginCancel() {
      finish();
      super.onLoginCancel();
   }

   @Override
   public void onAccountSwitched(UserProfile account) {
      // A null account means there is no signed-in user, so the screen closes instead of showing
      // an empty list.
      if (account == null) {
         finish();
      } else {
         initList();
      }
   }

   /** Whether the expired vouchers are listed; DiscountListActivity lists the usable ones. */
   protected boolean expired() {
      return true;
   }

   private void initList() {
      // On the first call the adapter is attached. On later calls, such as after an account
      // switch, the pending request is forgotten so that its response fails the req ==
      // discountListRequest check, and the adapter is reset.
      if (discountListView.getRefreshableView().getAdapter() != null) {
         discountListRequest = null;
         adapter.reset();
      } else {
         discountListView.setAdapter(adapter);
      }
   }

   @Override
   public void onRequestStart(MApiRequest req) {

   }

   @Override
   public void onRequestProgress(MApiRequest req, int progress, int max) {

   }

   @Override
   public void onRequestFinish(MApiRequest req, MApiResponse resp) {
      // Runs for every finished request, whether or not it is the tracked one.
      dismissDialog();
      // A result that is not a DPObject returns early; for the tracked request it is cleared and
      // reported as an error first.
      if (!(resp.result() instanceof DPObject)) {
         if (req == discountListRequest) {
            discountListRequest = null;
            adapter.appendList(null, "数据请求错误，请稍候再试");
         }
         return;
      }
      // Only the tracked request feeds the list; responses to forgotten requests are dropped.
      if (req == discountListRequest) {
         discountListRequest = null;
         String errorMsg = null;
         DPObject dpobjDiscountList = null;
         try {
            dpobjDiscountList = (DPObject) resp.result();
         } catch (Exception e) {
            errorMsg = e.getLocalizedMessage();
         }
         if (dpobjDiscountList != null) {
            adapter.appendList(dpobjDiscountList, errorMsg);
         } else {
            adapter.appendList(null, errorMsg);
         }
      }
   }

   @Override
   public void onRequestFailed(MApiRequest req, MApiResponse resp) {
      dismissDialog();
      SimpleMsg message = resp.message();
      if (req == discountListRequest) {
         discountListRequest = null;
         // Prefers the server's message text and falls back to a generic error text when the
         // response carries no message.
         String errorMsg = message == null ? "数据请求错误，请稍候再试" : message
               .content();
         adapter.appendList(null, errorMsg);
      }
   }


   public static final class ViewHolder {
      public TextView titleView;
      public TextView descView;
      public View iconLayoutView;
      public ImageView newIconView;
      public TextView iconValueView;
      public TextView iconTitleView;
      public TextView timeView;
      public TextView waringView;
   }


class Adapter extends BaseDPAdapter {

   @Override
   public boolean isEnabled(int position) {
      // Rows show information only and cannot be clicked or selected.
      return false;
   }

   @Override
   public View getDPItemView(int position, View convertView, ViewGroup parent) {
      Object obj = getItem(position);
      DiscountListItem item = null;
      // Only DPObject items get a DiscountListItem; for any other item the method returns null.
      if (obj instanceof DPObject) {
         // A recycled view is reused only when it is a DiscountListItem.
         if (convertView instanceof DiscountListItem) {
             item = (DiscountListItem) convertView;
         }
         if (item == null) {
             item = (DiscountListItem) LayoutInflater.from(ExpireDiscountListActivity.this).inflate(
                    R.layout.discount_list_item2, null, false);
         }
         item.showItem((DPObject)obj, expired() ? EXPIRE : 0);
      }
      return item;
   }
    @Override
   public void loadNextData() {
      loadDiscount();
   }

   private void loadDiscount() {
      // Repeated paging calls while a request is pending do nothing.
      if (discountListRequest == null) {
         // The offset is the number of items already loaded. For example, after one page of 25 the
         // query carries start=25, then expired=1, then limit=25.
         String url = "https://api.coupons.example/getuserdiscount.pay?token="
               + accountService().token() + "&start="
               + dpList.size() + (expired() ? "&expired=1" : "") + "&limit=" + DEFAULT_LIMITE;
         // Caching is disabled, so each page is fetched fresh from the server.
         discountListRequest = BasicMApiRequest.mapiGet(url, CacheType.DISABLED);
         mapiService().exec(discountListRequest, ExpireDiscountListActivity.this);
      }
   }

   @Override
   protected String emptyMessage() {
      // The empty text follows expired(), which returns true in this class, so the expired-voucher
      // message is the one shown here.
      return expired() ? "暂无过期抵用券" : "暂无可用抵用券";
   }
   
}


}
