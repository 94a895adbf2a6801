/*
 * Lays out a small spinner, a one-line status text taking the free width and a transparent refresh
 * button in one row. setvalue stores the LocationService and redraws spinner and text from its
 * status, location and address. The refresh button reuses that stored service, so it does nothing
 * until setvalue has given one; a tap asks the service to refresh, tells the listener, then
 * redraws.
 */
package com.dianping.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dianping.locationservice.LocationService;

/**
 * The "current position" bar over the nearby lists: the location service's state or address, a
 * spinner while locating, and a button that starts relocating.
 */
public class LocalBar extends LinearLayout {

    public interface OnStartRelocateListener {
        void onStartRelocate();
    }

    private final ProgressBar progress;
    private final TextView text;
    private LocationService locationService;
    private OnStartRelocateListener listener;

    public LocalBar(Context context) {
        this(context, null);
    }

    public LocalBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(pad, 0, 0, 0);
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        addView(progress);
        text = new TextView(context);
        text.setTextColor(Color.DKGRAY);
        text.setSingleLine();
        text.setPadding(pad, 0, pad, 0);
        // Zero width with weight 1 lets the text fill the gap between spinner and button, pushing
        // the button to the right edge.
        addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        ImageButton refresh = new ImageButton(context);
        refresh.setImageResource(android.R.drawable.ic_menu_rotate);
        refresh.setBackgroundColor(Color.TRANSPARENT);
        refresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locationService == null)
                    return;
                locationService.refresh();
                if (listener != null)
                    listener.onStartRelocate();
                // Redrawing right after refresh lets the bar show the service's new status at
                // once, such as the spinner if it reports 1.
                setvalue(locationService);
            }
        });
        addView(refresh);
    }

    /** Shows the service's current state: locating, the address, or failure. */
    public void setvalue(LocationService service) {
        locationService = service;
        // Status 1 shows the spinner and locating text; otherwise a known location shows the
        // address, or a placeholder when it is empty; else -1 gets the failure text and any other
        // value, including a null service's 0, the not-yet text.
        int status = service == null ? 0 : service.status();
        progress.setVisibility(status == 1 ? VISIBLE : GONE);
        if (status == 1)
            text.setText("正在定位...");
        else if (service != null && service.hasLocation())
            text.setText("当前：" + (TextUtils.isEmpty(service.address()) ? "已定位" : service.address()));
        else
            text.setText(status == -1 ? "定位失败，请点击右侧按钮重试" : "尚未定位");
    }

    public void setOnStartRelocateListener(OnStartRelocateListener listener) {
        this.listener = listener;
    }
}
