/*
 * Shows a line of text and five sharing-network check boxes, each tied to one bit of an integer
 * mask: 0x1, 0x2, 0x4, 0x8 and 0x20. initSyncItem ticks a box only when its network is bound in
 * the feed flag and marked in the sync mask. An unbound box instead starts a third-party login
 * through the bound activity when ticked. The host must pass its results to onActivityResult,
 * which on success stores the bit in preferences and ticks the box, while getValue rebuilds the
 * mask from the ticked boxes.
 */
package com.dianping.t.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.app.DPApplication;
import com.dianping.configservice.ConfigService;
import com.dianping.t.R;
import com.dianping.t.ui.activity.BaseActivity;
import com.dianping.t.ui.activity.ThirdShareActivity;
import com.dianping.t.util.SnsHelper;

public class SnsView extends LinearLayout {

	/**
	 * Host used to launch the login screen and to read preferences and account; while null,
	 * ticking an unbound box does nothing, and onActivityResult needs it set.
	 */
	private BaseActivity activity;

	private TextView text;
	private CheckBox chkSina;

	private CheckBox chkKaiXin;

	private CheckBox chkQQ;
	private CheckBox chkQQNumber;
	private CheckBox chkRenRen;

	public SnsView(Context context) {
		super(context);
	}

	public SnsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void bindActivity(BaseActivity activity) {
		this.activity = activity;
	}

	public void unbindActivity() {
		this.activity = null;
	}

	public void setText(String text) {
		this.text.setText(text);
	}

	/**
	 * Passes the clickable state to all five boxes as well as to this layout.
	 */
	@Override
	public void setClickable(boolean clickable) {
		super.setClickable(clickable);
		this.chkSina.setClickable(clickable);
		this.chkRenRen.setClickable(clickable);
		this.chkKaiXin.setClickable(clickable);
		this.chkQQ.setClickable(clickable);
		this.chkQQNumber.setClickable(clickable);
	}

	/**
	 * Toggles enabled and focusable together on all five boxes; this layout itself is left as it
	 * is.
	 */
	public void setChkEnabled(boolean enable) {
		this.chkSina.setEnabled(enable);
		this.chkSina.setFocusable(enable);
		this.chkRenRen.setEnabled(enable);
		this.chkRenRen.setFocusable(enable);
		this.chkKaiXin.setEnabled(enable);
		this.chkKaiXin.setFocusable(enable);
		this.chkQQ.setEnabled(enable);
		this.chkQQ.setFocusable(enable);
		this.chkQQNumber.setEnabled(enable);
		this.chkQQNumber.setFocusable(enable);
	}

	/**
	 * Child views are looked up only here, so the view must be inflated from a layout before any
	 * other method runs.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		this.text = (TextView) findViewById(R.id.text);
		this.chkSina = (CheckBox) findViewById(R.id.chk_sina);
		this.chkRenRen = (CheckBox) findViewById(R.id.chk_renren);
		this.chkKaiXin = (CheckBox) findViewById(R.id.chk_kaixin);
		this.chkQQ = (CheckBox) findViewById(R.id.chk_qq);
		this.chkQQNumber = (CheckBox) findViewById(R.id.chk_qq_number);
	}

	/**
	 * The stored mask falls back to defaultValue, and defaultValue is also used as the feed flag:
	 * with 9 and nothing stored, Sina and RenRen come out bound and ticked.
	 */
	public void initSyncItem(SharedPreferences preferences, int defaultValue) {
		int syncMask = preferences.getInt("syncMask", defaultValue);
		initSyncItem(defaultValue, syncMask);
	}

	public void initSyncItem(int feedFlag, int syncMask) {
		// Bound state comes from feedFlag and ticked state from syncMask, using the same bit;
		// feedFlag 3 and syncMask 1 give Sina bound and ticked, KaiXin bound but unticked, and the
		// rest unbound.
		initCheckBoxStatus(this.chkSina, (feedFlag & 0x1) != 0, (syncMask & 0x1) != 0);
		initCheckBoxStatus(this.chkRenRen, (feedFlag & 0x8) != 0, (syncMask & 0x8) != 0);
		initCheckBoxStatus(this.chkKaiXin, (feedFlag & 0x2) != 0, (syncMask & 0x2) != 0);
		initCheckBoxStatus(this.chkQQ, (feedFlag & 0x4) != 0, (syncMask & 0x4) != 0);
		initCheckBoxStatus(this.chkQQNumber, (feedFlag & 0x20) != 0, (syncMask & 0x20) != 0);
		// A set bit in the disableFeed config hides the matching box, and the QQ box is always
		// hidden; hiding leaves the ticked state alone, so getValue still counts a hidden ticked
		// box.
		this.chkSina.setVisibility((this.configService().getRootInt("disableFeed", 0) & 0x1) == 0 ? View.VISIBLE : View.GONE);
		this.chkRenRen.setVisibility((this.configService().getRootInt("disableFeed", 0) & 0x8) == 0 ? View.VISIBLE : View.GONE);
		this.chkKaiXin.setVisibility((this.configService().getRootInt("disableFeed", 0) & 0x2) == 0 ? View.VISIBLE : View.GONE);
		this.chkQQ.setVisibility(View.GONE);
		this.chkQQNumber.setVisibility((this.configService().getRootInt("disableFeed", 0) & 0x20) == 0 ? View.VISIBLE
				: View.GONE);
	}

