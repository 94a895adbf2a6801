/*
 * Hosts phone binding: onCreate only calls BindPhoneFragment.newInstance with this activity and
 * "OTHER", and sets no layout itself.
 */
package com.dianping.t.ui.activity;

import android.os.Bundle;

import com.dianping.t.ui.fragment.BindPhoneFragment;

public class PhoneBindingActivity extends BaseNovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BindPhoneFragment.newInstance(this, "OTHER");
    }
}
