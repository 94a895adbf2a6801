/*
 * Offers two settings. One is a toggle for showing images on mobile networks, stored in
 * preferences and defaulting to true. The other is a clear-cache button that asks for confirmation
 * before running ClearCacheTask. Both actions also log a statistics event.
 */
package com.dianping.t.ui.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.dianping.t.R;

public class ImageSettingActivity extends BaseActivity implements View.OnClickListener {

	@SuppressLint({ "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
		setContentView(R.layout.image_setting);
		findViewById(R.id.clear_cache).setOnClickListener(this);

        CompoundButton imageToggle = ((CompoundButton)findViewById(R.id.image_toggle));
        // toggle() flips the layout's initial checked state rather than setting a value. It runs
        // before the listener is attached, so it neither writes the preference nor logs an event.
        if (preferences().getBoolean("show_image_in_mobile_network", true))
            imageToggle.toggle();
		imageToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        statisticsEvent("setting", "setting_more_photo", b ? "开启" : "关闭", 0);
                        // commit writes the preference synchronously before the listener returns.
                        preferences().edit().putBoolean("show_image_in_mobile_network", b).commit();
                    }
                });
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.clear_cache:
				showAlertDialog("是否要清空缓存?", new DialogInterface.OnClickListener(){
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
					    new ClearCacheTask(ImageSettingActivity.this, true).execute();
					    statisticsEvent("setting", "setting_more_clear","",0);
					}
					
				});
			break;

		default:
			break;
		}
	}
	
}
