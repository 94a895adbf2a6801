/*
 * Settings hub with four rows, each opening its own settings screen through an app URI and logging
 * a statistics event under the setting category. The new-deal reminder row needs a logged-in user
 * and otherwise starts the login flow.
 */
package com.dianping.t.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.dianping.t.R;

public class SettingAllActivity extends BaseActivity implements OnClickListener {

    /**
     * The rows are kept only to attach this activity as their click listener.
     */
    private View newDealRemindView;
    private View notifyView;
    private View shareView;
    private View imageView;

    @SuppressLint({"NewApi", "NewApi"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_all_layout);

        newDealRemindView = findViewById(R.id.new_deal_remind);
        newDealRemindView.setOnClickListener(this);

        notifyView = findViewById(R.id.notify);
        notifyView.setOnClickListener(this);

        imageView = findViewById(R.id.image);
        imageView.setOnClickListener(this);

        shareView = findViewById(R.id.share);
        shareView.setOnClickListener(this);
    }

    /**
     * Routes clicks by view id; other ids do nothing. Only the reminder row checks login, so the
     * share, image and notify screens open for any user.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.new_deal_remind:
                if (isLogined()) {
                    startActivity("dptuan://newdealremindsetting");
                    statisticsEvent("setting", "setting_more_reminder", "", 0);
                } else {
                    accountService().login(this);
                }
                break;

            case R.id.share:
                startActivity("dptuan://sharesetting");
                statisticsEvent("setting", "setting_more_tongbu", "", 0);
                break;

            case R.id.image:
                startActivity("dptuan://imagesetting");
                statisticsEvent("setting", "setting_more_picture", "", 0);
                break;

            case R.id.notify:
                startActivity("dptuan://notifysetting");
                statisticsEvent("setting", "setting_more_notice", "", 0);
                break;
        }
    }
}
