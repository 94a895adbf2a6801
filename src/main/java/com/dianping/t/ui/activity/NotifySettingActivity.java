/*
 * Edits push-notification settings: one on/off switch for a bit in a feed-flag mask, and a daily
 * hour window for pushes. Both values are read from preferences in onCreate, with defaults of the
 * bit set and a 9 to 21 window. Each change is written back and sent to PushService in an
 * UPDATE_PREFS intent. The hour window can be edited only while the bit is set.
 */
package com.dianping.t.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.android.appDemo4.BaseHelper;
import com.dianping.app.PushService;
import com.dianping.t.R;
import com.dianping.t.ui.fragment.SettingFragment;

public class NotifySettingActivity extends BaseActivity implements OnClickListener {
    
    /**
     * Hours of the push window; the dialog accepts only begin below end within 0 to 24.
     */
    int beginTime, endTime;
    /**
     * Bit mask saved as pushFeed; only the PUSH_TYPE_COMPAIGN bit is changed here, and all other
     * bits are kept.
     */
    int feedFlag;
    TextView notificationTimeText;
    
    /**
     * Bit 10, value 1024; it is also the default mask, so pushes are on when nothing is saved.
     */
    public static final int PUSH_TYPE_COMPAIGN = 1 << 10;  // 推送
    
    @SuppressLint({
        "NewApi", "NewApi"
    })
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notify_setting);
        
        feedFlag = preferences().getInt("pushFeed", PUSH_TYPE_COMPAIGN);
        
        notificationTimeText = (TextView)findViewById(R.id.notificationTimeText);

        beginTime = preferences().getInt("pushBegin", 9);
        endTime = preferences().getInt("pushEnd", 21);
        notificationTimeText.setText(beginTime + ":00 - " + endTime + ":00");
        findViewById(R.id.time_window).setOnClickListener(this);;
        
        // The saved state is applied before the listener is attached, so restoring it does not
        // save prefs or notify the service.
        if((feedFlag & PUSH_TYPE_COMPAIGN) == PUSH_TYPE_COMPAIGN) {
            ((CompoundButton)findViewById(R.id.notification_toggle)).toggle();
        }
        ((CompoundButton)findViewById(R.id.notification_toggle)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    // Sets or clears only this bit; for example, a mask of 1024 becomes 0 when the
                    // switch is turned off.
                    feedFlag |= PUSH_TYPE_COMPAIGN;
                } else {
                    feedFlag &= ~PUSH_TYPE_COMPAIGN;
                }
                
                UpdatePrefs();
                
                // PushService.actionPull runs only when the switch is turned on.
                if (isChecked) {
                    PushService.actionPull(NotifySettingActivity.this);
                }

                statisticsEvent("setting", "setting_more_notify", isChecked ? "开启" : "关闭", 0);
            }
        });

        
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.time_window:
                // Taps are ignored while the push bit is off.
                if((feedFlag & PUSH_TYPE_COMPAIGN) == PUSH_TYPE_COMPAIGN) {
                    showTimePickerDialog();
                }
                break;
        }
    }
    
    private void UpdatePrefs() {
        
        // The mask is saved first, then the service is started with the same mask as an extra.
        preferences().edit().putInt("pushFeed", feedFlag).commit();

        Intent i = new Intent(this, PushService.class);
        i.setAction("com.dianping.t.push.UPDATE_PREFS");
        i.putExtra("pushFeed", feedFlag);
        startService(i);
    }

    /**
     * Prefills both fields and the title with the current window; nothing changes unless the
     * positive button's input passes validation.
     */
    private void showTimePickerDialog() {
        View dlgView = getLayoutInflater().inflate(R.layout.time_picker, null);
        final EditText editText1 = (EditText) dlgView.findViewById(R.id.begin);
        final EditText editText2 = (EditText) dlgView.findViewById(R.id.end);

        editText1.setText(Integer.toString(beginTime));
        editText2.setText(Integer.toString(endTime));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setView(dlgView)
                .setTitle(beginTime + ":00 - " + endTime + ":00")
                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int bTime,eTime;
                        // Empty or non-numeric text fails parsing, so an error dialog is shown and
                        // the stored window is left unchanged.
                        try {
                            bTime = Integer.parseInt(editText1.getText()
                                    .toString());
                            eTime = Integer.parseInt(editText2.getText()
                                    .toString());
                        } catch (Exception e) {
                            BaseHelper
                                    .showDialog(
                                            NotifySettingActivity.this,
                                            "错误",
                                            "请输入0-24之间的整数",
                                            android.R.drawable.ic_dialog_alert);
                            return;
                        }
                            
                        // Together with the next check, this bounds begin to 0–23 and end to 1–24;
                        // for example, 22 and 6 pass here but fail the begin-before-end test.
                        if(bTime < 0 || eTime > 24) {
                            BaseHelper
                            .showDialog(
                                    NotifySettingActivity.this,
                                    "错误",
                                    "请输入0-24之间的整数",
                                    android.R.drawable.ic_dialog_alert);
                            return;
                        }
                        
                        if(bTime >= eTime) {
                            BaseHelper
                            .showDialog(
                                    NotifySettingActivity.this,
                                    "错误",
                                    "开始时间应小于结束时间",
                                    android.R.drawable.ic_dialog_alert);
                            return;
                        }
                        

                        // Only valid input reaches this point, where the fields, the label, the
                        // preferences and PushService are updated together.
                        beginTime = bTime;
                        endTime = eTime;
                        notificationTimeText.setText(beginTime + ":00 - "
                                + endTime + ":00");
                        SharedPreferences.Editor edit = SettingFragment.preferences(NotifySettingActivity.this).edit();
                        edit.putInt("pushBegin", beginTime);
                        edit.putInt("pushEnd", endTime);
                        edit.commit();

                        Intent i = new Intent(NotifySettingActivity.this, PushService.class);
                        i.setAction("com.dianping.t.push.UPDATE_PREFS");
                        i.putExtra("pushBegin", beginTime);
                        i.putExtra("pushEnd", endTime);
                        startService(i);
                        
                        // Both buttons set this, so the soft keyboard does not stay up after the
                        // dialog closes.
                        getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                }).show();
    }


}
