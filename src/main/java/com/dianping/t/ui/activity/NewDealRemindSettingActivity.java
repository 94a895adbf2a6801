/*
 * Lets a logged-in user choose how new-deal reminders arrive (SMS, email or both) and when, and
 * lists the cities that have reminders. The config is fetched from the server and stored in
 * dpRemindConfig. updateView then copies it into the header radio groups, setting isUpdateView so
 * its own toggles are not sent back as edits. When the user changes a radio button, the button is
 * mapped to numeric codes and posted; only one update request runs at a time, and a change made
 * meanwhile is queued through hasPendingUpdate. An SMS choice first needs a bound phone, and
 * onBind or onBindCancel then completes or undoes that choice.
 */
package com.dianping.t.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.adapter.BasicAdapter;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.t.R;
import com.dianping.t.model.UserProfile;
import com.dianping.t.ui.fragment.BindPhoneFragment;
import com.dianping.t.ui.fragment.BindPhoneFragment.OnPhoneBindListener;
import com.dianping.t.util.Utils;
import com.dianping.util.Log;

/**
 * 新的上新提醒页面
 */
public class NewDealRemindSettingActivity extends BaseActivity implements OnCheckedChangeListener, OnItemClickListener, OnPhoneBindListener, RequestHandler<MApiRequest, MApiResponse>{

    private static final String TAG = NewDealRemindSettingActivity.class.getSimpleName();
    /**
     * Request code for the shop-list screen opened from a city row; a RESULT_OK reply with this
     * code triggers a reload.
     */
    private static final int REQUEST_CODE_SHOP = 17185;
    private View headView;
    private ListView listView;
    private RadioGroup remindTypRadioGroup, remindTimeRadioGroup;
    /**
     * Codes sent to the server, following the button mapping in onCheckedChanged: remindType 1 =
     * SMS, 2 = email, 3 = both; remindTime 1 = morning, 2 = midnight.
     */
    private int remindType, remindTime;
    private Adapter adapter;
    /**
     * Each field is non-null only while its request is in flight, which is how loadRemindConfig
     * and updateRemindConfig avoid sending a second copy.
     */
    private MApiRequest loadRemindConfigRequest, updateRemindConfigRequest;
    /**
     * True while the code itself checks radio buttons, so onCheckedChanged ignores those events
     * instead of posting an update.
     */
    private boolean isUpdateView;
    /**
     * Set when a change arrives while an update is in flight; the finish handler then resends with
     * the latest codes instead of reloading.
     */
    private boolean hasPendingUpdate;
    /**
     * Last loaded config; its RemindType, RemindTime and RemindCities fields feed the header and
     * the list.
     */
    private DPObject dpRemindConfig;

    /**
     * Caches a row's two text views in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        public TextView nameView, numView;

        public void reset() {
            nameView.setText("");
            numView.setText("");
        }
    }

    /**
     * Rows come straight from the RemindCities array of dpRemindConfig; notifyDataSetChanged in
     * updateView refreshes them after each load.
     */
    class Adapter extends BasicAdapter {

        @Override
        public int getCount() {
            // There are zero rows when nothing is loaded yet or the array is absent, which also
            // keeps getItem from being called on a null config.
            return dpRemindConfig != null && dpRemindConfig.getArray("RemindCities") != null ? dpRemindConfig.getArray("RemindCities").length : 0;
        }

        @Override
        public DPObject getItem(int position) {
            return dpRemindConfig.getArray("RemindCities")[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DPObject dpPair = getItem(position);
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(NewDealRemindSettingActivity.this).inflate(R.layout.remind_setting_city_list_item, parent, false);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.title);
                viewHolder.numView = (TextView) convertView.findViewById(R.id.num);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.reset();
            // Shows the city name and its Type field as a count, each followed by a fixed suffix.
            viewHolder.nameView.setText(dpPair.getString("Name") + "商户");
            viewHolder.numView.setText(dpPair.getInt("Type") + "家");
            return convertView;
        }

    }

    @SuppressLint({
        "NewApi", "NewApi"
    })
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole screen is one ListView; the settings header is added as its header view, so it
        // scrolls with the city rows and takes list position 0.
        listView = new ListView(this);
        listView.setDividerHeight(0);
        headView = getLayoutInflater().inflate(R.layout.new_deal_remind_setting_header, listView, false);
        remindTypRadioGroup = (RadioGroup) headView.findViewById(R.id.remind_type);
        // Both groups start with nothing checked until the config arrives.
        remindTypRadioGroup.clearCheck();
        remindTypRadioGroup.setOnCheckedChangeListener(this);
        remindTimeRadioGroup = (RadioGroup) headView.findViewById(R.id.remind_time);
        remindTimeRadioGroup.clearCheck();
        remindTimeRadioGroup.setOnCheckedChangeListener(this);
        listView.addHeaderView(headView);
        listView.setOnItemClickListener(this);
        adapter = new Adapter();