	private void initCheckBoxStatus(CheckBox chk, boolean isbinded, boolean isSyncMarked) {
		if (isbinded) {
			// The listener is dropped first so the programmatic setChecked cannot start a login.
			chk.setOnCheckedChangeListener(null);
			chk.setChecked(isSyncMarked);
		} else {
			// Unticked before the listener is attached, so this call fires nothing.
			chk.setChecked(false);
			chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					// Only a tick with a bound activity reacts; the untick below re-enters here
					// with isChecked false and stops.
					if (isChecked && activity != null) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://thirdlogin"));
						intent.putExtra("mode", 1);
						// Kept when the id matches no case, and then no type extra is added.
						int requestCode = 1001;
						boolean isShare = activity instanceof ThirdShareActivity;
						switch (button.getId()) {
						case R.id.chk_sina:
							intent.putExtra("type", 1);
							requestCode = 1001;
							// Sina is counted only from the share screen; the other networks are
							// counted from any host.
							if (isShare) {
								DPApplication.instance().statisticsEvent("deal", "deal_share", "sina", 0);
							}
							break;
						case R.id.chk_renren:
							intent.putExtra("type", 8);
							requestCode = 1004;
							DPApplication.instance().statisticsEvent("deal", "deal_share", "renren", 0);
							break;
						case R.id.chk_kaixin:
							intent.putExtra("type", 2);
							requestCode = 1002;
							DPApplication.instance().statisticsEvent("deal", "deal_share", "kaixin", 0);
							break;
						case R.id.chk_qq:
							intent.putExtra("type", 4);
							requestCode = 1003;
							DPApplication.instance().statisticsEvent("deal", "deal_share", "qq", 0);
							break;
						case R.id.chk_qq_number:
							intent.putExtra("type", 32);
							requestCode = 1006;
							DPApplication.instance().statisticsEvent("deal", "deal_share", "qq_number", 0);
							break;
						}

						// The box stays unticked until the login returns; onActivityResult ticks
						// it on success, using the same request codes 1001 to 1004 and 1006.
						button.setChecked(false);
						activity.startActivityForResult(intent, requestCode);
					}
				}
			});
		}
	}

	/**
	 * Adds the bit of each ticked box; Sina and RenRen ticked give 1 + 8 = 9.
	 */
	public int getValue() {
		int sinaValue = this.chkSina.isChecked() ? 1 : 0;
		int partialValue = sinaValue + (this.chkKaiXin.isChecked() ? 2 : 0) + (this.chkQQ.isChecked() ? 4 : 0);
		return partialValue + (this.chkRenRen.isChecked() ? 8 : 0) + (this.chkQQNumber.isChecked() ? 32 : 0);
	}

	/**
	 * Any result other than RESULT_OK, or any request code outside the five cases, changes
	 * nothing.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK == resultCode) {
			int syncMask = this.activity.preferences().getInt("syncMask", 0);
			int feedFlag = 0;
			// When not logged in, the flag base is 0, so the update below stores just this
			// network's bit.
			if (this.activity.isLogined()) {
				// Logged in, the base is the account's flag OR the helper's stored flag, so
				// networks already bound keep their bits.
				feedFlag = this.activity.getAccount().feedFlag() | SnsHelper.instance(this.activity.getApplicationContext()).getFeedFlag();
			}
			switch (requestCode) {
			case 1001:
				// The listener is removed before ticking so setChecked does not start the login
				// again; every case keeps this order.
				this.chkSina.setOnCheckedChangeListener(null);
				// OR sets the bit. If the bit was already set, it stays set.
				SnsHelper.updateFeedFlag(this.activity.preferences(), feedFlag | 0x1);
				SnsHelper.updateSyncMask(this.activity.preferences(), syncMask | 1);
				this.chkSina.setChecked(true);
				break;
			case 1002:
				this.chkKaiXin.setOnCheckedChangeListener(null);
				SnsHelper.updateFeedFlag(this.activity.preferences(), feedFlag | 0x2);
				SnsHelper.updateSyncMask(this.activity.preferences(), syncMask | 2);
				this.chkKaiXin.setChecked(true);
				break;
			case 1003:
				this.chkQQ.setOnCheckedChangeListener(null);
				SnsHelper.updateFeedFlag(this.activity.preferences(), feedFlag | 0x4);
				SnsHelper.updateSyncMask(this.activity.preferences(), syncMask | 4);
				this.chkQQ.setChecked(true);
				break;
			case 1004:
				this.chkRenRen.setOnCheckedChangeListener(null);
				SnsHelper.updateFeedFlag(this.activity.preferences(), feedFlag | 0x8);
				SnsHelper.updateSyncMask(this.activity.preferences(), syncMask | 8);
				this.chkRenRen.setChecked(true);
				break;
			case 1006:
				this.chkQQNumber.setOnCheckedChangeListener(null);
				SnsHelper.updateFeedFlag(this.activity.preferences(), feedFlag | 0x20);
				SnsHelper.updateSyncMask(this.activity.preferences(), syncMask | 32);
				this.chkQQNumber.setChecked(true);
				break;
			}
		}
	}

	/**
	 * Looks the service up by the name config on each call and casts it.
	 */
	private ConfigService configService() {
		return (ConfigService) DPApplication.instance().getService("config");
	}
}
