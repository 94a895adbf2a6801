package com.dianping.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dianping.t.R;

/**
 * The "load failed" row: a message (android.R.id.text1) and a retry button (R.id.btn_retry). A tap
 * on the button, or on the whole view when it has no button, calls the LoadRetry callback.
 */
public class LoadingErrorView extends LinearLayout {

    public interface LoadRetry {
        void loadRetry(View v);
    }

    private LoadRetry callBack;

    public LoadingErrorView(Context context) {
        this(context, null);
    }

    public LoadingErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View retry = findViewById(R.id.btn_retry);
        (retry != null ? retry : this).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callBack != null)
                    callBack.loadRetry(v);
            }
        });
    }

    public void setCallBack(LoadRetry callBack) {
        this.callBack = callBack;
    }
}
