/*
 * Base activity that builds a custom TitleBar and offers title, subtitle and button setters on it.
 * onCreate builds the bar and looks up its child views only when the activity has no parent
 * activity; otherwise mTitleBar stays null and the null-checking setters do nothing. Title refresh
 * goes through a Handler: 300 ms after onPostCreate and after each fragment back-stack change,
 * message 1 asks the fragment in android.R.id.content, or else the activity, to rebuild the bar
 * through onCreateTitleBar. The left title button sends back navigation to that fragment first.
 */
package com.dianping.t.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.app.DPFragment;
import com.dianping.t.R;
import com.dianping.t.titlebar.TitleBar;
import com.dianping.t.ui.fragment.BaseFragment;
import com.dianping.t.util.Utils;

/**
 * NOVA的Activity基类
 */
public abstract class BaseNovaActivity extends BaseActivity {

	/**
	 * Deprecated direct handles to title-bar children; assigned only in onCreate when a bar is
	 * built, null otherwise.
	 */
	@Deprecated
    protected Button rightTextButton;

	@Deprecated
    protected Button rightLeftTextButton;
	
	@Deprecated
    protected ImageButton leftTitleButton;

	@Deprecated
    protected ImageButton rightTitleButton;

	@Deprecated
    protected ImageButton rightLeftTitleButton;

	@Deprecated
    protected TextView titleButton;

	@Deprecated
    protected View filterButton;

	@Deprecated
    protected TextView subtitleText;

	@Deprecated
    protected TextView titleText;

    private TitleBar mTitleBar;
    
    Toast toast;

