/*
 * Shows the signed-in user's settings: the masked phone number, the number of saved addresses, a
 * share-settings entry and logout. The profile arrives first as the "tuanprofile" intent extra and
 * then through onUpdateTuanProfile, and each copy is redrawn by updateView. A refresh of the
 * profile is requested on every resume and every fragment back-stack change. Taps go to one
 * onClick, which picks a phone-binding screen or a change-phone fragment, opens the address list
 * or share settings, or confirms logout.
 */
package com.dianping.t.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dianping.app.DPActivity;
import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.app.TuanApplication;
import com.dianping.t.titlebar.TitleBar;
import com.dianping.t.ui.business.AliWallet;
import com.dianping.t.ui.business.CouponListApiHelper;
import com.dianping.t.ui.fragment.ChangePhoneFragment;
import com.dianping.t.ui.fragment.ChangePhoneWithBalanceFragment;
import com.dianping.t.ui.fragment.DeliveryListFragment;
import com.dianping.t.util.SnsHelper;
import com.dianping.t.widget.BasicSingleItem;

public class UserInfoSettingActivity extends BaseNovaActivity implements View.OnClickListener {

    /**
     * Latest profile; null until the intent extra or an update supplies one, and while null
     * updateView wires up nothing.
     */
    private DPObject dpTuanProfile;

    private BasicSingleItem phoneItem;
    private BasicSingleItem addressItem;
    private BasicSingleItem shareItem;

    /**
     * Copied from the profile's IsRebindEnabled: 0 makes the phone row do nothing, 2 picks the
     * balance-aware change-phone fragment, any other nonzero value the plain one.
     */
    private int isRebindEnabled;
    private String bindPhoneNo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_info_setting);

        dpTuanProfile = getIntent().getParcelableExtra("tuanprofile");

        ((TextView) findViewById(android.R.id.title)).setText(getTitle());

        findViewById(R.id.left_title_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Requests the profile again whenever a fragment is pushed or popped, so that after the
        // change-phone or address fragments the rows can be redrawn from fresh data.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateTuanProfile();
            }
        });

        updateView();
    }

    @Override
    protected TitleBar initCustomTitle() {
        return TitleBar.build(this, 2);
    }

    @Override
    protected void onUpdateTuanProfile(DPObject tuanProfile) {
        super.onUpdateTuanProfile(tuanProfile);
        dpTuanProfile = tuanProfile;
        updateView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateTuanProfile();
    }

    /**
     * While the profile is null the item fields stay null and no listener is set, so none of the
     * rows or the logout button respond yet.
     */
    private void updateView() {
        if (dpTuanProfile != null) {
            isRebindEnabled = dpTuanProfile.getInt("IsRebindEnabled");
            bindPhoneNo = dpTuanProfile.getString("MobilePhone");

            phoneItem = (BasicSingleItem) findViewById(R.id.phone_item);
            phoneItem.setOnClickListener(this);
            addressItem = (BasicSingleItem) findViewById(R.id.address_item);
            addressItem.setOnClickListener(this);
            shareItem = (BasicSingleItem) findViewById(R.id.share_item);
            shareItem.setOnClickListener(this);

            findViewById(R.id.logout).setOnClickListener(this);

            phoneItem.setSubTitle(dpTuanProfile.getString("MobilePhoneMasked"));
            int addressCount = dpTuanProfile.getInt("AddressCount");
            // A count of 0 clears the subtitle instead of showing zero; a count of 3 shows "3"
            // followed by the address suffix.
            addressItem.setSubTitle(addressCount == 0 ? null : addressCount + "个地址");
        }
    }

    @Override
    public void onClick(View v) {
        if (phoneItem == v) {
            // With a value of 0 the tap is ignored and no statistics event is sent.
            if (isRebindEnabled != 0) {
                // No bound phone means there is nothing to change, so the binding screen opens
                // through its URI instead, whatever the rebind value is.
                if (TextUtils.isEmpty(bindPhoneNo)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://phonebinding"));
                    startActivity(intent);
                } else if (isRebindEnabled == 2) {
                    ChangePhoneWithBalanceFragment.newInstance(this);
                } else {
                    ChangePhoneFragment.newInstance(this);
                }
                statisticsEvent("my", "my_set_modifyphone", "", 0);
            }
        } else if (addressItem == v) {
            DeliveryListFragment.newInstance(this, null, null);
            statisticsEvent("my", "my_set_address", "", 0);
        } else if (shareItem == v) {
            startActivity("dptuan://sharesetting");
            statisticsEvent("my", "my_set_tongbu", "", 0);
        } else if (v.getId() == R.id.logout) {
            // Logout runs only after the user confirms in the dialog.
            showAlertDialog("是否要退出登录?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Local state is cleared in turn: the account session, the wallet singleton,
                    // the feed flag reset to 0 and the coupon list cache. The statistics call
                    // after finish still runs, because finish does not stop the method.
                    accountService().logout();
                    AliWallet.instance().clear();
                    SnsHelper.updateFeedFlag(DPActivity.preferences(UserInfoSettingActivity.this), 0);
                    new CouponListApiHelper(TuanApplication.instance()).rmCache();
                    finish();
                    statisticsEvent("my", "my_set_logout", "", 0);
                }
            });
        }
    }

}
