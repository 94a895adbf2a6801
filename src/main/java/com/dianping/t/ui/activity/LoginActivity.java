/*
 * Hosts the login fragment under a custom title bar. The bar has a back button that closes the
 * screen and a register button that starts sign-up through the account service. Every login
 * result, whether success or failure, finishes the activity before the base class handles it.
 */
package com.dianping.t.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dianping.t.R;
import com.dianping.t.ui.fragment.LoginFragment;
import com.dianping.user.BasicAccountActivity;

/**
 * 登陆Activity
 */
public class LoginActivity extends BasicAccountActivity {

	private LoginFragment loginFragment;
	private TextView titleText;
	private TextView titleButton;
	private ImageButton leftTitleButton;

	@SuppressLint({ "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setupView();
        }

    @Override
    protected boolean isActionBarEnabled() {
        return false;
    }

	private void setupView() {
	    // Android requires requestWindowFeature before setContentView, and setFeatureInt after it,
	    // for the custom title to apply.
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.login_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.wide_title_bar);
		loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentById(R.id.login_fragment);
		titleText = (TextView) findViewById(android.R.id.title);
		titleText.setVisibility(View.VISIBLE);
		// The title text comes from the activity's own title through getTitle.
		titleText.setText(getTitle());

		leftTitleButton = (ImageButton) findViewById(R.id.left_title_button);
		leftTitleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titleButton = (TextView) findViewById(R.id.title_button);
		titleButton.setVisibility(View.VISIBLE);
		titleButton.setText("注册");
		titleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accountService().signup(LoginActivity.this);
			}
		});
	}

	@Override
	protected boolean onLogin(boolean succeeded) {
		// The screen closes whatever the outcome, and the base class's return value is passed
		// through unchanged.
		finish();
		return super.onLogin(succeeded);
	}
}