    @Override
    protected boolean isActionBarEnabled() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getParent() is non-null when this activity is embedded in another one.
        if(getParent() == null) {
            mTitleBar = initCustomTitle();
            rightTextButton = (Button)mTitleBar.findViewById(R.id.right_title_text_button);
            rightLeftTextButton = (Button)mTitleBar.findViewById(R.id.right_title_text_button_left);
            leftTitleButton = (ImageButton)mTitleBar.findViewById(R.id.left_title_button);
            titleText = (TextView)mTitleBar.findViewById(android.R.id.title);
            subtitleText = (TextView)mTitleBar.findViewById(R.id.subtitle);
            rightTitleButton = (ImageButton)mTitleBar.findViewById(R.id.right_title_button);
            rightLeftTitleButton= (ImageButton)mTitleBar.findViewById(R.id.right_title_button_left);
            titleButton=(TextView)mTitleBar.findViewById(R.id.title_button);
            // Looked up in the activity's whole view tree, not in the title bar.
            filterButton=findViewById(R.id.title_main);
            mTitleBar.setLeftView(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLeftTitleButtonClicked(v);
                }
            });
            // A back-stack change can swap the fragment in android.R.id.content, so the bar is
            // rebuilt for it after the delay.
            getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    handler.sendEmptyMessageDelayed(1,300);
                }
            });
        }
        
        // Pushes the current activity title into the bar; with no bar only the framework title
        // changes.
        setTitle(getTitle());
    }

    protected void onLeftTitleButtonClicked(final View v) {
        Utils.hideKeyboard(v);
        // A fragment in the content container gets first say: if its onGoBack returns true the
        // back stack is popped at once; with no fragment, the activity's own onGoBack decides
        // whether to finish.
        DPFragment fragment=(DPFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if(fragment!=null){
            if(fragment.onGoBack()) {
                getSupportFragmentManager().popBackStackImmediate();
            }
        }else{
            if(onGoBack()){
                finish();
            }
        }
    }
    
    /**
     * Bound to the looper of the thread constructing the activity; what 1 is the title-refresh
     * request and the only message handled.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Fragment fragment=getSupportFragmentManager().findFragmentById(android.R.id.content);
                    // BaseFragment instances build their own bar; any other fragment, or none,
                    // falls back to the activity's onCreateTitleBar.
                    if(fragment instanceof BaseFragment) {
                        ((BaseFragment)fragment).invalidateTitleBar();
                    }else {
                        invalidateTitleBar();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Delayed so the first refresh runs after onPostCreate has returned.
        handler.sendEmptyMessageDelayed(1,300);
    }

    /**
     * Final so every refresh path ends in onCreateTitleBar; the argument is null when no bar was
     * built.
     */
    public final void invalidateTitleBar() {
        onCreateTitleBar(getTitleBar());
    }

    /**
     * Hook for subclasses to configure the bar, empty by default; it is reached through the
     * handler, not directly from onCreate.
     */
    public void onCreateTitleBar(TitleBar titleBar)
    {
        
    }

    protected TitleBar initCustomTitle() {
        // Overridable to supply a different bar; it is only built for activities without a parent.
        return TitleBar.build(this, 1);
    }

    public TitleBar getTitleBar() {
        return mTitleBar;
    }

    public void hideTitleBar() {
        if(null != mTitleBar) {
            mTitleBar.hide();
        }
    }

    public void showTitleBar() {
        if(null != mTitleBar) {
            mTitleBar.show();
        }
    }
    
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if(null != mTitleBar) {
            mTitleBar.setTitle(title);
        }
    }
    
    public void setSubtitle(CharSequence title) {
        if(null != mTitleBar) {
            mTitleBar.setSubTitle(title);
        }
    }

    @Deprecated
    public void setDoubleLineTitle(CharSequence title, CharSequence subTitle) {
        if (titleText != null) {
            titleText.setText(title);
        }
        if (subtitleText != null) {
            subtitleText.setText(subTitle);
        }
    }

    @Deprecated
    public void setLeftTitleButton(int resId, View.OnClickListener listener) {
        if (leftTitleButton != null) {
            // A resId of -1 hides the button; any other id shows it with that image and listener.
            // The other image setters use the same rule.
            if (resId == -1) {
                leftTitleButton.setVisibility(View.GONE);
            } else {
                leftTitleButton.setVisibility(View.VISIBLE);
                leftTitleButton.setImageResource(resId);
                leftTitleButton.setOnClickListener(listener);
            }
        }
    }

    @Deprecated
    public void setRightTitleButton(int resId, View.OnClickListener listener) {
        if (rightTitleButton != null) {
            if (resId == -1) {
                rightTitleButton.setVisibility(View.GONE);
            } else {
                rightTitleButton.setVisibility(View.VISIBLE);
                rightTitleButton.setImageResource(resId);
                rightTitleButton.setOnClickListener(listener);
            }
        }
    }

    @Deprecated
    public void setRightLeftTitleButton(int resId, View.OnClickListener listener) {
        if (rightLeftTitleButton != null) {
            if (resId == -1) {
                rightLeftTitleButton.setVisibility(View.GONE);
            } else {
                rightLeftTitleButton.setVisibility(View.VISIBLE);
                rightLeftTitleButton.setImageResource(resId);
                rightLeftTitleButton.setOnClickListener(listener);
            }
        }
    }

    @Deprecated
    public void setRightTitleButtonRes(int resId) {
        // Unlike setRightTitleButton, a valid id changes only the image and leaves visibility and
        // listener as they were.
        if (rightTitleButton != null) {
            if (resId == -1) {
                rightTitleButton.setVisibility(View.GONE);
            } else {
                rightTitleButton.setImageResource(resId);
            }
        }
    }

    @Deprecated
    public void setTitleButton(String text, View.OnClickListener listener) {
        if (titleButton != null) {
            // Null or empty text hides the button; the other text setters follow the same rule.
            if (text == null || "".equals(text)) {
                titleButton.setVisibility(View.GONE);
            } else {
                titleButton.setVisibility(View.VISIBLE);
                titleButton.setText(text);
                titleButton.setOnClickListener(listener);
            }
        }
    }

    @Deprecated
    public void setRightTextButton(String text, View.OnClickListener listener) {
        if (rightTextButton != null) {
            if (text == null || "".equals(text)) {
                rightTextButton.setVisibility(View.GONE);
            } else {
                rightTextButton.setVisibility(View.VISIBLE);
                rightTextButton.setText(text);
                rightTextButton.setOnClickListener(listener);
            }
        }
    }

    @Deprecated
    public void setRightLeftTextButton(String text, View.OnClickListener listener) {
        if (rightLeftTextButton != null) {
            if (text == null || "".equals(text)) {
                rightLeftTextButton.setVisibility(View.GONE);
            } else {
                rightLeftTextButton.setVisibility(View.VISIBLE);
                rightLeftTextButton.setText(text);
                rightLeftTextButton.setOnClickListener(listener);
            }
        }
    }
    
    protected void showToast(String msg){
		// Created on first use with LENGTH_LONG; later calls reuse it and only change its text, so
		// messages replace each other instead of queuing.
		if(toast == null){
			toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		}else{
			toast.setText(msg);
		}
		toast.show();
	}
    
    /**
     * Optional override for getClassLoader; null falls back to the activity's default loader.
     */
    private ClassLoader classLoader;

    @Override
    public ClassLoader getClassLoader()
    {
        return (this.classLoader == null ? super.getClassLoader() : this.classLoader);
    }

    public void setClassLoader(ClassLoader cl)
    {
        this.classLoader = cl;
    }
    
}