        listView.setBackgroundResource(R.drawable.common_main_bg);
        listView.setAdapter(adapter);
        setContentView(listView);

        // When not logged in, the login result comes back through onAccountSwitched or
        // onLoginCancel.
        if (isLogined()) {
            loadRemindConfig();
        } else {
            accountService().login(this);
        }

    }

    @Override
    public void onAccountSwitched(UserProfile profile) {
        super.onAccountSwitched(profile);
        // A null profile means there is no account, so the screen closes; otherwise the config is
        // reloaded for the new account.
        if (profile == null) {
            finish();
        } else {
            loadRemindConfig();
        }
    }

    @Override
    public void onLoginCancel() {
        super.onLoginCancel();
        finish();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Events raised by updateView or onBindCancel are skipped here.
        if (!isUpdateView) {
            if (group.getId() == R.id.remind_type) {
                if (checkedId == R.id.sms_email_remind) {
                    // Without a bound phone the SMS choice is not applied: the bind dialog opens
                    // and remindType keeps its old value, so onBind or onBindCancel can later
                    // complete or undo it.
                    if (!isBindPhone()) {
                        return;
                    }
                    remindType = 3;
                }
                if (checkedId == R.id.sms_remind) {
                    if (!isBindPhone()) {
                        return;
                    }
                    remindType = 1;
                }
                if (checkedId == R.id.email_remind) {
                    remindType = 2;
                }
            }
            // Both groups lead to the same update, so each change sends the current pair; for
            // example, picking midnight while the type is 3 posts type=3, time=2.
            if (group.getId() == R.id.remind_time) {
                if (checkedId == R.id.morning_remind) {
                    remindTime = 1;
                }
                if (checkedId == R.id.midnight_remind) {
                    remindTime = 2;
                }
            }

            updateRemindConfig();
        }
    }

    private boolean isBindPhone() {
        boolean isBindPhone = true;
        // A missing account or an empty phone counts as unbound.
        if (getAccount() == null || TextUtils.isEmpty(getAccount().phone())) {
            BindPhoneFragment.newInstance(this, "REMIND");
            isBindPhone = false;
        }
        return isBindPhone;
    }

    @Override
    public void onBind(String phone) {
        // The SMS button the user picked is still checked, so its id gives the new type once the
        // phone is bound.
        switch (remindTypRadioGroup.getCheckedRadioButtonId()) {
            case R.id.sms_email_remind:
                remindType = 3;
                break;
            case R.id.sms_remind:
                remindType = 1;
                break;
            case R.id.email_remind:
                remindType = 2;
                break;
            default:
                break;
        }
        updateRemindConfig();
    }

    @Override
    public void onBindCancel() {
        // Re-checks the button for the previous remindType under isUpdateView, so no request is
        // sent; for example, type 2 re-checks email after a cancelled SMS choice, and any value
        // other than 1 to 3 changes nothing.
        isUpdateView = true;
        switch (remindType) {
            case 1:
                ((RadioButton) headView.findViewById(R.id.sms_remind)).toggle();
                break;
            case 2:
                ((RadioButton) headView.findViewById(R.id.email_remind)).toggle();
                break;
            case 3:
                ((RadioButton) headView.findViewById(R.id.sms_email_remind)).toggle();
                break;
            default:
                break;
        }
        isUpdateView = false;
    }

    /**
     * Copies the loaded config into the radio groups. The time choice is shown only for SMS types
     * 1 and 3.
     */
    private void updateView() {
        if (dpRemindConfig != null) {
            isUpdateView = true;
            remindType = dpRemindConfig.getInt("RemindType");
            switch (remindType) {
                case 1:
                    ((RadioButton) headView.findViewById(R.id.sms_remind)).toggle();
                    headView.findViewById(R.id.remind_time_layer).setVisibility(View.VISIBLE);
                    break;
                case 2:
                    ((RadioButton) headView.findViewById(R.id.email_remind)).toggle();
                    headView.findViewById(R.id.remind_time_layer).setVisibility(View.GONE);
                    break;
                case 3:
                    ((RadioButton) headView.findViewById(R.id.sms_email_remind)).toggle();
                    headView.findViewById(R.id.remind_time_layer).setVisibility(View.VISIBLE);
                    break;
                default:
                    remindTypRadioGroup.clearCheck();
                    break;
            }
            remindTime = dpRemindConfig.getInt("RemindTime");
            switch (remindTime) {
                case 1:
                    ((RadioButton) headView.findViewById(R.id.morning_remind)).toggle();
                    break;
                case 2:
                    ((RadioButton) headView.findViewById(R.id.midnight_remind)).toggle();
                    break;
                default:
                    remindTimeRadioGroup.clearCheck();
                    break;
            }
            // The empty-list hint is shown when the config has no cities.
            if (adapter.getCount() > 0) {
                headView.findViewById(R.id.no_remind).setVisibility(View.GONE);
            } else {
                headView.findViewById(R.id.no_remind).setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
            // Cleared last so the toggles above never post updates; onRequestFinish also clears it
            // if this method throws.
            isUpdateView = false;
        }
    }

    private void loadRemindConfig() {
        // With no network only a toast is shown; while a load is in flight, a further call is
        // dropped rather than queued.
        if (!Utils.hasNetwork(NewDealRemindSettingActivity.this)) {
            Toast.makeText(NewDealRemindSettingActivity.this, "无可用的网络连接", Toast.LENGTH_SHORT).show();
        } else if (loadRemindConfigRequest == null) {
            loadRemindConfigRequest = BasicMApiRequest.mapiPost("https://api.deals.example/remindconfiggn.bin", "token", accountService().token());
            mapiService().exec(loadRemindConfigRequest, this);
        }
    }

    private void updateRemindConfig() {
        if (!Utils.hasNetwork(NewDealRemindSettingActivity.this)) {
            Toast.makeText(NewDealRemindSettingActivity.this, "无可用的网络连接", Toast.LENGTH_SHORT).show();
        } else if (updateRemindConfigRequest == null) {
            // Codes are sent as strings along with the account token; a call made during an
            // in-flight update only sets hasPendingUpdate, so the later values are sent
            // afterwards.
            updateRemindConfigRequest = BasicMApiRequest.mapiPost("https://api.deals.example/updateremindconfiggn.bin", "token", accountService().token(), "type", "" + remindType, "time", "" + remindTime);
            mapiService().exec(updateRemindConfigRequest, this);
        } else {
            hasPendingUpdate = true;
        }
    }

    @Override
    public void onRequestStart(MApiRequest req) {
    }

    @Override
    public void onRequestProgress(MApiRequest req, int count, int total) {
    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        dismissProgressDialog();
        // Only DPObject results are handled; each request field is cleared before its result is
        // used, so a new request of that kind can start.
        if (resp.result() instanceof DPObject) {
            try {
                if (req == loadRemindConfigRequest) {
                    loadRemindConfigRequest = null;
                    dpRemindConfig = (DPObject) resp.result();
                    updateView();
                }
                if (req == updateRemindConfigRequest) {
                    updateRemindConfigRequest = null;
                    Toast.makeText(this, ((DPObject) resp.result()).getString("Content"), Toast.LENGTH_SHORT).show();
                    // After an update, either the queued change is sent next or the config is
                    // reloaded so the screen shows the values the server stored.
                    if (hasPendingUpdate) {
                        hasPendingUpdate = false;
                        updateRemindConfig();
                    } else {
                        loadRemindConfig();
                    }
                }
            } catch (Exception e) {
                isUpdateView = false;
                Log.e(TAG, e.getLocalizedMessage());
            }

        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        // A failure frees the matching request slot and drops any queued update, then shows the
        // server message.
        dismissProgressDialog();
        if (req == loadRemindConfigRequest) {
            loadRemindConfigRequest = null;
        }
        if (req == updateRemindConfigRequest) {
            updateRemindConfigRequest = null;
            hasPendingUpdate = false;
        }
        showAlertDialog(resp.message().content());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header; getItemAtPosition on the ListView accounts for it, so the
        // remaining positions map back to RemindCities entries.
        if (position > 0) {
            Object object = listView.getItemAtPosition(position);
            if (object instanceof DPObject) {
                DPObject remindCity = (DPObject) object;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://remindsettingshoplist"));
                intent.putExtra("remindcity", remindCity);
                startActivityForResult(intent, REQUEST_CODE_SHOP);
                statisticsEvent("my", "my_reminder_city", remindCity.getString("Name"), 0);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The config is reloaded only when the shop list reports RESULT_OK, so the city counts
        // stay current.
        if (requestCode == REQUEST_CODE_SHOP && resultCode == RESULT_OK) {
            loadRemindConfig();
        }

    }

}
